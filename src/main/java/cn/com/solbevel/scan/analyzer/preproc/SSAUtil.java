package cn.com.solbevel.scan.analyzer.preproc;

import cn.com.solbevel.messaging.MessageManager;
import cn.com.solbevel.scan.ir.nodes.IRAssignmentStmt;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFieldAccess;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.ir.nodes.IRStatement;
import cn.com.solbevel.scan.ir.nodes.IRVarAccess;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;
import cn.com.solbevel.scan.ir.transformer.TransformerProcessor;
import cn.com.solbevel.scan.ir.util.Tools;
import cn.com.solbevel.scan.util.collections.LockingSet;
import cn.com.solbevel.scan.util.collections.ThreadSafe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Stack;

public class SSAUtil {

    /**
     * Returns the expression that defines the given SSAVar.
     * Note that the expression is likely to be a sub-expression of a statement in
     * the source, not a statement themselves (example: MethodAccessExpr).
     * Chains of simple variable copies are followed.
     * @return the definition expression of the var.
     *         Returns null if the var is defined by a phi or
     *         by something that isn't an assignment.
     */
    public static IRExpression getDefinition(SSAVar var) {

        IRExpression result = null;

        // Follows chains of plain copies such as a = b; b = c back toward the first right-hand
        // side that is not a simple variable access. It stops at a phi, or at a var with neither a
        // defining access nor a field access.
        while (var.getPhi() == null &&
                (var.getDefinition() != null || var.getFieldAccess() != null)) {

            IRAssignmentStmt as = null;

            if (var.getDefinition() != null) {
                final IRStatement st = var.getDefinition().getEnclosingStatement();
                if (st instanceof IRAssignmentStmt) {
                    as = (IRAssignmentStmt) st.getEnclosingStatement();
                }
            } else if (var.getFieldAccess() != null) {
                final IRStatement es = var.getFieldAccess().getEnclosingStatement();
                if (es instanceof IRAssignmentStmt) {
                    final IRAssignmentStmt maybe = (IRAssignmentStmt) es;
                    // A field access inside an assignment counts only when that assignment
                    // actually defines it. Being read on the right-hand side is not enough.
                    if (var.getFieldAccess().isDefinedBy(maybe)) {
                        as = (IRAssignmentStmt) es;
                    }
                }
            }

            if (as == null) {
                // No assignment defines this var. Returns the last copy source reached, which is
                // null on the first step.
                return result;
            } else {
                final IRExpression exp = as.getRhs();
                // Calls, field reads, literals and any other non-variable right-hand side end the
                // chain. That expression is the definition.
                if (!(exp instanceof IRLocation) || !((IRLocation) exp).isVarAccess()) {
                    return exp;
                }
                final IRLocation loc = (IRLocation) exp;
                final SSAVar v2 = getSSAVar(loc.getVarAccess());
                // A copy whose source resolves to the same SSAVar would loop forever. It ends the
                // walk with the previous copy source instead.
                if (var == v2) {
                    return result;
                }
                var = v2;
                // Remembers the latest copy source. It is returned if the chain ends without
                // reaching a non-copy definition.
                result = exp;
                // The copied variable has no SSAVar, so the chain cannot be followed further.
                if (var == null) {
                    return result;
                }
            }
        }
        // Reached only when the loop stops on its own condition (a phi or no definition). The last
        // copy source is kept only if its declaration sits directly under an IRFunDecl; otherwise
        // the result is null.
        if (result instanceof IRVarAccess) {
            final IRVarDecl decl = ((IRVarAccess) result).getResolvedDecl();
            if (decl.getParent() instanceof IRFunDecl) {
                return result;
            } else {
                return null;
            }
        }

        return null;
    }

    /**
     * Unwinds the whole recursive search as soon as any path has no assignment. Only the public
     * getReachingDefinitions catches it.
     */
    private static class NoReachingSetException extends Exception {
    }

    /**
     * Get all the possible definition expressions of the given SSAVar.
     * @return a list of all possible definition [expressions]. Returns null if no reaching set could be found.
     */
    public static List<IRExpression> getReachingDefinitions(SSAVar var) {
        final LinkedList<IRExpression> result = new LinkedList<IRExpression>();
        try {
            getReachingDefinitions(var, result, new LinkedHashSet<SSAVar>());

        } catch (final NoReachingSetException none) {
            // One unresolvable path discards the whole set. Callers get null rather than a partial
            // list.
            return null;
        }
        return result;
    }

