/*
 * Represents dereferencing a location, such as reading through a pointer. The base location is
 * held in a field and is also the node's child, and it can be attached only through setBase. Its
 * type comes from the base type with one pointer level removed.
 */
package cn.com.solbevel.parse.translator.nodes;

import cn.com.solbevel.parse.ir.STVisitor;
import cn.com.solbevel.parse.ir.SourceInfoProducer;
import cn.com.solbevel.parse.metadata.FrontEndNameTable;

public class STDereference extends STLocation {
	/**
	 * Also the first child once setBase has run; getSTType reads it directly.
	 */
	private STLocation base;

	public STDereference(int i) {
		this();
	}

	public STDereference() {
	}

	public STDereference(SourceInfoProducer sip) {
		super(sip);
	}

	public STDereference(SourceInfoProducer sip, STLocation base) {
		this(sip);
		setBase(base);
	}

	protected STDereference(STDereference from) {
		super(from);
	}

	@Override
	public <P, R> R accept(STVisitor<P, R> visitor, P data) {
		return visitor.visit(this, data);
	}

	@Override
	protected STNode cloneStart(STNode cloneRoot) {
		STDereference result = new STDereference(this);

		nodeCloneStart(cloneRoot, result);

		// The base is a child, so nodeCloneStart has cloned it; the clone's base is that copy.
		if (this.base != null)
			result.base = (STLocation) result.childHead;

		return result;
	}

	@Override
	protected void cloneFinish(STNode cloneRoot) {
		// The base is a child, so nodeCloneFinish finishes it.
		nodeCloneFinish(cloneRoot);
	}

	public STLocation getBase() {
		return this.base;
	}

	public void setBase(STLocation base) {
		// Records the field and appends the node as a child, so calling it twice appends a second
		// child.
		this.base = base;
		super.addChild(base);
	}

	@Override
	public void addChild(STNode child) {
		// Blocking generic adds keeps the base field and the child list in step.
		throw new UnsupportedOperationException("Call setBase instead");
	}

    @Override
    public STType getSTType(FrontEndNameTable nt) {
    	// A type already known from the base class lookup wins; only otherwise is one derived from
    	// the base.
    	STType res = super.getSTType(nt);
    	if (res != null)  return res;

    	res = this.base.getSTType(nt);
    	// Removes one pointer level from the base's type, so a base typed with depth 2 yields
    	// depth 1 here.
    	res.setPointerDepth( res.getPointerDepth() - 1 );

    	return res;
    }
}
