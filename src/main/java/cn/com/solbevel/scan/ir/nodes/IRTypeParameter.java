/*
 * An IR node for a generic declaration's type parameter: a name plus an optional upper-bound
 * IRType, which is its only child. getUpperBound converts the bound to a TypeMeta, and
 * IRType.resolveType uses it to erase references to the parameter.
 */
package cn.com.solbevel.scan.ir.nodes;

import cn.com.solbevel.messaging.MessageManager;
import cn.com.solbevel.parse.ir.SourceInfoProducer;
import cn.com.solbevel.scan.ir.IRVisitor;
import cn.com.solbevel.scan.ir.nodes.data.IRTypeParameterData;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IRTypeParameter extends IRNode {

    private IRTypeParameterData nodeData;

    public IRTypeParameter(){
        super();
    }

    public void setNodeData(IRTypeParameterData nodeData) {
        this.nodeData = nodeData;
    }

    /**
     * The bound is reparented here so that resolving it walks up through this parameter to the
     * declaration.
     */
    public IRTypeParameter(SourceInfoProducer si, @NotNull String name, @Nullable IRType upperBound) {
        super(si);
        nodeData.setName(name);
        if (upperBound != null) {
            nodeData.setUpperBound(upperBound);
            upperBound.setParent(this);
        }
    }

    @Override
    protected void initNodeData() {
        nodeData = new IRTypeParameterData();
    }

    @Override
    public IRTypeParameterData getNodeData() {
        return nodeData;
    }

    @NotNull public String getName() {
        return nodeData.getName();
    }

    @Nullable public IRType getUpperBoundNode() {
        return nodeData.getUpperBound();
    }

    /**
     * Resolves the bound without generics. A missing bound, or a bound that does not resolve to a
     * defined type, yields the language's root class; the latter first logs an internal warning
     * with the source position.
     */
    public TypeMeta getUpperBound() {
        if (nodeData.getUpperBound() == null) {
            return getLanguage().getRootClass();
        }
        Type type = nodeData.getUpperBound().getType(false);
        if (type instanceof Type.Defined) {
            return ((Type.Defined)type).getDef();
        }
        MessageManager.warnInternal(20703, getSourceInfo().toString());
        return getLanguage().getRootClass();
    }

    /**
     * Deep-clones the bound and takes the source info from this node.
     */
    @Override
    public IRTypeParameter clone() {
        return new IRTypeParameter(this, getName(), getUpperBoundNode() != null ? getUpperBoundNode().clone() : null);
    }

    @Override
    public String toString() {
        return getName();
    }

    /**
     * At most one child, at index 0, and only when a bound exists.
     */
    @Override
    public int getChildCount() {
        return getUpperBoundNode() != null ? 1 : 0;
    }

    @Override
    public IRNode getChild(int i) {
        if (i == 0 && getUpperBoundNode() != null) {
            return getUpperBoundNode();
        }
        throw new IndexOutOfBoundsException(String.valueOf(i));
    }

    @Override
    public int indexOf(IRNode child) {
        if (getUpperBoundNode() != null && child == getUpperBoundNode()) {
            return 0;
        }
        return -1;
    }

    /**
     * Only the current bound can be replaced, and the new child must be an IRType; any other node
     * is ignored.
     */
    @Override
    public void replaceChild(IRNode child, IRNode newChild) {
        if (getUpperBoundNode() != null && child == getUpperBoundNode()) {
            nodeData.setUpperBound((IRType) newChild);
            child.setParent(null);
            newChild.setParent(this);
        }
    }

    @Override
    public <P, R> R accept(IRVisitor<P, R> visitor, P data) {
        return visitor.visit(this, data);
    }
}