    private static void getReachingDefinitions
            (SSAVar var, List<IRExpression> result, HashSet<SSAVar> seen)
            throws NoReachingSetException {

        final SSAPhi phi = var.getPhi();

        // Checked before a phi is expanded, so cycles through loop phis terminate. A var already
        // visited adds nothing.
        if (!seen.add(var)) {
            return;
        } else if (phi != null) {
            final Collection<SSAVar> vars = phi.getVars();

            for (final SSAVar pred : vars) {
                getReachingDefinitions(pred, result, seen);
            }
            return;
        } else {
            IRAssignmentStmt as = null;

            if (var.getDefinition() != null) {
                final IRStatement st = var.getDefinition().getEnclosingStatement();
                if (st instanceof IRAssignmentStmt) {
                    as = (IRAssignmentStmt) st;
                }
            } else if (var.getFieldAccess() != null) {
                final IRStatement es = var.getFieldAccess().getEnclosingStatement();
                if (es instanceof IRAssignmentStmt) {
                    final IRAssignmentStmt maybe = (IRAssignmentStmt) es;
                    if (var.getFieldAccess().isDefinedBy(maybe)) {
                        as = (IRAssignmentStmt) es;
                    }
                }
            }

            if (as == null) {
                throw new NoReachingSetException();
            } else {
                final IRExpression exp = as.getRhs();
                // The recorded definition is the original right-hand side, not the underlying
                // location.
                final IRLocation loc = Tools.getUnderlyingLocation(exp);

                if (loc != null) {
                    final SSAVar lvar = getSSAVar(loc);
                    // The source location has no SSAVar, so the right-hand side itself counts as a
                    // reaching definition.
                    if (lvar == null) {
                        result.add(exp);
                        return;
                    } else {
                        getReachingDefinitions(lvar, result, seen);
                        return;
                    }
                } else {
                    result.add(exp);
                    return;
                }
            }
        }
    }

    /**
     * Returns the SSAUse's that can be reached by the given SSAVar.
     * @return a list of the reaching uses
     */
    public static List<SSAUse> getReachingUses(SSAVar input) {
        final List<SSAUse> result = new ArrayList<SSAUse>();

        final Set<SSAVar> seen = new HashSet<SSAVar>();
        final Stack<SSAVar> workList = new Stack<SSAVar>();

        seen.add(input);
        workList.add(input);

        while (!workList.isEmpty()) {

            final SSAVar var = workList.pop();

            // Phi uses are not reported. The phi's own def is traversed instead, so uses after
            // merges are included. The seen set stops loops through phis.
            for (final SSAUse use : var.getUseList()) {
                if (use instanceof SSAUse.Phi) {
                    final SSAVar def = ((SSAUse.Phi) use).getPhi().getDef();
                    final boolean added = seen.contains(def);
                    if (added) {
                        continue;
                    }
                    seen.add(def);
                    workList.add(def);
                } else {
                    result.add(use);
                }
            }
        }

        return result;
    }

    /**
     * Returns the SSAUse's that are "real" uses .
     * Examines the uselist of the specified SSAVar, returns
     * any uses that are not Phi's or simple assignments of the var unchanged.
     * i.e non-identity assignments
     * @param input var to get uses for
     * @return list of real uses
     */
    public static List<SSAUse> getRealReachingUses(SSAVar input) {
        final List<SSAUse> result = new LinkedList<SSAUse>();

        final Set<SSAVar> seen = new HashSet<SSAVar>();
        final Stack<SSAVar> workList = new Stack<SSAVar>();

        seen.add(input);
        workList.add(input);

        while (!workList.isEmpty()) {

            final SSAVar var = workList.pop();

            for (final SSAUse use : var.getUseList()) {
                if (use instanceof SSAUse.Phi) {
                    final SSAVar def = ((SSAUse.Phi) use).getPhi().getDef();
                    final boolean added = seen.contains(def);
                    if (added) {
                        continue;
                    }
                    seen.add(def);
                    workList.add(def);
                } else {
                    // Copies into another local are followed transparently. For y = x; f(y), the
                    // use of y in f is reported for x.
                    final SSAVar target = checkSimpleAssign(use);
                    if (target != null) {
                        final boolean added = seen.contains(target);
                        if (added) {
                            continue;
                        }
                        seen.add(target);
                        workList.add(target);
                    } else {
                        result.add(use);
                    }
                }
            }
        }

        return result;
    }

