package cn.com.solbevel.scan.ir.nodes;

import cn.com.solbevel.parse.ir.SourceInfoProducer;
import cn.com.solbevel.scan.analyzer.constants.ConstantValue;
import cn.com.solbevel.scan.analyzer.constants.IntegerConstant;
import cn.com.solbevel.scan.ir.IRVisitor;
import cn.com.solbevel.scan.ir.nodes.data.IRArrayAccessData;
import cn.com.solbevel.scan.ir.nodes.data.IRIndexedAccessData;
import cn.com.solbevel.scan.meta.Symbol;
import cn.com.solbevel.scan.model.AccessPath;

import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.Nullable;

/**
 * x[n]
 */
public class IRIndexedAccess extends IRArrayAccess {

    //** Node data */
    private IRIndexedAccessData nodeData;

    /**
     * No-argument constructor.
     */
    public IRIndexedAccess() {
    }

    public void setNodeData(IRIndexedAccessData nodeData) {
        this.nodeData = nodeData;
    }

    /**
     * Creates a new node with the given base and index.
     *
     * @param sip    the SourceInfoProducer to set.
     * @param base   the base to set.
     * @param offset the (only) index to set.
     */
    public IRIndexedAccess(SourceInfoProducer sip, IRLocation base, IRExpression offset) {
        super(sip, base, offset);
    }

    /**
     * Initializes the <tt>nodeData</tt> field.
     */
    protected void initNodeData() {
        nodeData = new IRIndexedAccessData();
    }

    /**
     * Returns the node data.
     *
     * @return the node data
     * @see IRIndexedAccess#nodeData
     */
    public IRArrayAccessData getNodeData() {
        return nodeData;
    }

    /**
     * Returns a copy of this node.
     */
    public IRIndexedAccess clone() {
        // The copy takes this node as its source-info producer and gets its own clones of the base
        // and index, so editing the copy's children never changes this node.
        IRIndexedAccess retVal = new IRIndexedAccess(this, getBase().clone(), getIndex().clone());

        cloneAnnotations(retVal);
        // The tool-generated flag lives in node data, not in annotations, so it has to be copied
        // separately from cloneAnnotations.
        retVal.setToolGenerated(isToolGenerated());
        return retVal;
    }

    /**
     * Visitor pattern accept method for the visitor
     *
     * @param v      the visitor
     * @param params the parameters, may be null if none
     * @return R
     */
    public <P, R> R accept(IRVisitor<P, R> v, P params) {
        return v.visit(this, params);
    }

    protected String getDetailString() {
        // The index is left out, so a[i] and a[2] both give the base's detail string followed by
        // "[]".
        return getBase().getDetailString() + "[]";
    }

    @Override
    @Nullable
    protected Pair<Symbol, AccessPath> getLocationComponents() {
        Pair<Symbol, AccessPath> base = getBase().getLocationComponents();
        // An access has a location only if its base has one.
        if (base == null) {
            return null;
        }
        // A normal IRDerefExp collapses with this node to represent the array with
        // base symbol being the array name and no field.
        if (!getLanguage().isJava() && getBase() instanceof IRDereference && getIndex() instanceof IRLiteralExp && IntegerConstant.ZERO.equals(getIndex().getConstantValue())) {
            return base;
        }
        AccessPath ap = base.getRight();
        IRExpression idx = getIndex();
        // Only a literal index gives a concrete constant. For a[2] the array-index step carries 2.
        // For a[i] it carries null.
        ConstantValue cval = idx instanceof IRLiteralExp ? idx.getConstantValue() : null;
        ap = ap.compose(AccessPath.getArrayIndex(cval));
        return Pair.of(base.getLeft(), ap);
    }

    /**
     * Sets the "toolGenerated" flag for this {@code IRIndexedAccess} to {@code true}, indicating
     * that the scanner created this node rather than it appearing in the source code.
     */
    public void setToolGenerated() {
        this.setToolGenerated(true);
    }

    /**
     * Sets the "toolGenerated" flag for this {@code IRIndexedAccess} to {@code val}.
     *
     * @param val whether the node is tool-generated
     */
    public void setToolGenerated(boolean val) {
        // Mark the node dirty after every change to the flag, including a change to false.
        nodeData.setToolGenerated(val);
        dirty();
    }

    /**
     * Whether the scan tooling has created the node rather than it being in the source code.
     *
     * @return whether the node is tool-generated
     */
    public boolean isToolGenerated() {
        return nodeData.isToolGenerated();
    }
}
