package cn.com.solbevel.parse.translator.nodes;

import cn.com.solbevel.parse.ir.IRModifierSet;
import cn.com.solbevel.parse.ir.IRModifiers;
import cn.com.solbevel.parse.ir.STVisitor;
import cn.com.solbevel.parse.ir.SourceInfo;
import cn.com.solbevel.parse.ir.SourceInfoProducer;
import cn.com.solbevel.parse.ir.util.Tools;
import cn.com.solbevel.parse.metadata.FrontEndNameTable;
import cn.com.solbevel.parse.metadata.Type;

/**
 * 变量定义
 * A local variable declaration.
 */
public class STVarDecl extends STDecl
{
    /* Field Declarations */
    
    /** Unqualified name of the variable in simple language. */
    private String name = null;
    /** The local name */
    private String namespaceLocalName = null;  
    
    /** The namespace for the name */
    private String namespace = null;

    /** Modifiers applied to this variable declaration. */
    private IRModifierSet modifiers = IRModifierSet.EMPTY;

    /* Constructors */

    /**
     * Constructor taking an ignored int argument; same as the empty constructor.
     */
    public STVarDecl(int i)
    {
        this();
    }

    /**
     * Empty constructor.
     */
    public STVarDecl() { }

    /**
     * New node with a location.
     */
    public STVarDecl(SourceInfoProducer sip)
    {
        super(sip);
    }

    /**
     * Clone constructor.
     */
    protected STVarDecl(STVarDecl from)
    {
        super(from);
    }

    /**
     * Return the type symbol representing the type of this variable.
     */
    public Type getType(FrontEndNameTable nt)
    {
        return Tools.sttypeToType(nt, getSTType());
    }

    /**
     * Set the alternate type symbol representing the type of this variable.
     * 设置类型变量
     */
    public void setType(STType t)
    {
        // Child 0 is the type slot. An existing type is replaced; otherwise the new type is
        // appended and becomes child 0.
        if (getChildCount() > 0 &&
            getChild(0) != null)
        {
            // Type is provided
            replaceChild(getChild(0), t);
        } 
        else
        {
            // Type is missing
            addChild(t);
        }
    } 

    /**
     * 获取type 节点
     */
    public STType getSTType()
    {
        // This getter can change the tree: a declaration with no children gains an ANYTYPE child.
        // It also assumes the head child is an STType, or the cast fails.
        if (childHead == null)
        {
            addChild(new STType("ANYTYPE"));
        }
        
        return (STType)childHead;
    }

    /**
     * Get a simple name for this. 
     */
    public String getSimpleName()
    {
        // Return the local name if we have it or get the  name.
        return (namespaceLocalName != null) ?
            namespaceLocalName :
            this.name;
    }

    /**
     * Get the variable name.
     */
    public String getName()
    {
        return name;
    }

    /**
     * Set the variable name.
     */
    public void setName(String name)
    {
        // Interned. A null name throws NullPointerException.
        this.name = name.intern();
    }
    /*
     * Set the namespace for this svar decl
     */
    public void setNamespace(String name)
    {
        // Interned. A null namespace throws NullPointerException.
        this.namespace = name.intern();
    }
    /*
     * Get the namespace for this svar decl
     */
    public String getNamespace()
    {
        return namespace;
    }

    /*
     * Set the local_name for this var decl
     */
    public void setNamespaceLocalName(String name)
    {
        // Interned. A null local name throws NullPointerException.
        this.namespaceLocalName = name.intern();
    }

    /*
    * Get the local_name for this var decl
    */
    public String getNamespaceLocalName()
    {
        return namespaceLocalName;
    }
    /**
     * Symbol support
     */
    public String getSymbol()
    {
        return name;
    }
    
