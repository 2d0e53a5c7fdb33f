package cn.com.solbevel.scan.ir.nodes;

import cn.com.solbevel.parse.ir.SourceInfoProducer;
import cn.com.solbevel.scan.ir.IRVisitor;
import cn.com.solbevel.scan.ir.nodes.data.IRReturnData;

/**
 * A return statement in a function body.
 * A return statement is a statement of the form::
 * <pre>
 * return expr;
 *  </pre>
 * The statement may or may not return a value.  This is distinguished by
 * the <code>valueReturn</code> method.
 * <p>
 * Whether this is the last statement of the function body can be checked
 * with the <code>isFinalReturn</code> method.
 * </p>
 */
public class IRReturnStmt extends IRStatement {
    /**
     * Protected so that subclasses can reach the data directly.
     */
    protected IRReturnData nodeData;
    public IRReturnStmt(){}

    public void setNodeData(IRReturnData nodeData) {
        this.nodeData = nodeData;
    }

    public IRReturnStmt(SourceInfoProducer sip) {
        super(sip);
    }
    @Override
    protected void initNodeData() {
        this.nodeData = new IRReturnData();
    }
    @Override
    public IRReturnData getNodeData() {
        return this.nodeData;
    }

    @Override
    public IRReturnStmt clone() {
        // Copies only source info and persistent annotations. This node has no children to clone.
        final IRReturnStmt retVal = new IRReturnStmt(this);
        cloneAnnotations(retVal);
        return retVal;
    }

    public IRExpression getExpression() {
        return null;
    }

    /**
     * Distinguishes between a throw and a real return statement.
     * @return always false here
     */
    public boolean isThrowStatement() {
        return false;
    }

    /**
     * Specifies whether this is the last statement of the block that forms
     * the body of the enclosing function declaration.
     *
     * @return The method returns <code>true</code> if this return statement is
     *         the last statement of the enclosing function.
     */
    public boolean isFinalReturn() {
        // The parent must be a block. It is the final return only when this node is the block's
        // last statement and the block is a function body.
        final IRBlock b = getEnclosingBlock();
        assert(b == getParent());
        // This node lies in b, so b holds at least one statement and the index is >= 0.
        final IRStatement lastFromParent = b.getStatement(b.getNumStatements()-1);
        return lastFromParent == this && b.getParent() instanceof IRFunDecl;
    }

    /**
     * Check whether or not this return statement has a return value.
     * Subclasses that return a value override this method.
     *
     * @return Is always <code>false</code> here.
     */
    public boolean valueReturn() {
        return false;
    }

    @Override
    public void replaceChild(final IRNode child, final IRNode newOne) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int indexOf(final IRNode child) {
        return -1;
    }

    @Override
    public int getChildCount() {
        // A plain return has no children, so no index is valid and nothing can be replaced.
        return 0;
    }

    @Override
    public IRNode getChild(final int i) {
        throw new IndexOutOfBoundsException(i+"");
    }

    @Override
    public <P, R> R accept(final IRVisitor<P, R> visitor, final P data) {
        return visitor.visit(this, data);
    }
}
