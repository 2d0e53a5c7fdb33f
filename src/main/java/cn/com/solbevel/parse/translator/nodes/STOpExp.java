/*
 * Operator expression node with one operand child (unary) or two (binary): the left operand is the
 * head of the child list and the right is the tail. The operator is a plain field that cloneStart
 * copies.
 */
package cn.com.solbevel.parse.translator.nodes;

import cn.com.solbevel.parse.ir.IROperators;
import cn.com.solbevel.parse.ir.STVisitor;
import cn.com.solbevel.parse.ir.SourceInfoProducer;

public class STOpExp extends STExpression {

	private IROperators operator = null;

	/**
	 * The id is ignored.
	 */
	public STOpExp(int id) {
		this();
	}

	public STOpExp() {
	}

	public STOpExp(SourceInfoProducer sip) {
		super(sip);
	}

	public STOpExp(SourceInfoProducer sip, IROperators operator) {
		super(sip);
		this.operator = operator;
	}

	/**
	 * Copies the position only; cloneStart then sets the operator.
	 */
	protected STOpExp(STOpExp from) {
		super(from);
	}
	
	public STExpression getLhs() {
		return (STExpression) childHead;
	}

	public STExpression getRhs() {
		// For a unary node the head and tail are the same child, so this returns the single
		// operand.
		return (STExpression) childTail;
	}

	public void setLhs(STExpression lhs) {
		// Replaces only the first child and keeps what follows it; on an empty node the new
		// operand becomes both head and tail.
		STNode tail = null;

		if (childHead != null) {
			tail = childHead.next;
		}

		lhs.setParent(this);
		lhs.next = tail;
		childHead = lhs;
		if (tail == null) {
			childTail = lhs;
		}
	}

	public void setRhs(STExpression rhs) {
		// Requires an existing left operand; everything after the head is replaced, so the node
		// becomes binary.
		childHead.next = rhs;
		childTail = rhs;
		rhs.setParent(this);
		rhs.next = null;
	}

	public void addChild(STNode c) {
		super.addChild(c);
	}

	public boolean isUnary() {
		if (getChildCount() == 1) {
			return true;
		}

		return false;
	}

	public int getChildCount() {
		// Decides from the head alone, without walking the list, and needs at least one child.
		return (childHead.next == null) ? 1 : 2;
	}

	public IROperators getOperator() {
		return operator;
	}

	public void setOperator(IROperators operator) {
		this.operator = operator;
	}

	protected STNode cloneStart(STNode cloneRoot) {
		STOpExp dest = new STOpExp(this);
		dest.operator = operator;

		nodeCloneStart(cloneRoot, dest);

		return dest;
	}

	protected void cloneFinish(STNode cloneRoot) {
		nodeCloneFinish(cloneRoot);
	}

	@SuppressWarnings("unchecked")
	public Object accept(STVisitor visitor, Object data) {
		return visitor.visit(this, data);
	}

	public String toString() {
		// Shows ??? when no operator has been set.
		return super.toString() + " ("
				+ (operator != null ? operator.nstString() : "???") + ")";
	}
}