    /**
     * 添加子节点
     * Add a child to this variable declaration.  We either get a type
     * or an initializer.
     */
    public void addChild(STNode child)
    {
        // STType is checked first, so a node matching both types goes to the type overload, which
        // appends and does not replace.
        if (child instanceof STType) 
        {
            addChild((STType)child);
        } 
        else if (child instanceof STExpression) 
        {
            setInit((STExpression)child);
        } 
        else
        {
            throw new RuntimeException("Invalid child node" + child.getClass().getName());
        }
    }
    /* 设置初始化值 */
    public void setInit(STExpression expr)
    {
        // Keeps the layout of type at index 0 and initializer at index 1. With no children, a
        // placeholder ANYTYPE is added before the expression.
        if (this.childHead == null)
        {
            // The type has to come first, then the initializer.
            addChild(new STType("ANYTYPE"));
            super.addChild(expr);
        } 
        else if (this.getChildCount() == 2)
        {
            // With exactly two children, the existing initializer at index 1 is swapped out.
            replaceChild(getChild(1), expr);
        }
        else 
        {
            // With only the type present, appending puts the expression at index 1.
            super.addChild(expr);
        }
    }

    /**
     * 获取初始化值
     */
    public STExpression getInit()
    {
        // An initializer exists only when there are exactly two children and the second is an
        // expression.
        if (this.getChildCount() == 2 &&
            getChild(1) instanceof STExpression)
        {
            return (STExpression)getChild(1);
        } 
        else 
        {
            return null;
        }
    }

    /**
     * Add a type.
     */
    public void addChild(STType child)
    {
        super.addChild(child);
    }

    /**
     * 子节点添加方法
     */
    protected void nodeAddChild(STNode child)
    {
        // Adds directly and bypasses the type/initializer dispatch in addChild(STNode).
        super.addChild(child);
    }

    /**
     * A variable is static unless it is inside a function and lacks the
     * static modifier.
     */
    public boolean isStatic()
    {
        /** If we have a containing function then we use the modifiers. */
        if (this.getEnclosingFunDecl() != null &&
            !this.checkModifiers(IRModifiers.STATIC))
        {
            // A variable is non-static only inside a function and without STATIC. Anything outside
            // a function is always reported static.
            return false;
        } 
        else 
        {
            return true;
        }
    }

    /**
     * Clone an variable definition. 
     */
    protected STNode cloneStart(STNode cloneRoot)
    {
        STVarDecl dest = new STVarDecl(this);
        nodeCloneStart(cloneRoot, dest);

        return dest;
    }

    /**
     * Copy the names, namespace and modifiers into the clone.
     */
    protected void nodeCloneStart(STNode cloneRoot, STNode clone)
    {
        ((STVarDecl)clone).name = this.name;
        ((STVarDecl)clone).modifiers = this.modifiers;
        ((STVarDecl)clone).namespace = this.namespace;
        ((STVarDecl)clone).namespaceLocalName = this.namespaceLocalName;
        // All of this class's own fields are copied above.
        super.nodeCloneStart(cloneRoot, clone);
    }

    /**
     * Clones finish.
     */
    protected void cloneFinish(STNode cloneRoot)
    {
        nodeCloneFinish(cloneRoot);
    }

    /**
     * Apply the visitor to this node and data.
     */
    public Object accept(STVisitor visitor, Object data)
    {
        return visitor.visit(this, data);
    }

    /**
     * Provide a non-generic view of this.
     */
    public String toString()
    {
        return super.toString() + "(" + name + ")";
    }

    /*
     * Add modifiers to this object.
     */
    public void setModifiers(IRModifiers... modifiers) {
        // Adds to the current modifiers and stores the result back, keeping existing ones.
        this.modifiers = this.modifiers.add(modifiers);
    }

    public void setModifiers(IRModifierSet modifiers) {
        // Replaces the whole set, unlike the varargs overload, which adds.
        this.modifiers = modifiers;
    }

    /**
     * Clear the given modifiers.
     */
    public void clearModifiers(IRModifiers... modifiers) {
        this.modifiers = this.modifiers.remove(modifiers);
    }

    /**
     * Check the modifiers.
     */
    public boolean checkModifiers(IRModifiers... modifiers) {
        return this.modifiers.contains(modifiers);
    }

    /**
     * Get modifiers
     */
    public IRModifierSet getModifiers() { return modifiers; }

    public boolean isFunArg()
    {
        // True only when the direct parent is a function declaration, as parameters are.
        return (getParent() instanceof STFunDecl);
    }

    /**
     * Get a node for the definition.
     */
    public STNode getDefinition()
    {
        return this;
    }

    /*
     * Return the source location for this 
     */
    public SourceInfo getSourceLocation()
    {
        return this.getSourceInfo();
    }
}
