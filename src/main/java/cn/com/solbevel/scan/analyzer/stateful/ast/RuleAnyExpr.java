/*
 * Matches any IR expression node, except one that a literal in the optional exclusion list also
 * matches. Every successful match returns the same shared constant match, and this wildcard adds
 * no rule variables.
 */
package cn.com.solbevel.scan.analyzer.stateful.ast;

import cn.com.solbevel.scan.analyzer.callgraph.CallGraphBuilder;
import cn.com.solbevel.scan.analyzer.stateful.RuleVarMeta;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.util.fset.FHashSet;
import cn.com.solbevel.util.fset.FSet;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Implementation of the '?' wildcard that matches any expression node,
 * except those matched by one of the excluded literals.
 */
public class RuleAnyExpr extends GeneratableRuleNode {
    public RuleAnyExpr() {
        exceptRuleLiterals = null;
    }

    /**
     * A null list means nothing is excluded. The list reference is stored as given.
     */
    public RuleAnyExpr(List<RuleLiteral> exceptRuleLiterals) {
        this.exceptRuleLiterals = exceptRuleLiterals;
    }

    @Override
    public RuleNodeType getType() { return RuleNodeType.UNKNOWN; }

    @NotNull
    @Override
    public FSet<RuleVarMeta> getRuleVars() {
        return FHashSet.emptySet();
    }

    @Override
    public NodeMatch matchNode(IRNode nst, RunningMatch bindings) {
        if (!(nst instanceof IRExpression)){
            return null;
        }
        // Each excluded literal is tried against the node with the same bindings, and the first
        // one that matches rejects the node. An empty list rejects nothing.
        if (null != exceptRuleLiterals){
            for (RuleLiteral ruleLiteral : exceptRuleLiterals) {
                if (null != ruleLiteral.matchNode(nst, bindings)){
                    return null;
                }
            }
            return MATCH;}
        return MATCH;
    }

    public NodeMatch bindNSTNodeNode(IRNode nst, RunningMatch bindings, CallGraphBuilder callGraphBuilder) {
        // Unlike matchNode, this ignores the exclusion list and accepts every expression.
        if (!(nst instanceof IRExpression)) return null;
        return MATCH;
    }

    @Override
    public String toRuleText() {
        return "?";
    }

    @Override
    protected boolean ruleCompare(GeneratableRuleNode o) {
        return (o instanceof RuleAnyExpr);
    }

    @Override
    public int compareTo(RuleNode o) {
        // Orders by class name only, so any two instances compare as equal even when their
        // exclusion lists differ.
        return getClass().getName().compareTo(o.getClass().getName());
    }
    /**
     * Shared by every successful match and built with the text "*".
     */
    protected static final NodeMatch MATCH = new ConstantTextMatch("*");
    private final List<RuleLiteral> exceptRuleLiterals;
}
