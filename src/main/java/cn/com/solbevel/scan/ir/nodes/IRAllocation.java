/*
 * Models an allocation expression whose single child is the allocated IRType, held in an
 * IRAllocationData record. The type is always set through setNSTType, which reparents it, drops
 * the cached dimension list and marks the node dirty. getDimensions then rebuilds that cache
 * lazily from the type's array sizes. The written type is the pointer to the allocated type,
 * unless a cast overrides it. Only child index 0 exists.
 */
package cn.com.solbevel.scan.ir.nodes;

import cn.com.solbevel.parse.ir.SourceInfoProducer;
import cn.com.solbevel.scan.ir.IRVisitor;
import cn.com.solbevel.scan.ir.nodes.data.IRAllocationData;
import cn.com.solbevel.scan.metadata.Type;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Represents a heap allocation.
 * 
 */
public class IRAllocation extends IRExpression {
  /*
   * NST fields.
   */

private IRAllocationData nodeData;
  
  /**
   * Cache of the type's array dimension sizes. It is reset to null whenever the type changes, so
   * getDimensions recomputes it.
   */
  private transient List<IRExpression> indices;

  // ////////////////////////////////////////////////////////////////////////////
  // Constructors
  // ////////////////////////////////////////////////////////////////////////////

  /** Default constructor for subclasses. */
  public IRAllocation() {
  }
  
/**
 * Swaps in a data record directly. Unlike setNSTType, this does not reparent the type, reset
 * indices or call dirty.
 */
public void setNodeData(IRAllocationData nodeData) {
	this.nodeData = nodeData;
}  

  public IRAllocation(SourceInfoProducer sip) {
    super(sip);
  }

  public IRAllocation(SourceInfoProducer sip, IRType type) {
    super(sip);
    setNSTType(type);
  }

  // ////////////////////////////////////////////////////////////////////////////
  // IRExpression and IRLocation methods
  // ////////////////////////////////////////////////////////////////////////////

  @Override
  protected void initNodeData() {
	  this.nodeData = new IRAllocationData();
  }	
	
  @Override
  public IRAllocationData getNodeData() {
    return nodeData;
  }
	
  @Override
  public IRAllocation clone() {
    // The clone uses this node as its source-info producer and gets a deep copy of the type, so
    // the two trees share no type node.
    IRAllocation retVal = new IRAllocation(this, getNSTType().clone());
    cloneAnnotations(retVal);
    return retVal;
  }

  @Override
  @NotNull public Type getTypeAsWritten(boolean ignoreCasts) {
    if (!ignoreCasts && hasTypeCast()) {
      return getTypeCast().getType();
    } else {
      // Without a cast, allocating type T reports the pointer type that getPointer builds from T.
      return getNSTType().getType().getPointer();
    }
  }

  // ////////////////////////////////////////////////////////////////////////////
  // IRAllocation methods
  // ////////////////////////////////////////////////////////////////////////////

  private void setNSTType(IRType type) {
    nodeData.setType(type);
    type.setParent(this);
    indices = null;
    dirty();
  }

  /** Returns the allocation type in the code. */
  public IRType getNSTType() {
    return nodeData.getType();
  }

  /** Returns list of dimension size parameters if this allocation is an array,
   * returns emtpy list otherwise. */
  public List<IRExpression> getDimensions() {
    if (indices == null) {
      // getArrayDimSizes may give null for a non-array type. The second check then stores the
      // shared empty list, so later calls skip both lookups.
      indices = getNSTType().getArrayDimSizes();
    }
    if (indices == null) {
      indices = EMPTY_INDICES;
    }
    return indices;
  }

  /**
   * Accept method for the visitor.
   * @param visitor
   *          The visitor
   * @param data
   *          arbitrary data passed into the visitor function
   * @return Return value depends on the visitor/visit method.
   */
  @Override
  public <P,R> R accept(IRVisitor<P,R> visitor, P data) {
    return visitor.visit(this, data);
  }

  // ////////////////////////////////////////////////////////////////////////////
  // Internal methods
  // ////////////////////////////////////////////////////////////////////////////

  @Override
  public IRNode getChild(int i) {
    if (i == 0) {
      return getNSTType();
    } else {
      throw new IndexOutOfBoundsException(i+"");
    }
  }

  @Override
  public int getChildCount() {
    return 1;
  }
  
  @Override
  public int indexOf(IRNode child) {
    if (child == getNSTType()) {
      return 0;
    } else {
      return -1;
    }
  }

  @Override
  public void replaceChild(IRNode child, IRNode newOne) {
    // Only the type child is expected here. The cast fails with ClassCastException for a
    // replacement that is not an IRType.
    assert child == getNSTType();
    setNSTType((IRType) newOne);
  }

  // ////////////////////////////////////////////////////////////////////////////
  // Data members
  // ////////////////////////////////////////////////////////////////////////////

  private static final List<IRExpression> EMPTY_INDICES = Collections.emptyList();
}
