/*
 * Statement node that does nothing and has no children, holding only its IRNoOpData and source
 * info.
 */
package cn.com.solbevel.scan.ir.nodes;

import cn.com.solbevel.parse.ir.SourceInfoProducer;
import cn.com.solbevel.scan.ir.IRVisitor;
import cn.com.solbevel.scan.ir.nodes.data.IRNoOpData;

public class IRNoOpStmt extends IRStatement {

	private IRNoOpData nodeData;

	public IRNoOpStmt() {
	}

	public void setNodeData(IRNoOpData nodeData) {
		this.nodeData = nodeData;
	}

	public IRNoOpStmt(SourceInfoProducer sip) {
		super(sip);
	}

	@Override
	protected void initNodeData() {
		this.nodeData = new IRNoOpData();
	}

	@Override
	public IRNoOpData getNodeData() {
		return nodeData;
	}

	@Override
	public IRNoOpStmt clone() {
		// Only source info and annotations are copied, since there are no children to clone.
		IRNoOpStmt retVal = new IRNoOpStmt(this);
		cloneAnnotations(retVal);
		return retVal;
	}

	@Override
	public IRNode getChild(int i) {
		// Every index is out of range because the child count is zero.
		throw new IndexOutOfBoundsException(String.valueOf(i));
	}

	@Override
	public final int getChildCount() {
		return 0;
	}

	@Override
	public int indexOf(IRNode child) {
		// No node is ever a child here, so the lookup fails for any argument.
		return -1;
	}

	@Override
	public void replaceChild(IRNode child, IRNode newOne) {
		// There is no child to replace.
		throw new UnsupportedOperationException();
	}

	@Override
	public <P, R> R accept(IRVisitor<P, R> visitor, P data) {
		return visitor.visit(this, data);
	}
}
