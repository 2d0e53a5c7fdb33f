/*
 * Matches IR expressions that dereference something matched by a sub-rule, then reports the match
 * with a prefix or a suffix. For non-C languages, implicit dereferences count: field access reads
 * its instance, array element access reads its base, and an array-length operation reads its
 * operand. Explicit dereferences are also matched, after any enclosing array index layers are
 * stripped. Implicit forms print as the inner match followed by `[]` or `.length`, or unchanged
 * for a field, and explicit ones print as `*(inner)`.
 */
package cn.com.solbevel.scan.analyzer.stateful.ast;

import cn.com.solbevel.parse.ir.IROperators;
import cn.com.solbevel.scan.analyzer.stateful.RuleVarMeta;
import cn.com.solbevel.scan.ir.nodes.IRArrayAccess;
import cn.com.solbevel.scan.ir.nodes.IRDereference;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.nodes.IROpExp;
import cn.com.solbevel.scan.util.HashCodeBuilder;
import cn.com.solbevel.util.Util;
import cn.com.solbevel.util.fset.FSet;

import org.jetbrains.annotations.NotNull;

public class RuleDerefOperator extends RuleNormalNode
{
    private final RuleNormalNode subnode;

    /**
     * Records which implicit dereference matched, and so which suffix the match text gets.
     */
    private enum DerefType
    {
        FIELD,
        ARRAY,
        ARRAY_LEN,
    }

    public RuleDerefOperator(RuleNormalNode subnode)
    {
        this.subnode = subnode;
    }

    @Override
    public RuleNodeType getType()
    {
        return RuleNodeType.DEREFERENCE;
    }

    @Override
    @NotNull
    public FSet<RuleVarMeta> getRuleVars()
    {
        return subnode.getRuleVars();
    }

    @Override
    public NodeMatch matchNode(final IRNode nst, final RunningMatch bindings)
    {
        if (!(nst instanceof IRExpression))
            return null;
        NodeMatch match;
        // Implicit forms are checked first and returned as soon as one matches, before the
        // explicit dereference path runs.
        if ((match = isImplicitDeref(nst, bindings)) != null)
            return match;

        IRNode node = nst;
        // Peels off array indexing, so `(*p)[i][j]` reaches `*p` and the sub-rule is matched
        // against `p`.
        while (node instanceof IRArrayAccess)
            node = ((IRArrayAccess) node).getBase();

        if (node instanceof IRDereference)
        {
            match = subnode.matchNode(((IRDereference) node).getBase(),
                    bindings);
            if (match != null)
                return new ParenPrefixMatch(match, "*");
        }
        return null;
    }

    private NodeMatch isImplicitDeref(IRNode nst, RunningMatch bindings)
    {
        // Implicit dereferences are not counted for C, which leaves only the explicit path for C
        // code.
        if (nst.getLanguage().isC())
            return null;
        // For `a.length`, the sub-rule is matched against `a`.
        if ((nst instanceof IROpExp)
                && (((IROpExp) nst).getOperator() == IROperators.ARRAYLEN))
        {
            NodeMatch innerMatch = subnode.matchNode(
                    ((IROpExp) nst).getLhs(), bindings);
            return innerMatch != null ? new DerefMatch(innerMatch,
                    DerefType.ARRAY_LEN) : null;
        }
        else if (!(nst instanceof IRLocation))
            return null;

        IRLocation loc = (IRLocation) nst;
        IRNode derefTarget = null;
        DerefType impType = null;
        if (loc.isFieldAccess())
        {
            // For `obj.f`, the sub-rule must match `obj`; the match text then shows only that
            // inner match.
            derefTarget = loc.getFieldAccess().getInstance();
            impType = DerefType.FIELD;
        }
        else if (loc.isArrayAccess())
        {
            derefTarget = loc.getArrayAccess().getBase();
            impType = DerefType.ARRAY;
            // An explicit dereference under the indexed base is unwrapped too, so the sub-rule
            // sees the underlying pointer.
            if (derefTarget instanceof IRDereference)
                derefTarget = ((IRDereference) derefTarget).getBase();
        }
        NodeMatch innerMatch;
        // A location that is neither a field access nor an array access leaves the target null and
        // gives no match.
        if (derefTarget != null
                && (innerMatch = subnode.matchNode(derefTarget, bindings)) != null)
        {
            return new DerefMatch(innerMatch, impType);
        }
        return null;
    }

    @Override
    public String toRuleText()
    {
        // Rule text is `*(sub)`, whichever form matched.
        return new StringBuilder().append("*(")
                .append(subnode.toRuleText()).append(")").toString();
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (!(o instanceof RuleDerefOperator)
                || !Util.eq(subnode, ((RuleDerefOperator) o).subnode))
            return false;
        return true;
    }

    @Override
    public int hashCode()
    {
        return new HashCodeBuilder(19, 29).add(subnode).build();
    }

    @Override
    public int compareTo(RuleNode o)
    {
        int classComp = getClass().getName().compareTo(o.getClass().getName());
        if (classComp != 0)
            return classComp;
        RuleDerefOperator other = (RuleDerefOperator) o;
        return subnode.compareTo(other.subnode);
    }

    private static class DerefMatch extends WrappedMatch
    {
        private final DerefType type;

        public DerefMatch(NodeMatch match, DerefType type)
        {
            super(match);
            this.type = type;
        }

        @Override
        public void writeMatchString(StringBuilder matchText, boolean inlineTemps)
        {
            // FIELD prints the inner match unchanged, ARRAY appends `[]`, and ARRAY_LEN appends
            // `.length`; for example a match on `buf` under ARRAY prints `buf[]`.
            switch (type)
            {
                case FIELD:
                    wrapped.writeMatchString(matchText, inlineTemps);
                    break;
                case ARRAY:
                    wrapped.writeMatchString(matchText, inlineTemps);
                    matchText.append("[]");
                    break;
                case ARRAY_LEN:
                    wrapped.writeMatchString(matchText, inlineTemps);
                    matchText.append(".length");
                    break;
                default:
                    break;
            }
        }
    }
}
