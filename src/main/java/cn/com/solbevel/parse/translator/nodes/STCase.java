/*
 * Represents one case arm of a switch statement in the syntax tree. The optional body block is
 * always kept as the first child, and the case label expressions follow it. A case with no label
 * expressions counts as the default arm.
 */
package cn.com.solbevel.parse.translator.nodes;

import cn.com.solbevel.parse.ir.STVisitor;
import cn.com.solbevel.parse.ir.SourceInfoProducer;

public class STCase extends STStatement {
	public STCase(int i) { this(); }
	
	public STCase() {}
	
	public STCase(SourceInfoProducer sip) { super(sip); }
	
	private STCase(STCase from) { super(from); }
	
	/**
	 * The body always ends up at the head of the child list. It is appended when the case has no
	 * children, and otherwise inserted at position 0 in front of any label expressions already
	 * added.
	 */
	public void setCaseBody(STBlock casebody) {
		if (childHead == null)
			super.addChild(casebody);
		else
			super.insertChild(casebody, 0);
	}
	
	/**
	 * Returns null when the first child is not a block, for example when only label expressions
	 * have been added.
	 */
	public STBlock getCaseBody() {
		return (childHead instanceof STBlock) ? (STBlock)childHead : null;
	}
	
	@Override
	public void addChild(STNode child) {
		// Blocks are routed to setCaseBody so they land at the head. Expressions are appended as
		// labels, and any other node type is rejected with a RuntimeException.
		if (child instanceof STBlock )  setCaseBody((STBlock)child);
		
		else if (child instanceof STExpression)  super.addChild(child);
		
		else throw new RuntimeException("Invalid child node" + child.getClass().getName() + " at: " + child.getSourceInfo());
	}
	
	protected void doAssemble() { }
	
	@Override
	protected STNode cloneStart(STNode cloneRoot) {
		STCase dest = new STCase(this);
		nodeCloneStart(cloneRoot, dest);
		return dest;
	}
	
	@Override
	protected void cloneFinish(STNode cloneRoot) {
		nodeCloneFinish(cloneRoot);
	}
	
	public Object accept(STVisitor visitor, Object data) { return visitor.visit(this, data); }
	
	public boolean isDefault() {
		// True when there are no children or the only child is the body block, meaning there is no
		// label expression; a case holding just an STBlock gives true.
		if(getChildCount() == 0 || getChildCount() == 1 && (getChild(0) instanceof STBlock)){
			return true;
		}
		return false;
	}
}