    /** check if the given SSAUse is a direct definition of another local
     * variable (x = var) and return that variable's SSAVar
     */
    private static SSAVar checkSimpleAssign(SSAUse use) {
        if (!(use instanceof SSAUse.VarAccess)) {
            return null;
        }
        final IRLocation useLoc = ((SSAUse.VarAccess) use).getAccess();

        if (!(useLoc.getParent() instanceof IRAssignmentStmt)) {
            return null;
        }
        final IRAssignmentStmt ass = (IRAssignmentStmt) useLoc.getParent();
        // The access must be the whole right-hand side. In x = var + 1 it is a real use.
        if (ass.getRhs() != useLoc) {
            return null;
        }

        final IRExpression lhs = ass.getLhs();
        if (!(lhs instanceof IRLocation)) {
            return null;
        }
        final IRLocation lhsLoc = (IRLocation) lhs;

        if (!lhsLoc.isVarAccess()) {
            return null;
        }
        final IRVarDecl vd = lhsLoc.getVarAccess().getResolvedDecl();

        // Copies into static variables or variables outside a function are not followed. They
        // count as real uses.
        if (vd.isStatic() || vd.getEnclosingFunDecl() == null) {
            return null;
        } else {
            return lhsLoc.getSSAVar();
        }
    }

    /** get the SSAVar corresponding to the implicit definition at the beginning
     * of a function for the given argument
     */
    public static SSAVar getSSAVarForArgDecl(IRVarDecl decl) {
        assert decl.getParent() instanceof IRFunDecl;
        final IRFunDecl funDecl = decl.getEnclosingFunDecl();
        if (funDecl != null) {
            // The SSAVar annotation is attached while SSA is built, so SSA must exist before it is
            // read.
            funDecl.buildSSA();
        }
        return decl.getAnnotation(SSAGen.SSA_VAR_KEY);
    }

    /*
     * names of variables already warned about, so each
     * variable name is warned only once.
     */
    private static final Set<String> WARNED_FOR_VAR = new LockingSet<String>();

    /** get the SSAVar corresponding to the given access */
    @ThreadSafe
    public static SSAVar getSSAVar(IRVarAccess va) {
        final IRFunDecl funDecl = va.getEnclosingFunDecl();
        if (funDecl != null) {
            funDecl.buildSSA();
        }
        final SSAVar result = va.getAnnotation(SSAGen.SSA_VAR_KEY);
        // Warns only where an SSAVar was expected: a local declaration, a live block, completed
        // SSA, and a function not being transformed. WARNED_FOR_VAR.add comes last, so a name is
        // recorded only when every other condition holds. Each name is warned once across threads.
        if (result == null &&
                va.getResolvedDecl().getEnclosingFunDecl() != null &&
                va.getEnclosingStatement() != null &&
                va.getEnclosingStatement().getBasicBlock() != null &&
                !va.getEnclosingStatement().getBasicBlock().isDead() && funDecl != null &&
                funDecl.isSsaComplete() &&
                !TransformerProcessor.isInTransformers(funDecl) &&
                WARNED_FOR_VAR.add(va.getName())
                ) {
            MessageManager.warnInternal(20326,new Object[] { va.getName()});
        }
        return result;
    }

    /** get the SSAVar corresponding to the given access */
    public static SSAVar getSSAVar(IRLocation loc) {
        if (loc.isVarAccess()) {
            return getSSAVar(loc.getVarAccess());
        } else if (loc.isFieldAccess()) {
            return getSSAVar(loc.getFieldAccess());
        } else {
            // Locations that are neither variable nor field accesses have no SSAVar.
            return null;
        }
    }

    /** get the SSAVar corresponding to the given access */
    public static SSAVar getSSAVar(IRFieldAccess fa) {
        final IRFunDecl funDecl = fa.getEnclosingFunDecl();
        if (funDecl != null) {
            funDecl.buildSSA();
        }
        return fa.getAnnotation(SSAGen.SSA_VAR_KEY);
    }

}
