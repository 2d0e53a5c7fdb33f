/*
 * Models a return statement that carries a value, keeping the returned expression in an
 * IRValueReturnData held in the inherited nodeData field. That expression is the node's only
 * child. Child lookup, index lookup and replacement all go through getExpression and
 * setExpression, and setExpression also sets the expression's parent and marks the node dirty.
 */
package cn.com.solbevel.scan.ir.nodes;

import cn.com.solbevel.parse.ir.SourceInfoProducer;
import cn.com.solbevel.scan.ir.IRVisitor;
import cn.com.solbevel.scan.ir.nodes.data.IRValueReturnData;

/**
 * Represents a return statement that is a valued return
 *
 */
public class IRValueReturn extends IRReturnStmt {

    public IRValueReturn() {
    }

    public IRValueReturn(SourceInfoProducer sip) {
        super(sip);
    }

    @Override
    protected void initNodeData() {
        nodeData = new IRValueReturnData();
    }

    public void setNodeData(IRValueReturnData nodeData)
    {
     this.nodeData = nodeData;
    }

    @Override
    public IRValueReturnData getNodeData() {
        // The cast relies on nodeData holding an IRValueReturnData, which is what initNodeData and
        // setNodeData here store.
        return (IRValueReturnData) nodeData;
    }


    @Override
    public IRValueReturn clone() {
        IRValueReturn retVal = new IRValueReturn(this);
        retVal.setExpression(getExpression().clone());
        cloneAnnotations(retVal);
        return retVal;
    }

    @Override
    public boolean valueReturn() {
        // Only the assertion checks that an expression is attached; with assertions disabled this
        // always returns true.
        assert (getExpression() != null);
        return true;
    }

    public void setExpression(IRExpression expr) {
        getNodeData().setExpr(expr);
        expr.setParent(this);
        dirty();
    }

    public IRExpression getExpression() {
        return getNodeData().getExpr();
    }

    @Override
    public int getChildCount() {
        return 1;
    }

    @Override
    public IRNode getChild(int i) {
        if (i == 0)
            return getExpression();

        // Index 0 is the only valid child index.
        throw new IndexOutOfBoundsException(i + "");
    }

    @Override
    public int indexOf(IRNode child) {
        if (child == getExpression())
            return 0;
        return -1;
    }

    @Override
    public void replaceChild(IRNode child, IRNode newOne) {
        if (child != getExpression())
            throw new IllegalArgumentException(child.toString());
        // The replacement is attached first, which makes this node its parent; the displaced child
        // is then unlinked by clearing its parent.
        setExpression((IRExpression) newOne);
        child.setParent(null);
    }

    @Override
    public <P, R> R accept(IRVisitor<P, R> visitor, P data) {
        return visitor.visit(this, data);
    }

}
