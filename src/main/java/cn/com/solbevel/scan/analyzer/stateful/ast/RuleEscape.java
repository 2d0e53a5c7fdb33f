/*
 * Implements the #escape(var) rule node, which matches when a value bound to the rule variable
 * leaves the local scope. Escape routes are: assignment into a static, a parameter or something
 * reachable from one; a dotnet "set_" setter call; or a throw. Direct Escape inputs go through
 * matchRule, and ordinary statements go through matchNode. Both paths share matchAssign and the
 * recursive isEscapePoint test, which follows fields, array bases, dereferences and SSA reaching
 * definitions.
 */
package cn.com.solbevel.scan.analyzer.stateful.ast;

import cn.com.solbevel.scan.analyzer.preproc.SSAUtil;
import cn.com.solbevel.scan.analyzer.preproc.SSAVar;
import cn.com.solbevel.scan.analyzer.stateful.BindingMap;
import cn.com.solbevel.scan.analyzer.stateful.MachineInput;
import cn.com.solbevel.scan.analyzer.stateful.RuleVarMeta;
import cn.com.solbevel.scan.ir.nodes.IRArrayAccess;
import cn.com.solbevel.scan.ir.nodes.IRAssignmentStmt;
import cn.com.solbevel.scan.ir.nodes.IRDereference;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.nodes.IRReturnStmt;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;
import cn.com.solbevel.scan.ir.util.Tools;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.util.HashCodeBuilder;
import cn.com.solbevel.util.Util;
import cn.com.solbevel.util.fset.FHashSet;
import cn.com.solbevel.util.fset.FSet;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RuleEscape extends RuleNormalNode {
    /**
     * Makes a target with no underlying location, such as a function return value, count as an
     * escape point.
     */
    private static final boolean FUNCTION_RETURN_IS_ESCAPE = true;

    private final RuleVarMeta rvm;

    public RuleEscape(RuleBinding binding) {
        this.rvm = binding.getVarMeta();
    }

    @Override
    public RuleNodeType getType() {
        return RuleNodeType.UNKNOWN;
    }

    /**
     * For an Escape input the statement has already been found to escape, so the binding is
     * checked against its left-hand side. Any other input type falls back to normal node matching.
     */
    @Override
    @Nullable
    public BindingMap matchRule(MachineInput mi, RunningMatch bindings) {
        if( ! (mi instanceof MachineInput.Escape) )
            return super.matchRule(mi, bindings);

        MachineInput.Escape escape = (MachineInput.Escape) mi;

        NodeMatch match = matchAssign(escape.nst(), bindings, true);
        if( match != null )
            return bindings.executeTraversal(this, escape.nst(), mi, match.getString());
        return null;
    }

    @NotNull
    @Override
    public FSet<RuleVarMeta> getRuleVars() {
        return new FHashSet<>(rvm);
    }

    /**
     * Only three statement shapes can match: assignments, dotnet calls that may be property
     * setters, and throw statements (held as IRReturnStmt). Everything else yields null.
     */
    @Override
    protected NodeMatch matchNode(IRNode nst, RunningMatch bindings) {
        if( nst instanceof IRAssignmentStmt ) {
            return matchAssign((IRAssignmentStmt)nst, bindings, false);

        } else if( nst.getLanguage().isDotnet() && (nst instanceof IRFunCall) ) {
            return matchSetterCall((IRFunCall)nst, bindings);

        } else if( nst instanceof IRReturnStmt ) {
            return matchThrow((IRReturnStmt) nst, bindings);
        }

        return null;
    }

    /**
     * Matches only when the thrown expression itself is bound to the rule variable; a plain return
     * never matches here.
     */
    private NodeMatch matchThrow(IRReturnStmt stmt, RunningMatch bindings) {
        IRExpression expr = stmt.getExpression();
        if (!stmt.isThrowStatement() || (expr == null)) return null;

        return bindings.contains(rvm, expr) ? new SingleNSTNodeMatch(expr) : null;
    }

    /**
     * The escape test always looks at the left-hand side with paramEscape false, so assigning to a
     * plain local never escapes. Writing to p.f, where p is a parameter, does escape: field access
     * recurses on p with paramEscape true, and p's declaration sits under the IRFunDecl.
     */
    private NodeMatch matchAssign(IRAssignmentStmt as, RunningMatch bm, boolean alreadyMatched) {
        IRExpression escaping = alreadyMatched ? as.getLhs() : as.getRhs();

        Set<SSAVar> checkedSSAVars = new HashSet<>();
        if( isEscapePoint(as.getLhs(), false, checkedSSAVars) && bm.contains(rvm, escaping) ) {
            NodeMatch inner = new SingleNSTNodeMatch(escaping);
            return new ParenPrefixMatch(inner, "#escape");
        }

        return null;
    }

    /**
     * Treats a dotnet "set_" call as an assignment to a property. A static setter takes the value
     * as its only argument. An instance setter has the receiver at index 0 and the value at index
     * 1.
     */
    private NodeMatch matchSetterCall(IRFunCall call, RunningMatch bm) {
        int numArgs = call.getArgCount();
        FunMeta fm = call.getPrimaryFunResolution();
        String funName = fm != null ? fm.getSimpleName() : null;

        if( (funName == null) || !funName.startsWith("set_") )
            return null;

        boolean isStatic = fm.isStatic();
        IRExpression escaping = call.getArg(isStatic ? 0 : 1);
        IRExpression instance = isStatic ? null : call.getArg(0);

        Set<SSAVar> checkedSSAVars = new HashSet<>();
        if( ((isStatic && numArgs == 1) || (!isStatic && numArgs == 2))
            && isEscapePoint(instance, true, checkedSSAVars)
            && bm.contains(rvm, escaping) )
        {
            NodeMatch inner = new SingleNSTNodeMatch(escaping);
            return new ParenPrefixMatch(inner, "#escape");
        }

        return null;
    }

    /**
     * Decides whether writing through expr makes a value visible outside the function.
     * checkedSSAVars is shared across the whole recursion, so an SSA variable seen a second time
     * returns false and cyclic definitions end.
     */
    private static boolean isEscapePoint(IRExpression expr, boolean paramEscape, Set<SSAVar> checkedSSAVars) {
        IRLocation loc = Tools.getUnderlyingLocation(expr);
        if( loc == null )
            return FUNCTION_RETURN_IS_ESCAPE;

        if( loc.isVarAccess() ) {
            IRVarDecl vd = loc.getVarAccess().getResolvedDecl();
            if( vd.isStatic() )
                return true;
            // A bare local variable as the direct assignment target is not an escape; locals only
            // count when reached through a field, array or dereference.
            if( ! paramEscape )
                return false;
            if( vd.getParent() instanceof IRFunDecl )
                return true;

            SSAVar ssa = loc.getSSAVar();
            if( ssa == null )
                return false;
            if( ! checkedSSAVars.add(ssa) )
                return false;

            List<IRExpression> defs = SSAUtil.getReachingDefinitions(ssa);
            if( defs == null )
                return false;

            // Every reaching definition must itself escape; one that does not makes the variable
            // non-escaping. An empty definition list leaves allEscape true.
            boolean allEscape = true;
            boolean anyEscape = false;
            for(IRExpression def : defs) {
                boolean defEscapes = isEscapePoint(def, paramEscape, checkedSSAVars);
                allEscape &= defEscapes;
                anyEscape |= defEscapes;
            }
            return allEscape;
        }else if( loc.isFieldAccess() ) {
            // Fields, array elements and dereferences escape exactly when their base does, checked
            // with paramEscape true so that parameter-rooted bases count.
            return isEscapePoint(loc.getFieldAccess().getInstance(), true, checkedSSAVars);
        } else if( loc.isArrayAccess() ) {
            return isEscapePoint(((IRArrayAccess) loc).getBase(), true, checkedSSAVars);
        } else if( loc.isDereference() ) {
            if (isEscapePoint(((IRDereference) loc).getBase(), true, checkedSSAVars)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public String toRuleText() {
        return "#escape(" + rvm.getName() + ")";
    }

    @Override
    public boolean equals(Object o) {
        if( this == o ) return true;
        if( ! (o instanceof RuleEscape) ) return false;

        RuleEscape re = (RuleEscape) o;
        return Util.eq(this.rvm, re.rvm);
    }

    @Override
    public int hashCode() {
        // Hashes only rvm, matching equals.
        return new HashCodeBuilder(19, 23).add(rvm).build();
    }

    @Override
    public int compareTo(RuleNode o) {
        // Orders first by class name, so the cast below only runs on another RuleEscape; ties are
        // then broken by variable name.
        int classComp = this.getClass().getName().compareTo(o.getClass().getName());
        if( classComp != 0 ) return classComp;

        RuleEscape that = (RuleEscape) o;

        return this.rvm.getName().compareTo(that.rvm.getName());
    }
}
