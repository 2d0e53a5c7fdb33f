package cn.com.solbevel.parse.translator.nodes;

import cn.com.solbevel.parse.ir.STVisitor;
import cn.com.solbevel.parse.ir.SourceInfo;
import cn.com.solbevel.parse.ir.SourceInfoProducer;
import cn.com.solbevel.parse.ir.util.Tools;
import cn.com.solbevel.parse.metadata.FrontEndNameTable;

/**
 * Variable accesses.
 */
public class STVarAccess extends STLocation
{
    /* Field Declarations */
    
    /** Name of the variable */
    private String name = null;

    /** This caches the result of a language specific resolution. */
    private transient STVarDecl resolvedDecl = null;

    /* Constructors */

    /**
     * Constructor taking an ignored int argument; same as the empty constructor.
     */
    public STVarAccess(int i)
    {
        this();
    }

    /**
     * Empty constructor.
     */
    public STVarAccess() { }

    /**
     * New node with a location.
     */
    public STVarAccess(SourceInfoProducer sip)
    {
        super(sip);
    }

    /**
     * Constructor for clones to use.
     */
    protected STVarAccess(STVarAccess from)
    {
        super(from);
    }

    /**
     * Create an access from the declaration.
     */
    public STVarAccess(STVarDecl vd)
    {
        // Just copy in the source information.
        super(vd.getSourceInfo());

        // The name is assigned directly rather than through setName, so it is not interned here.
        // The declaration is preset, so getResolvedDecl never performs a lookup for this node.
        this.name = vd.getName();
        resolvedDecl = vd;
    }

    /**
     * Constructor to use when we may have an inline source location.
     *
     * @param name the name of the variable.
     * @param si the source information for the access.
     *
     */
    public STVarAccess(String name, SourceInfo si)
    {
        // Delegates to the SourceInfoProducer constructor with the inline location. The name is
        // then assigned without interning.
        this(si);
        this.name = name;
    }

    /**
     * Create an access from the declaration but create a location from 
     * an inline source location.
     */
    public STVarAccess(STVarDecl vd, SourceInfo si)
    {
        this(si);

        this.name = vd.getName();
        resolvedDecl = vd;
    }

    /**
     * Get the name of the variable.
     */
    public String getName()
    {
        return name;
    }

    /**
     * Set the name of the variable.
     */
    public void setName(String name)
    {
        // Names are interned here. A null name throws NullPointerException.
        this.name = name.intern();
    }

    /**
     * @return whether the variable access is a access to this.
     */
    public boolean isThis()
    {
        // The name must already be set: a node built with an empty constructor has a null name,
        // and this call would throw.
        return name.equals("this~");
    }

    /**
     * @return whether the variable access is a access to the outer this.
     */
    public boolean isOuterThis()
    {
        return name.equals("outer~this");
    }

    /**
     * This is a leaf node so no children can be added.
     */
    public void addChild(STNode child)
    {
        // This is a leaf node, so this always throws. A null child throws NullPointerException
        // before the message is built.
        throw new RuntimeException("Invalid child node" + child.getClass().getName());
    }

    /**
     * See if the variable has been resolved to a declaration.
     *
     * @return true iff the variable has been resolved and can be
     *              retrieved with a getResolvedDecl.
     */
    public boolean isResolved()
    {
        if (resolvedDecl != null)
            return true;
        else
            return false;
    }

    /**
     * Get the variable that this is a reference to.
     */
    public STVarDecl getResolvedDecl(FrontEndNameTable fnt)
    {
        // Only a non-null result is cached. A failed lookup leaves the field null, so the next
        // call tries again.
        if (resolvedDecl == null)
        {
            try
            {
                this.resolvedDecl = (STVarDecl)Tools.resolveStorage(this.name, this, fnt);
            } catch (java.lang.ClassCastException cce)
            {
                // The storage resolved to something other than a variable declaration. The result
                // is null and nothing is cached.
                return null;
            }
        }

        return resolvedDecl;
    }

    /**
     * Convenience method to resolve the variable.
     */
    public void resolve(STVarDecl decl)
    {
        this.resolvedDecl = decl;
        // Resolving also replaces this access's name with the declaration's name, which is
        // interned. A null declaration throws.
        this.setName(decl.getName());
    }

    /**
     * Clones start.
     */
    protected STNode cloneStart(STNode cloneRoot)
    {
        STVarAccess dest = new STVarAccess(this);
        // The copy constructor sets no fields of this class, so the name is copied by hand. The
        // resolved declaration is not copied, so the clone resolves again on first use.
        dest.name = this.name;

        nodeCloneStart(cloneRoot, dest);

        return dest;
    }

    /**
     * Clones finish.
     */
    protected void cloneFinish(STNode cloneRoot)
    {
        nodeCloneFinish(cloneRoot);
    }

    /**
     * Provide a non-generic view of this node.
     */
    public String toString()
    {
        return super.toString() + "(" + name + ")";
    }

    /**
     * Apply the visitor to this node and data.
     */
    public Object accept(STVisitor visitor, Object data)
    {
        return visitor.visit(this, data);
    }

    /**
     * Get the STType of this STVarAcces or the STType of its var decl if any
     */
    public STType getSTType(FrontEndNameTable nt)
    {
        // A type held by the location itself takes priority. The declaration is consulted only
        // when there is none.
        STType res = super.getSTType(nt);
        if (res != null)
            return res;
        
        // Called for its side effect of filling the resolvedDecl cache.
        getResolvedDecl(nt);
        if (resolvedDecl == null)
            return STType.UNKNOWN_TYPE;
        STType result = resolvedDecl.getSTType();
        // Unresolved types are reported as UNKNOWN_TYPE. Otherwise a clone is returned rather than
        // the declaration's own type child.
        if (result.isUnresolvedType()) return STType.UNKNOWN_TYPE;
        return (STType)result.clone();
    }
}
