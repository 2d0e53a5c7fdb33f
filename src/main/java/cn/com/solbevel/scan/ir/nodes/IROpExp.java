/*
 * Base for operator expressions: it stores an operator and a left operand in IRUnaryOpData and
 * exposes that operand as the only child, at index 0. By default it reports itself as not unary
 * and has no right operand.
 */
package cn.com.solbevel.scan.ir.nodes;

import cn.com.solbevel.parse.ir.IROperators;
import cn.com.solbevel.parse.ir.SourceInfoProducer;
import cn.com.solbevel.scan.ir.IRVisitor;
import cn.com.solbevel.scan.ir.nodes.data.IRUnaryOpData;

public abstract  class IROpExp extends IRExpression{
    public IROpExp(){}
    protected IROpExp(SourceInfoProducer sip, IROperators op) {
        super(sip);
        getNodeData().setOp(op);
    }

    @Override
    public abstract IRUnaryOpData getNodeData();

    public IROperators getOperator() {
        return getNodeData().getOp();
    }

    public boolean isUnary() {
        return false;
    }

    public IRExpression getLhs() {
        return getNodeData().getLhs();
    }

    public IRExpression getRhs() {
        return null;
    }

    /**
     * expr must be non-null; it is re-parented to this node, and the enclosing function
     * declaration, if any, is marked changed.
     */
    public void setLhs(final IRExpression expr) {
        getNodeData().setLhs(expr);
        expr.setParent(this);
        this.dirty();
    }


    @Override
    public int indexOf(final IRNode child) {
        if (child == getLhs()) {
            return 0;
        }
        return -1;
    }

    @Override
    public void replaceChild(final IRNode child, final IRNode newOne) {
        // The replacement is attached through setLhs before the old operand's parent is cleared;
        // any node other than the current operand is rejected.
        if (child == getLhs()) {
            setLhs((IRExpression) newOne);
            child.setParent(null);
        } else {
            throw new IllegalArgumentException(child.toString());
        }
    }

    @Override
    public IRExpression getChild(final int i) {
        switch (i) {
            case 0:
                return getLhs();
            default:
                throw new IndexOutOfBoundsException(i + "");
        }
    }

    @Override
    public String toString() {
        // Appends the operator's nstString in parentheses after the base description.
        return super.toString() + " (" + getOperator().nstString() + ")";
    }

    @Override
    public <P, R> R accept(final IRVisitor<P, R> visitor, final P data) {
        return visitor.visit(this, data);
    }

}
