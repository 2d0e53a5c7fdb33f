package cn.com.solbevel.scan.analyzer.preproc;

import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRAssignmentStmt;
import cn.com.solbevel.scan.ir.nodes.IRDeclStatement;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.nodes.IRVarAccess;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;
import cn.com.solbevel.scan.ir.util.AnnotationKey;
import cn.com.solbevel.scan.util.collections.IdentityHashSet;
import cn.com.solbevel.util.fset.FHashSet;
import cn.com.solbevel.util.fset.FSet;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Maps temporaries to a canonical declaration or defining expression, caching each result as an
 * annotation on the declaration.
 */
public class ConstantPropagation {
    /**
     * Returns input unchanged for null, for non-temporaries, and for temporaries not declared
     * directly in a declaration statement.
     */
    public static IRNode getCanonicalNodeForTemporary(IRVarDecl input) {
        if (input == null || !input.isTempVar() || !(input.getParent() instanceof IRDeclStatement)) {
            return input;
        }

        IRNode result = input.getAnnotation(ConstantPropagation.CANONICAL_NODE);

        if (result != null) {
            return result;
        }

        // fast path to check if this temporary is the canonical name
        if ((result = getCanonicalTemporaryName(input)) == input) {
            // start scanning for a simple assignment unless it needs to be
            // ignored
            List<SSAVar> ssaVars = new ArrayList<>(SSAVar.getUsesForDecl(input));
            SSAVar assignment = null;

            // The temporary is replaced by the right-hand side only when exactly one SSA
            // definition comes from an assignment statement. Two or more keep the temporary.
            for (int i = 0; i < ssaVars.size(); i++) {
                SSAVar var = ssaVars.get(i);

                if (var.getDefinition() != null && var.getDefinition().getParent() instanceof IRAssignmentStmt) {
                    if (assignment != null) {
                        // too many assignments
                        assignment = null;
                        break;
                    }

                    assignment = var;
                }
            }

            if (assignment != null) {
                SSAVar ssaVar = assignment;
                IRVarAccess va = ssaVar.getDefinition();

                if (va != null && va.getEnclosingStatement() instanceof IRAssignmentStmt) {
                    IRAssignmentStmt as = (IRAssignmentStmt) va.getEnclosingStatement();

                    if (va.isDefinedBy(as)) {
                        result = as.getRhs();
                    }
                }
            }
        }

        // When no canonical name was recorded, input stands for itself.
        if (result == null) {
            result = input;
        }

        input.annotate(ConstantPropagation.CANONICAL_NODE, result);
        return result;
    }

    /**
     * Locate the canonical name for a temporary variable. That is, do not
     * return the variable unless it is the first or last time that a value is
     * assigned to a temporary.
     *
     * @param vd
     *            The potential temporary to canonically rename
     * @return The potential temporary or another temporary that should be
     *         represented in its place.
     */
    @Nullable
    public static IRVarDecl getCanonicalTemporaryName(IRVarDecl vd) {
        if (!(vd != null && vd.isTempVar() && vd.getParent() instanceof IRDeclStatement)) {
            return vd;
        }

        // The first request for any temporary in a function computes names for all its
        // temporaries. Later requests return this annotation, so later IR changes are not seen.
        IRVarDecl canon = vd.getAnnotation(ConstantPropagation.CANONICAL_DECL);

        if (canon != null) {
            return canon;
        }

        // compute the whole canonical name table

        IRFunDecl fd = vd.getEnclosingFunDecl();

        if (fd == null) {
            // examples is something like:
            // class Foo {
            // int bar;
            // {
            // int c = bar++;
            // }
            // }
            return vd;
        }

        // nexts maps each temporary to the declarations it is copied into by plain variable
        // assignments. unables holds temporaries copied into something that can't be renamed.
        Map<IRVarDecl, FSet<IRVarDecl>> nexts = new IdentityHashMap<>();
        Set<IRVarDecl> unables = new IdentityHashSet<>();

        new IRVisitorAdapter<Void, Void>() {
            @Override
            public Void visit(IRVarDecl vd, Void data) {
                super.visit(vd, data);

                if (vd.isTempVar()) {
                    // Every declared temporary gets an entry, even one never copied, so the chain
                    // walk finds a set for it.
                    nexts.putIfAbsent(vd, FHashSet.emptySet());
                }

                return null;
            }

            @Override
            public Void visit(IRAssignmentStmt assn, Void data) {
                super.visit(assn, data);

                IRExpression rhs = assn.getRhs();

                if (!(rhs instanceof IRVarAccess)) {
                    return null;
                }

                IRVarDecl rhsvd = ((IRVarAccess) rhs).getResolvedDecl();

                if (!rhsvd.isTempVar()) {
                    return null;
                }

                IRLocation lhs = assn.getLhs();

                if (!(lhs instanceof IRVarAccess)) {
                    unables.add(rhsvd);
                    return null;
                }

                IRVarDecl lhsvd = ((IRVarAccess) lhs).getResolvedDecl();

                if (lhsvd.getParent() instanceof IRFunDecl) {
                    // this assigns to a parameter, so it cannot be renamed, nor
                    // can any temporaries from which it depends

                    unables.add(rhsvd);
                    return null;
                }

                // A temporary copied into several variables collects them all, and a fan-out above
                // one stops the chain walk.
                nexts.merge(rhsvd, new FHashSet<>(lhsvd), (a, b) -> a.union(b));

                return null;
            }
        }.visit(fd, null);

        // Example: with t2 = t1 and t3 = t2, both t1 and t2 map to t3, and t3 maps to itself. If
        // t1 were also assigned to a parameter, t1 would be its own name.
        for (IRVarDecl decl : nexts.keySet()) {
            // Already named during an earlier call; keep that name.
            if (decl.getAnnotation(ConstantPropagation.CANONICAL_DECL) != null) {
                continue;
            }

            Set<IRVarDecl> visited = new IdentityHashSet<>();
            IRVarDecl curr = decl;

            // visited stops a cyclic chain at its first repeat. An unable temporary ends the walk
            // and becomes the name.
            while (visited.add(curr) && !unables.contains(curr)) {
                // The graphs in question should be a collection of chains
                // (possibly cyclic). In the event that a node's successor's
                // successor isn't defined, it should be a node that is assigned
                // only to unknows.
                FSet<IRVarDecl> assignedTo = nexts.get(curr);

                if (assignedTo.size() != 1) {
                    // take this predecessor as the canonical name.
                    break;
                }

                curr = assignedTo.arb();

                // since the mapping of temp vars is total, this case can occur
                // if the variable is assigned to a non-temporary
                if (!curr.isTempVar()) {
                    // That non-temporary variable becomes the canonical name.
                    break;
                }
            }

            decl.annotate(ConstantPropagation.CANONICAL_DECL, curr);
        }

        return vd.getAnnotation(CANONICAL_DECL);
    }

    private static final AnnotationKey.TransientAnnotationKey<IRNode> CANONICAL_NODE = new AnnotationKey.TransientAnnotationKey<>(
            AnnotationKey.Identifier.SSA_CANONICAL_NODE);

    public static final AnnotationKey.TransientAnnotationKey<IRVarDecl> CANONICAL_DECL = new AnnotationKey.TransientAnnotationKey<>(
            AnnotationKey.Identifier.CANONICAL_DECL, null);
}
