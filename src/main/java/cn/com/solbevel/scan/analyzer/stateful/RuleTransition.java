/*
 * Represents one rule-driven transition between two machine states that fires when any of its rule
 * AST alternatives matches an input. `match` tries the alternatives in list order and returns the
 * first non-null binding map from `RuleNode.matchRule`, passing this transition to that call.
 * Equality needs the superclass check and equal AST lists, and the hash is computed once at
 * construction.
 */
package cn.com.solbevel.scan.analyzer.stateful;

import cn.com.solbevel.java.rules.SKYRule;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleNode;
import cn.com.solbevel.util.Util;
import cn.com.solbevel.util.fset.FList;

import java.util.Iterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RuleTransition extends Transition {

    private final FList<RuleNode> asts;
    private final SKYRule rule;
    private final int hashcode;

    public RuleTransition(MachineState from, MachineState to, FList<RuleNode> when, SKYRule rule) {
        super(from, to);
        this.asts = when;
        this.rule = rule;
        // Cached because every field is final; XORs a constant string hash, the AST list hash and
        // the superclass hash, so `when` must not be null.
        this.hashcode = "transition".hashCode() ^ when.hashCode() ^ super.hashCode();
    }

    @Override
    @Nullable
    public BindingMap match(MachineInput input, BindingMap bm) {
        // The first alternative that matches wins and later ones are not tried; an empty list
        // always yields null.
        for (RuleNode ast : asts) {
            BindingMap transitioned = ast.matchRule(input, bm, this);
            if (transitioned != null) {
                return transitioned;
            }
        }
        return null;
    }

    /**
     * @return the rule
     */
    @Override
    public SKYRule getRule() {
        return rule;
    }

    @Override
    @NotNull
    protected String getAstText() {
        StringBuilder sb = new StringBuilder();
        Iterator<RuleNode> i = asts.iterator();
        while (i.hasNext()) {
            // Each alternative goes on its own line indented eight spaces, and all but the last
            // end with " |"; for example, two nodes give "        a |\n        b\n".
            sb.append("        ").append(i.next().toRuleText());
            if (i.hasNext()) {
                sb.append(" |");
            }
            sb.append("\n");
        }
        return sb.toString();
    }

    @Override
    public int hashCode() {
        return this.hashcode;
    }

    @Override
    public boolean equals(@NotNull Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RuleTransition)) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        RuleTransition other = (RuleTransition)o;
        // Reached only when the superclass fields already match, so the AST lists decide.
        return Util.eq(this.asts, other.asts);
    }

}
