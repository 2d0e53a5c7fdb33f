/*
 * Extends the if statement with an else block, keeping all three parts in IRIfThenElseData within
 * the data field inherited from IRIfThen. The else block becomes child 2, after the predicate and
 * the then-block. indexOf, getChild and replaceChild test for it first and otherwise defer to the
 * parent class.
 */
package cn.com.solbevel.scan.ir.nodes;

import cn.com.solbevel.parse.ir.SourceInfoProducer;
import cn.com.solbevel.scan.ir.IRVisitor;
import cn.com.solbevel.scan.ir.nodes.data.IRIfThenElseData;

public class IRIfThenElse extends IRIfThen {

    public IRIfThenElse() {
    }

    public IRIfThenElse(SourceInfoProducer sip) {
        super(sip);
    }

    @Override
    protected void initNodeData() {
        this.nodeData = new IRIfThenElseData();
    }
    
    public void setNodeData(IRIfThenElseData nodeData) {
		this.nodeData = nodeData;
	}

    @Override
    public IRIfThenElseData getNodeData() {
        return (IRIfThenElseData) this.nodeData;
    }

    @Override
    public IRIfThenElse clone() {
        IRIfThenElse retVal = new IRIfThenElse(this);
        retVal.setPredicate(getPredicate().clone());
        retVal.setIfBody(getIfBody().clone());
        // The else body is deep-cloned like the other two parts, so the copy owns all three
        // subtrees.
        retVal.setElseBody(getElseBody().clone());
        
        cloneAnnotations(retVal);
        retVal.setNative(this.isNative());
        return retVal;
    }

    public void setElseBody(IRBlock elseBody) {
        this.getNodeData().setElseBody(elseBody);
        elseBody.setParent(this);
        dirty();
    }

    @Override
    public IRBlock getElseBody() {
        return this.getNodeData().getElseBody();
    }

    @Override
    public int getChildCount() {
        return 3;
    }

    @Override
    public int indexOf(IRNode child) {
        // The else body is tested first; a child that matches no part gets the parent's -1.
        if (this.getElseBody() == child) return 2;
        else                             return super.indexOf(child);
    }

    @Override
    public void replaceChild(IRNode child, IRNode newOne) {
        if (child == this.getElseBody()) this.setElseBody((IRBlock) newOne);
        else                           super.replaceChild(child, newOne);
        child.setParent(null);
    }

    @Override
    public IRNode getChild(int i) {
        // Position 2 is the else body; positions 0 and 1 and any out-of-range position are handled
        // by the parent class.
        if (i == 2) return getElseBody();
        else        return super.getChild(i);
    }

    @Override
    public <P, R> R accept(IRVisitor<P, R> visitor, P data) {
        return visitor.visit(this, data);
    }

    public boolean isInAutoToStringCallIfElse() {
        String label = getLabel();
        // Matches only this exact label; null or any other label gives false.
        if ("__toString____L__~tool~generated~".equals(label)) return true;
        else return false;
    }
}
