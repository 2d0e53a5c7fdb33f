/*
 * Matches an access to one named field of one named type, such as an enum constant. It binds no
 * rule variables, and its match and rule text both take the form `[Type]field`.
 */
package cn.com.solbevel.scan.analyzer.stateful.ast;

import cn.com.solbevel.scan.analyzer.stateful.RuleVarMeta;
import cn.com.solbevel.scan.ir.nodes.IRFieldAccess;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.util.fset.FHashSet;
import cn.com.solbevel.util.fset.FSet;

import org.jetbrains.annotations.NotNull;

public class RuleEnumField extends RuleNormalNode
{
    private final String typeName;
    private final String fieldName;

    public RuleEnumField(String typeName, String fieldName)
    {
        this.typeName = typeName;
        this.fieldName = fieldName;
    }

    @Override
    protected NodeMatch matchNode(IRNode nst, RunningMatch bindings)
    {
        if (!(nst instanceof IRFieldAccess))
        {
            return null;
        }

        IRFieldAccess fieldAccess = (IRFieldAccess) nst;

        // Compares against the named form of the field's enclosing type, so the field name alone
        // is not enough; `Color.RED` matches only when typeName is `Color`.
        if (!fieldAccess.getEnclosingType().getNamedType().equals(typeName))
        {
            return null;
        }

        if (!fieldAccess.getName().equals(fieldName))
        {
            return null;
        }

        // The match reports the rule's names and not text taken from the IR node; the two agree
        // because both were checked for equality above.
        return new FieldMatch(typeName, fieldName);
    }

    @Override
    public RuleNodeType getType()
    {
        return RuleNodeType.FIELD;
    }

    @Override
    public
    @NotNull
    FSet<RuleVarMeta> getRuleVars()
    {
        // Introduces no rule variables, so it adds nothing to the bindings.
        return FHashSet.emptySet();
    }

    @Override
    public String toRuleText()
    {
        // For example, type `Color` and field `RED` give `[Color]RED`.
        return new StringBuilder().append("[").append(typeName).append("]")
                .append(fieldName).toString();
    }

    @Override
    public int compareTo(@NotNull RuleNode o)
    {
        int classComp = getClass().getName().compareTo(o.getClass().getName());
        if (classComp != 0)
            return classComp;
        RuleEnumField other = (RuleEnumField) o;
        // Within this class, ordering compares field names only.
        return fieldName.compareTo(other.fieldName);
    }

    private static class FieldMatch extends NodeMatch
    {
        private String typeName;
        private String fieldName;
        private NodeMatch castMatch;

        public FieldMatch(String typeName, String fieldName)
        {
            super();
            this.typeName = typeName;
            this.fieldName = fieldName;
        }

        @Override
        public void writeMatchString(StringBuilder matchText,
                boolean inlineTemps)
        {
            // Written in the same `[Type]field` form as the rule text.
            matchText.append("[");
            matchText.append(typeName);
            matchText.append("]");
            matchText.append(fieldName);
        }
    }
}
