/*
 * Represents a field access through an object instance. The field details come from the
 * IRFieldAccess superclass, and the instance location is kept in IRNonstaticFieldAccessData. Both
 * constructors store the instance and make this node its parent, so upward walks from the instance
 * reach the access. Child index 1 is the instance, and the superclass handles every other index.
 * Cloning copies the instance subtree along with the field data and the persistent annotations.
 */
package cn.com.solbevel.scan.ir.nodes;

import cn.com.solbevel.parse.ir.SourceInfoProducer;
import cn.com.solbevel.scan.ir.IRVisitor;
import cn.com.solbevel.scan.ir.nodes.data.IRNonstaticFieldAccessData;
import cn.com.solbevel.scan.metadata.FieldMeta;

public final class IRNonstaticFieldAccess extends IRFieldAccess{
    /**
     * Has no initializer: if initNodeData runs from a superclass constructor, an initializer here
     * would run afterwards and overwrite the data it set.
     */
    private IRNonstaticFieldAccessData nodeData;
    public IRNonstaticFieldAccess() {
        super();
    }
    public void setNodeData(IRNonstaticFieldAccessData nodeData) {
        this.nodeData = nodeData;
    }
    protected IRNonstaticFieldAccess(SourceInfoProducer sip, IRLocation instance, IRType type, String name) {
        super(sip, type, name);
        getNodeData().setInstance(instance);
        instance.setParent(this);
    }

    public IRNonstaticFieldAccess(SourceInfoProducer sip, IRLocation instance, FieldMeta resolution) {
        super(sip, resolution);
        getNodeData().setInstance(instance);
        instance.setParent(this);
    }

    @Override
    protected void initNodeData() {
        this.nodeData = new IRNonstaticFieldAccessData();
    }

    @Override
    public IRNonstaticFieldAccessData getNodeData() {
        return this.nodeData;
    }

    @Override
    public IRFieldAccess clone() {
        IRNonstaticFieldAccess retVal;
        final FieldMeta resolution = getFieldResolutionOrNull();
        if (resolution != null) {
            // The instance is cloned rather than shared, because the constructor re-parents it to
            // the new node and would detach it from this one.
            retVal = new IRNonstaticFieldAccess(this, getInstance().clone(), resolution);
        } else {
            retVal = new IRNonstaticFieldAccess(this, getInstance().clone(),
                    getEnclosingType().clone(), getName());
        }
        cloneAnnotations(retVal);
        return retVal;
    }

    @Override
    public IRLocation getInstance() {
        return getNodeData().getInstance();
    }

    @Override
    protected IRLocation getBaseLocation() {
        return getInstance();
    }

    @Override
    public IRNode getChild(final int i) {
        // Index 1 is the instance; every other index, including 0, goes to IRFieldAccess.
        if (i == 1) {
            return getInstance();
        } else {
            return super.getChild(i);
        }
    }

    @Override
    public int getChildCount() {
        return 2;
    }

    @Override
    public int indexOf(final IRNode child) {
        if (child == getInstance()) {
            return 1;
        } else {
            return super.indexOf(child);
        }
    }

    @Override
    public void replaceChild(final IRNode child, final IRNode newOne) {
        if (child == getInstance()) {
            throw new UnsupportedOperationException();
        }
        super.replaceChild(child, newOne);
        child.setParent(null);
    }

    @Override
    public <P, R> R accept(final IRVisitor<P, R> visitor, final P data) {
        return visitor.visit(this, data);
    }

}
