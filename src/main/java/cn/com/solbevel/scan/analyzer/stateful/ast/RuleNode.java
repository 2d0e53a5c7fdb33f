/*
 * Defines what every rule AST node provides: a node type, matching against machine input, the rule
 * variables it uses, and its rule text, which also serves as toString. Public matching wraps the
 * bindings, edge and input into a RunningMatch and hands it to the subclass's protected matchRule.
 */
package cn.com.solbevel.scan.analyzer.stateful.ast;

import cn.com.solbevel.scan.analyzer.stateful.BindingMap;
import cn.com.solbevel.scan.analyzer.stateful.MachineInput;
import cn.com.solbevel.scan.analyzer.stateful.RuleVarMeta;
import cn.com.solbevel.scan.analyzer.stateful.Transition;
import cn.com.solbevel.util.fset.FSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base class for the key nodes of a rule's AST.
 * 规则AST的基类
 *
 *
 */
public abstract class RuleNode implements Comparable<RuleNode> {
    public abstract RuleNodeType getType();

    public final BindingMap matchRule(
            MachineInput input, BindingMap bindings, Transition edge) {
        RunningMatch rm = new RunningMatch(bindings, edge, input);
        return matchRule(input, rm);
    }

    /**
     * Returns null when the input does not match this node.
     */
    @Nullable
    protected abstract BindingMap matchRule(MachineInput input, RunningMatch bindings);

    @NotNull
    public abstract FSet<RuleVarMeta> getRuleVars();

    public abstract String toRuleText();

    @Override
    public String toString() {
        return toRuleText();
    }
}
