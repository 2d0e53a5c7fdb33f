package cn.com.solbevel.scan.analyzer.stateful.ast;

import cn.com.solbevel.scan.analyzer.stateful.RuleVarMeta;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.nodes.IRType;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.util.fset.FSet;

import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

/**
 *  The Rule node which represents a cast.
 *  
 *  For example, for the cast in a parsed expression "(InputStream)request.getInputStream()",
 *  the node holds the type pattern "InputStream" and a child node
 *  "request.getInputStream()" which is also a rule node.
 */
public class RuleCast extends GeneratableRuleNode
{
    /**
     * The whole type name must match (matches(), not find()).
     */
    private Pattern typeNamePattern;
    private RuleNormalNode cast;

    /**
     * @param typeName the pattern the cast type name must match
     * @param cast the expression that is cast
     */
    public RuleCast(String typeName, RuleNormalNode cast)
    {
        // The type name is compiled as a regex, so characters such as '.' keep their regex
        // meaning.
        this.typeNamePattern = Pattern.compile(typeName);
        this.cast = cast;
    }

    @Override
    public int compareTo(RuleNode o)
    {
        int classComp = getClass().getName().compareTo(o.getClass().getName());
        if (classComp != 0)
            return classComp;
        RuleCast other = (RuleCast) o;
        int lhsComp = typeNamePattern.toString().compareTo(other.typeNamePattern.toString());
        if (lhsComp != 0)
            return lhsComp;
        return cast.compareTo(other.cast);
    }

    @Override
    protected boolean ruleCompare(GeneratableRuleNode other)
    {
        RuleCast otherCast = (RuleCast) other;
        if (typeNamePattern.toString().equals(otherCast.typeNamePattern.toString()) &&
            cast.equals(otherCast.cast))
        {
            return true;
        }
        return false;
    }

    /**
     * Matches an expression which carries a type cast whose type name
     * matches the pattern, and whose cast expression matches the child node.
     */
    @Override
    protected NodeMatch matchNode(IRNode nst, RunningMatch bindings)
    {
        // Only expressions can carry a type cast.
        if (!(nst instanceof IRExpression)) {
            return null;
        }
        
        IRExpression expression = (IRExpression) nst;
        
        IRType irType = expression.getTypeCast();
        
        // An expression with no cast, or with a cast whose type is unresolved, does not match.
        if (irType == null)
        {
            return null;
        }
        
        Type type = irType.getType();
        
        if (type == null)
        {
            return null;
        }
        
        String typeName = getTypeName(type);

        if (!typeNamePattern.matcher(typeName).matches())
        {
            return null;
        }
        
        // The child is matched against the same expression with its cast still attached, not
        // against a stripped copy.
        NodeMatch castNodeMatch = cast.matchNode(expression, bindings);
        
        if (castNodeMatch == null)
        {
            return null;
        }
        
        return new CastMatch(typeName, castNodeMatch);
    }
    
    /**
     * Only the base type is named. Defined types use their TypeMeta unique name, and all other
     * types use toString(). The pattern must match that full text.
     */
    public String getTypeName(Type type)
    {
        if (type == null)
        {
            return null;
        }
        
        String typeName ;
        
        // If the type is not a base type, it may be a defined type as (Object),
        // So we should get its name from TypeMeta.
        Type base = type.getBase();
        if (base instanceof Type.Defined) 
        {
            TypeMeta tm = ((Type.Defined)base).getDef();
            
            typeName = getTypeMetaName(tm);
        }
        else 
        {
            typeName = base.toString();
        }

        return typeName;
    }
    
    public String getTypeMetaName(TypeMeta typeMeta)
    {
        if (typeMeta == null)
        {
            return null;
        }
        
        // TypeMeta has unique name contains package name.
        return typeMeta.getUniqueName();
    }

    @Override
    public RuleNodeType getType()
    {
        return RuleNodeType.CAST;
    }

    @Override
    public String toRuleText()
    {
        return "(" + typeNamePattern.toString() + ")" + cast.toRuleText();
    }

    @Override
    @NotNull
    public FSet<RuleVarMeta> getRuleVars()
    {
        return cast.getRuleVars();
    }

    /**
     * Renders as "(type)" followed by the child's match text.
     */
    private static class CastMatch extends NodeMatch
    {

        private String typeName;
        private NodeMatch castMatch;

        public CastMatch(String typeName, NodeMatch castMatch)
        {
            this.typeName = typeName;
            this.castMatch = castMatch;
        }
        
        @Override
        public void writeMatchString(StringBuilder matchText, boolean inlineTemps)
        {
            matchText.append("(");
            matchText.append(typeName);
            matchText.append(")");
            castMatch.writeMatchString(matchText, inlineTemps);
        }
        
    }
}
