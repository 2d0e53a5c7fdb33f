/*
 * Matches an address-of expression whose operand satisfies a subnode, looking through a single-use
 * temporary variable to the expression it holds. Rule variables, equality, hashing and ordering
 * all come from the subnode alone.
 */
package cn.com.solbevel.scan.analyzer.stateful.ast;

import cn.com.solbevel.parse.ir.IROperators;
import cn.com.solbevel.scan.analyzer.stateful.RuleVarMeta;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.nodes.IROpExp;
import cn.com.solbevel.scan.ir.nodes.IRVarAccess;
import cn.com.solbevel.scan.ir.util.Tools;
import cn.com.solbevel.scan.util.HashCodeBuilder;
import cn.com.solbevel.util.Util;
import cn.com.solbevel.util.fset.FSet;

import org.jetbrains.annotations.NotNull;

/**
 * {@link RuleNode} implementation that matches the <code>&amp;x</code> reference operator.
 * Upon match, returns a match string in the form <code>&amp;(x)</code>, where <i>x</i> is
 * the entity matched by the subnode.
 *
 */
public class RuleRefOperator extends RuleNormalNode {

    private RuleNormalNode subnode;

    public RuleRefOperator(RuleNormalNode subnode) {
        this.subnode = subnode;
    }

    @Override
    public RuleNodeType getType() {
        return RuleNodeType.REFERENCE;
    }

    @Override
    @NotNull
    public FSet<RuleVarMeta> getRuleVars() {
        return subnode.getRuleVars();
    }

    @Override
    protected RuleNormalNode.NodeMatch matchNode(IRNode nst, RunningMatch bindings) {
        // A temporary access is replaced by the expression behind it, so a reference stored in a
        // temporary still matches; if that yields no IROpExp, nothing matches.
        if (!(nst instanceof IRExpression)) return null;
        IROpExp op;
        if (nst instanceof IRVarAccess && ((IRVarAccess) nst).isTempVar()) {
            nst = Tools.getSingleUseTempExpression((IRVarAccess) nst);
        }
        if (!(nst instanceof IROpExp)) {
            return null;
        }else{
            op=(IROpExp)nst;
        }
        RuleNormalNode.NodeMatch inner ;
        // The subnode is tried only on the left operand, and only when the operator is REF.
        if (op.getOperator() == IROperators.REF
                && (inner  = subnode.matchNode(op.getLhs(), bindings)) != null) {
            return new ParenPrefixMatch(inner, "&");
        }
        return null;
    }

    @Override
    public String toRuleText() {
        return "&(" + subnode.toRuleText() + ")";
    }

    /** Returns true if this rule node refers to the given variable. */
    public boolean contains(RuleVarMeta vm) {
        // True only when the subnode is itself a RuleBinding for vm; any other subnode, including
        // a nested one such as &(&(x)), gives false.
        if (subnode instanceof RuleBinding) {
            RuleBinding rb = (RuleBinding)subnode;
            return  (rb.getVarMeta().equals(vm));
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RuleRefOperator)) return false;
        if (!Util.eq(this.subnode, ((RuleRefOperator)o).subnode))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 29).add(subnode).build();
    }

    @Override
    public int compareTo(RuleNode o) {
        // Class names are compared first so the cast below only sees RuleRefOperator; ties are
        // ordered by subnode.
        int classComp = getClass().getName().compareTo(o.getClass().getName());
        if (classComp != 0) return classComp;
        RuleRefOperator other = (RuleRefOperator)o;
        return this.subnode.compareTo(other.subnode);
    }

}
