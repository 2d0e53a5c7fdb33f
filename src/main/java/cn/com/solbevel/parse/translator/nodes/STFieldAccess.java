/*
 * Field-access node made of an optional instance expression, kept as child 0, a field name, and an
 * STType naming the declaring class. That type is held in a field with this node as its parent,
 * not as a child. resolve binds a FieldMeta, falling back to the unknown-field placeholder.
 * getFieldResolution resolves lazily from the stored type and name, and getSTType derives the
 * expression's type from that result. For static fields the instance expression is moved into a
 * call statement placed before the enclosing statement.
 */
package cn.com.solbevel.parse.translator.nodes;

import cn.com.solbevel.parse.ir.IRModifiers;
import cn.com.solbevel.parse.ir.PrimitiveType;
import cn.com.solbevel.parse.ir.STVisitor;
import cn.com.solbevel.parse.ir.SourceInfoProducer;
import cn.com.solbevel.parse.ir.util.Tools;
import cn.com.solbevel.parse.metadata.FieldMeta;
import cn.com.solbevel.parse.metadata.FrontEndNameTable;
import cn.com.solbevel.parse.metadata.TypeMeta;
import cn.com.solbevel.parse.metadata.UnknownFieldMeta;

public class STFieldAccess extends STLocation {
	
	public STFieldAccess(int dumb) {
		this();
	}
	
    public STFieldAccess() {
    	super();
        name = null;
        type = null;
        fieldResolution = null;
    }

    public STFieldAccess(SourceInfoProducer sip) {
        super(sip);
        name = null;
        type = null;
        fieldResolution = null;
    }

    protected STFieldAccess(STFieldAccess other) {
        super(other);
        name = null;
        type = null;
        fieldResolution = null;
    }

    public STExpression getInstance() {
        if(getChildCount() == 0)
            return null;
        else
            return (STExpression)getChild(0);
    }

    public STType getType() {
        return type;
    }

    @Override
	public String getName() {
        return name;
    }

    public void setName(String name) {
        // Interning lets equal names be compared by reference. A null name throws
        // NullPointerException here.
        this.name = name.intern();
    }

    /**
     * Keeps at most one instance child. Null removes the existing one, a first instance is added,
     * and otherwise the old instance is replaced in place.
     */
    public void setInstance(STExpression instance) {
        STExpression old = getInstance();
        if(instance == null) {
            if(old != null)
                removeChild(old);
        } else if(old == null) {
            addChild(instance);
        } else {
            replaceChild(old, instance);
        }
    }

    public void setType(STType type) {
        // The given type object itself is changed: its pointer depth and array dimensions are
        // reset to zero before it is stored and reparented.
        type.setPointerDepth(0);
        type.setArrayDimensions(0);
        this.type = type;
        type.setParent(this);
    }

    public void resolve(FieldMeta fm) {
        // A null meta becomes the unknown-field placeholder, so resolve never leaves
        // fieldResolution null.
        if (fm == null)
            fm = UnknownFieldMeta.UNKNOWN_FIELD;
        fieldResolution = fm;
        
        if(fm != null && fm.getEnclosingType() != null) {
            if(getType() == null)
                setType(new STType());
            getType().resolve(fm.getEnclosingType().getUniqueName());
        }
        // A name set earlier wins; only a missing name is taken from the meta.
        if(name == null)
            name = fm.getSimpleName();
        // The instance expression of a static field is kept by wrapping it in a call to a marker
        // function and inserting that call into the block at the enclosing statement's index. For
        // example, with the statement at index 3, the call is inserted at index 3.
        if(fm.checkModifiers(IRModifiers.STATIC) && getInstance() != null) {
            STExpression instance = getInstance();
            STStatement stmt = getEnclosingStatement();
            STBlock block = getEnclosingBlock();
            // Without both an enclosing statement and block there is no place for the call, so the
            // instance is simply dropped.
            if(block == null || stmt == null) {
                setInstance(null);
                return;
            }
            int ind = block.indexOf(stmt);
            STCallStmt newOne = new STCallStmt(instance.getSourceInfo());
            STFunCall fc = new STFunCall(instance.getSourceInfo());
            fc.setName("~instance~for~static~field~");
            newOne.addChild(fc);
            fc.addChild(instance);
            block.insertChild(newOne, ind);
            setInstance(null);
        }
    }

    public boolean isResolved() {
        if(fieldResolution == null || fieldResolution instanceof UnknownFieldMeta)
            return false;
        else
            return true;
    }

    public FieldMeta getFieldResolution(FrontEndNameTable nt) {
        // Without a prior resolution, looks up the declaring type by name in the table and
        // resolves the field by name through it.
        if(fieldResolution == null) {
            STType type = getType();
            if(type != null) {
                TypeMeta tm = nt.getType(type.getNamedType());
                resolve(tm.getField(name));
            }
            // This can only still be null when no type was set, since resolve always stores a
            // non-null meta.
            if(fieldResolution == null)
                fieldResolution = UnknownFieldMeta.UNKNOWN_FIELD;
        }
        return fieldResolution;
    }

    @Override
	protected STNode cloneStart(STNode cloneRoot) {
        // The copy constructor clears name and type, so both are copied here. The type is
        // deep-cloned and reparented by setType, while the transient resolution is left for the
        // copy to recompute.
        STFieldAccess dest = new STFieldAccess(this);
        dest.name = name;
        nodeCloneStart(cloneRoot, dest);
        if(type != null)
            dest.setType((STType)type.clone());
        return dest;
    }

    @Override
	protected void cloneFinish(STNode cloneRoot) {
        nodeCloneFinish(cloneRoot);
    }
    
    public Object accept(STVisitor visitor,Object data) {
		return visitor.visit(this, data);
	}
    
    @Override
    public String toString() {
        // For example, an instance printing as obj with name x appends (obj.x) to the base string.
        return super.toString() + "(" + (getInstance() == null ? "" : getInstance().toString() + ".") + name + ")";
    }
    
    @Override
    public STType getSTType(FrontEndNameTable nt) {
    	// A type already known to the base class takes precedence. An unknown field yields a fresh
    	// void type with no source info.
    	STType res = super.getSTType(nt);
    	if (res != null )
    		return res;
    	getFieldResolution(nt);
    	
    	if (fieldResolution == null)
    		return STType.UNKNOWN_TYPE;
    	else if(fieldResolution instanceof UnknownFieldMeta){
    		STType result = new STType((SourceInfoProducer)null);
			result.setPrimitiveType(PrimitiveType.VOID);
			return result;
    	}else
    		return Tools.typeToSTType(fieldResolution.getType());
    }

    private String name;
    private STType type;
    /**
     * Transient, so it is not serialized and is rebuilt lazily by getFieldResolution.
     */
    private transient FieldMeta fieldResolution;
}
