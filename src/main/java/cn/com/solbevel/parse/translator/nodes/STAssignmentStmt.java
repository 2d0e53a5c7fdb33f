/*
 * Assignment statement laid out as two linked children: the right-hand side is childHead and the
 * left-hand side is childTail, with the head's next pointing at the tail. addChild fills the tail
 * first and the head second, and the setters each replace one end. getChildCount always reports
 * two, and an IncrDecr annotation, when present, marks the assignment.
 */
package cn.com.solbevel.parse.translator.nodes;

import cn.com.solbevel.parse.ir.STVisitor;
import cn.com.solbevel.parse.ir.SourceInfoProducer;
import cn.com.solbevel.parse.ir.util.AnnotationKey;

public class STAssignmentStmt extends STStatement {

  public STAssignmentStmt(int id) {
    this();
  }

  public STAssignmentStmt() {
  }

  public STAssignmentStmt(SourceInfoProducer sip) {
    super(sip);
  }

  protected STAssignmentStmt(STAssignmentStmt from) {
    super(from);
  }

  public STExpression getLhs() {
    return (STExpression) childTail;
  }

  public STExpression getRhs() {
    return (STExpression) childHead;
  }

  public void setLhs(STLocation lhs) {
    lhs.setParent(this);
    // Clearing next keeps the lhs as the end of the child chain.
    lhs.next = null;
    childTail = lhs;
  }

  public void setRhs(STExpression rhs) {
    rhs.setParent(this);
    // Linking to the current tail means a walk from childHead visits rhs then lhs.
    rhs.next = childTail;
    childHead = rhs;
  }

  public void addChild(STNode child) {
    try {
      // The first child added becomes the lhs (tail), the next one the rhs (head).
      if (childTail == null) {
        childTail = child;
        child.setParent(this);
        child.next = null;
      } else {
        childHead = child;
        child.setParent(this);
        child.next = childTail;
      }
    } catch (ClassCastException cce) {
      throw new RuntimeException("Invalid child node" + child);
    }
  }
  public int getChildCount()
  {
    // Fixed at two regardless of how many children have actually been set.
    return 2;
  }

  protected STNode cloneStart(STNode cloneRoot) {
    STAssignmentStmt dest = new STAssignmentStmt(this);
    nodeCloneStart(cloneRoot, dest);
    return dest;
  }

  protected void cloneFinish(STNode cloneRoot) {
    nodeCloneFinish(cloneRoot);
  }

  public Object accept(STVisitor visitor, Object data) {
    return visitor.visit(this, data);
  }

  public boolean isIncrDecr() {
    // Decided only by whether the IncrDecr annotation is attached to this node.
    if (getAnnotation(INCR_DECR) != null)
      return true;
    return false;
  }

  public String toString() {
    String ret = super.toString();
    // Reads both sides, so it needs both children set before it is called.
    ret += " [" + getLhs().toString() + " = " + getRhs().toString() + "]";
    return ret;
  }

  private static AnnotationKey INCR_DECR = new AnnotationKey<>("IncrDecr");

}
