/*
 * Assignment statement whose left side is a location and whose right side is an expression, stored
 * with three increment/decrement flags in an IRAssignmentData record. Setting either side
 * reparents it and marks the node dirty. It also stretches this statement's source range to start
 * at the left side's start or end at the right side's end. Child index 0 is the right side and
 * index 1 the left side, so index-order traversals see the value before the target. The four is*
 * predicates combine the flags.
 */
package cn.com.solbevel.scan.ir.nodes;

import cn.com.solbevel.parse.ir.SourceInfo;
import cn.com.solbevel.parse.ir.SourceInfoProducer;
import cn.com.solbevel.scan.ir.IRVisitor;
import cn.com.solbevel.scan.ir.nodes.data.IRAssignmentData;
import cn.com.solbevel.scan.util.collections.ThreadSafe;

/** An assignment statement (lhs = rhs), also used for increments and decrements. */
public class IRAssignmentStmt extends IRStatement {
  
private IRAssignmentData nodeData;	
  
  
public void setNodeData(IRAssignmentData nodeData) {
	this.nodeData = nodeData;
}  
  
  /** Default constructor for subclasses. */
  public IRAssignmentStmt() {
  }

  public IRAssignmentStmt(SourceInfoProducer si, IRLocation lhs, IRExpression rhs) {
    this(si, lhs, rhs, false, false, false);
  }

  /**
   * Both children are attached before the flags are written. nodeData must already exist here,
   * because addChildren and the flag setters write into it.
   */
  public IRAssignmentStmt(SourceInfoProducer si, IRLocation lhs, IRExpression rhs, boolean isIncrDecr, boolean isPre, boolean isIncr) {
    super(si);
    addChildren(lhs, rhs);
    nodeData.setIncrDecr(isIncrDecr);
    nodeData.setPre(isPre);
    nodeData.setIncr(isIncr);
  }
  

  @Override
  protected void initNodeData() {
	  
	  this.nodeData = new IRAssignmentData();
	  
	}

	@Override
	public IRAssignmentData getNodeData() {
		return nodeData;
	}
	
	@Override
  public IRAssignmentStmt clone() {
    // Passes this node as the source-info producer and deep-copies both sides. The flags are
    // carried over so that increments stay increments.
    IRAssignmentStmt retVal = new IRAssignmentStmt(this, getLhs().clone(), getRhs().clone(),
        nodeData.isIncrDecr(), nodeData.isPre(), nodeData.isIncr());
    cloneAnnotations(retVal);
    return retVal;
  }

  private void addChildren(IRLocation lhs, IRExpression rhs) {
	  getNodeData().setLhs(lhs);
    lhs.setParent(this);
    getNodeData().setRhs(rhs);
    rhs.setParent(this);
    // Set source info
    SourceInfo si = getSourceInfo();
    si = si.withStart(lhs.getLineStart(), lhs.getColumnStart());
    si = si.withEnd(rhs.getLineEnd(), rhs.getColumnEnd());
    setSourceInfo(si);
    dirty();
  }

  public void setLhs(IRLocation loc) {
    getNodeData().setLhs(loc);
    loc.setParent(this);
    SourceInfo si = getSourceInfo();
    si = si.withStart(loc.getLineStart(), loc.getColumnStart());
    setSourceInfo(si);
    dirty();
  }

  @ThreadSafe
  public IRLocation getLhs() {
    return nodeData.getLhs();
  }

  public void setRhs(IRExpression expr) {
    getNodeData().setRhs(expr);
    expr.setParent(this);
    SourceInfo si = getSourceInfo();
    si = si.withEnd(expr.getLineEnd(), expr.getColumnEnd());
    setSourceInfo(si);
    dirty();
  }

  @ThreadSafe
  public IRExpression getRhs() {
    return nodeData.getRhs();
  }

 
  @Override
  public <P,R> R accept(IRVisitor<P,R> visitor, P data) {
    return visitor.visit(this, data);
  }

  public boolean isIncrDecr() {
    return nodeData.isIncrDecr();
  }
  
  public boolean isPreIncr() {
    // Pre-increment needs all three flags true. When isIncrDecr is false, each of these four
    // predicates returns false whatever the other two flags hold.
    if (nodeData.isIncrDecr() && nodeData.isPre() && nodeData.isIncr()) return true;
    else return false;
  }
  
  public boolean isPostIncr() {
    if (nodeData.isIncrDecr() && !nodeData.isPre() && nodeData.isIncr()) return true;
    else return false;
  }
  
  public boolean isPreDecr() {
    if (nodeData.isIncrDecr() && nodeData.isPre() && !nodeData.isIncr()) return true;
    else return false;
  }
  
  public boolean isPostDecr() {
    if (nodeData.isIncrDecr() && !nodeData.isPre() && !nodeData.isIncr()) return true;
    else return false;
  }

  @Override
  public IRNode getChild(int i) {
    switch (i) {
    // The right side comes first and the left side second; indexOf and replaceChild use the same
    // numbering.
    case 0: return getRhs();
    case 1: return getLhs();
    default: throw new IndexOutOfBoundsException(i+"");
    }
  }

  @Override
  public final int getChildCount() {
    return 2;
  }

  @Override
  public int indexOf(IRNode child) {
    if (child == getRhs()) {
      return 0;
    } else if (child == getLhs()) {
      return 1;
    } else {
      return -1;
    }
  }

  @Override
  public void replaceChild(IRNode child, IRNode newOne) {
    if (child == getRhs()) {
      setRhs((IRExpression) newOne);
    } else if (child == getLhs()) {
      setLhs((IRLocation) newOne);
    } else {
      // An unknown child only trips the assertion. With assertions disabled, the method falls
      // through and still detaches the child it was given.
      assert false;
    }
    child.setParent(null);
  }
}
