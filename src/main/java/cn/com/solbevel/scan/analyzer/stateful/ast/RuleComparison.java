/*
 * Matches a relational comparison in the IR against a rule: one operand must satisfy a binding and
 * the other operand must satisfy a second rule node. The comparison may be written either way
 * round, so both operand orders are tried. A logical negation is unwrapped before matching. A
 * successful match is returned as a pair of sub-matches, which prints as a labelled pair.
 * Equality, hashing and ordering all use the two child nodes.
 */
package cn.com.solbevel.scan.analyzer.stateful.ast;

import cn.com.solbevel.scan.analyzer.stateful.RuleVarMeta;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.nodes.IROpExp;
import cn.com.solbevel.scan.util.HashCodeBuilder;
import cn.com.solbevel.util.Util;
import cn.com.solbevel.util.fset.FSet;

import org.jetbrains.annotations.NotNull;

public class RuleComparison extends RuleNormalNode
{
    /**
     * Side that binds a rule variable; its match is always reported first, whichever operand it
     * came from.
     */
    private final RuleBinding binding;
    /**
     * Rule node for the remaining operand; a RuleAnyExpr here accepts any operand.
     */
    private final RuleNormalNode other;

    public RuleComparison(RuleBinding binding, RuleNormalNode other)
    {
        this.binding = binding;
        this.other = other;
    }

    @Override
    public RuleNodeType getType()
    {
        return RuleNodeType.COMPARISON;
    }

    @Override
    @NotNull
    public FSet<RuleVarMeta> getRuleVars()
    {
        // The variables in scope are those of both children, so a variable bound only inside the
        // other node is still reported.
        return binding.getRuleVars().union(other.getRuleVars());
    }

    @Override
    protected NodeMatch matchNode(IRNode nst, RunningMatch bindings)
    {
        if (!(nst instanceof IRExpression))
            return null;
        if (!(nst instanceof IROpExp))
            return null;
        IROpExp op = (IROpExp) nst;
        switch (op.getOperator())
        {
            case EQUAL:
            case NOT_EQUAL:
            case LESS_THAN:
            case GREATER_THAN:
            case LESS_THAN_EQUAL:
            case GREATER_THAN_EQUAL:
            {
                NodeMatch bindMatch, otherMatch;
                if (other instanceof RuleAnyExpr)
                {
                    // With a wildcard partner, only the binding has to match, and it is tried
                    // against the left operand before the right, so `x < y` binds x when both
                    // sides qualify.
                    if ((bindMatch = binding.matchNode(op.getLhs(), bindings)) == null &&
                            (bindMatch = binding.matchNode(op.getRhs(), bindings)) == null)
                        return null;
                    // The shared wildcard match stands in for the operand the binding did not
                    // take.
                    otherMatch = RuleAnyExpr.MATCH;
                }
                else
                {
                    // The other node is tried on the right operand first. For `x < 5` this fits
                    // the other node to `5` and then requires the binding to match `x`.
                    otherMatch = other.matchNode(op.getRhs(), bindings);
                    if (otherMatch != null)
                    {
                        // Once the other node has matched the right side, a failure of the binding
                        // on the left returns null without trying the swapped order.
                        if ((bindMatch = binding.matchNode(op.getLhs(), bindings)) == null)
                            return null;
                    }
                    else
                    {
                        // Swapped order, for a comparison written as `5 > x`: the other node takes
                        // the left operand and the binding must match the right.
                        otherMatch = other.matchNode(op.getLhs(), bindings);
                        if (otherMatch == null)
                            return null;
                        if ((bindMatch = binding.matchNode(op.getRhs(), bindings)) == null)
                            return null;
                    }
                }
                return new CompareMatch(bindMatch, otherMatch);
            }
            case NOT:
                // a negated comparison is matched through its operand
                return matchNode(op.getLhs(), bindings);
            default:
                return null;
        }
    }

    @Override
    public String toRuleText()
    {
        // Rule text takes the form `#compare(binding, other)`, built from each child's own rule
        // text.
        return new StringBuilder()
                .append("#compare(")
                .append(binding.toRuleText())
                .append(", ")
                .append(other.toRuleText())
                .append(")").toString();
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (!(o instanceof RuleComparison)) return false;
        RuleComparison that = (RuleComparison) o;
        if (Util.eq(binding, that.binding) &&
            Util.eq(other, that.other))
            return true;
        return false;
    }

    @Override
    public int hashCode()
    {
        return new HashCodeBuilder(13, 23)
            .add(binding)
            .add(other)
            .build();
    }

    @Override
    public int compareTo(RuleNode o)
    {
        // Nodes of different classes are ordered by class name, so the cast below runs only when
        // the class names are equal.
        int classComp = getClass().getName().compareTo(o.getClass().getName());
        if (classComp != 0) return classComp;
        RuleComparison other = (RuleComparison) o;
        int bindingComp = binding.compareTo(other.binding);
        if (bindingComp != 0) return bindingComp;
        return this.other.compareTo(other.other);
    }

    private static class CompareMatch extends NodeMatch{
        public final NodeMatch bindMatch; 
        public final NodeMatch otherMatch;
        
        public CompareMatch(NodeMatch bindMatch, NodeMatch otherMatch) {
            super();
            this.bindMatch = bindMatch;
            this.otherMatch = otherMatch;
        }

        @Override
        public void writeMatchString(StringBuilder matchText,
                boolean inlineTemps) {
            // Writes a fixed label, then the binding match and the other match, separated by a
            // comma and enclosed in parentheses.
            matchText.append("比较(");
            bindMatch.writeMatchString(matchText, inlineTemps);
            matchText.append(", ");
            otherMatch.writeMatchString(matchText, inlineTemps);
            matchText.append(")");
        }
    }
}
