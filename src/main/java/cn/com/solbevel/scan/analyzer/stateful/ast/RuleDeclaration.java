/*
 * Matches a non-static local variable declaration against a rule, filtering on the declared type's
 * shape. A declaration may be simple (primitive, pointer or function pointer, not an array), a
 * buffer (any array), complex (neither simple nor an array) or any. After a successful match the
 * declared variable is recorded in the running bindings under the rule variable. Both the match
 * text and the rule text are rendered through the same "Declaration of" wrapper.
 */
package cn.com.solbevel.scan.analyzer.stateful.ast;

import cn.com.solbevel.scan.analyzer.stateful.RuleVarMeta;
import cn.com.solbevel.scan.ir.nodes.IRDeclStatement;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.util.HashCodeBuilder;
import cn.com.solbevel.util.Util;
import cn.com.solbevel.util.fset.FHashSet;
import cn.com.solbevel.util.fset.FSet;

import org.jetbrains.annotations.NotNull;

public class RuleDeclaration extends RuleNormalNode
{
    /**
     * Declaration categories; the constructor asserts that the value falls between SIMPLE and ANY.
     */
    public static final int SIMPLE = 1;
    public static final int BUFFER = 2;
    public static final int COMPLEX = 3;
    public static final int ANY = 4;

    private static final boolean HUMAN_READABLE_OUTPUT = true;

    private final RuleVarMeta var;

    private final int type;

    public RuleDeclaration(int type, RuleBinding binding)
    {
        // Only the variable metadata is taken from the binding; the binding object itself is not
        // kept.
        var = binding.getVarMeta();
        assert type >= SIMPLE && type <= ANY;
        this.type = type;
    }

    public boolean isBuffer() 
    {
		if (type == BUFFER)
			return true;
		return false;
	}

	@Override
    public RuleNodeType getType()
    {
        return RuleNodeType.DECLARATION;
    }

    public RuleVarMeta getRuleVarMeta()
    {
        return var;
    }

    @Override
    @NotNull
    public FSet<RuleVarMeta> getRuleVars()
    {
        return new FHashSet<>(var);
    }

    @Override
    public NodeMatch matchNode(IRNode nst, RunningMatch bindings)
    {
        // Only declaration statements qualify. Static declarations are then rejected whatever the
        // category.
        if (!(nst instanceof IRDeclStatement))
            return null;
        IRVarDecl decl = ((IRDeclStatement) nst).getDecl();
        if (decl.isStatic())
            return null;
        // The type as written in the source is tested, so each array dimension and pointer shows
        // up as it was declared.
        Type t = decl.getTypeAsWritten();

        // A pointer or function-pointer type counts as simple even when it points to an aggregate;
        // for example `struct s *p` is simple and `struct s v` is complex.
        boolean simple = t.isPrimitive() || t.hasPointer() || t.isFunPtr();
        switch (type)
        {
            case SIMPLE:
                if (t.hasArrayDims() || !simple)
                    return null;
                break;
            case BUFFER:
                // Any array is a buffer, including an array of simple elements such as `char
                // buf[16]`.
                if (t.getArrayDims() == 0)
                    return null;
                break;
            case COMPLEX:
                // An array of structs is a buffer, not complex, because any array dimension rules
                // out this category.
                if (t.hasArrayDims() || simple)
                    return null;
                break;
            case ANY:
                break;
            default:
                assert false;
                return null;
        }

        // The binding is added before the match object is built, so later rule nodes that share
        // the same RunningMatch can see this declaration.
        bindings.add(var, decl);
        return new SingleNSTNodeMatch(decl)
        {
            @Override
            public void writeMatchString(StringBuilder matchText, boolean inlineTemps)
            {
                if (HUMAN_READABLE_OUTPUT)
                {
                    StringBuilder inner = new StringBuilder();
                    // The declaration text is rendered into a scratch buffer with temporaries
                    // never inlined, and then wrapped in the "Declaration of" prefix.
                    super.writeMatchString(inner, false);
                    matchText.append(genString(inner.toString()));
                }
                else
                {
                    super.writeMatchString(matchText, inlineTemps);
                }
            }
        };
    }

    @Override
    public String toRuleText()
    {
        return genString(var.getName());
    }

    private String genString(String rep)
    {
    	StringBuilder sb = new StringBuilder("Declaration of ").append(rep);
        return sb.toString();
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (!(o instanceof RuleDeclaration)) return false;
        RuleDeclaration other = (RuleDeclaration) o;
        return type == other.type &&
               Util.eq(var, other.var);
    }

    @Override
    public int hashCode()
    {
        return new HashCodeBuilder(19, 41)
            .add(type)
            .add(var)
            .build();
    }

    @Override
    public int compareTo(RuleNode o)
    {
        int classComp = getClass().getName().compareTo(o.getClass().getName());
        if (classComp != 0) return classComp;
        RuleDeclaration other = (RuleDeclaration) o;
        // Orders by variable name first and falls back to the category only when the names are
        // equal.
        int varComp = var.getName().compareTo(other.var.getName());
        if (varComp != 0) return varComp;
        return Util.compare(Integer.valueOf(type), Integer.valueOf(other.type), 1);
    }
}
