/*
 * Allocation expression whose first child is the allocated STType and whose remaining children are
 * STIndex dimensions. addChild accepts only those two kinds, and getType and getDimensions read
 * the child list in that order. Cloning goes through the copy constructor and the shared
 * node-cloning helpers.
 */
package cn.com.solbevel.parse.translator.nodes;

import cn.com.solbevel.parse.ir.STVisitor;
import cn.com.solbevel.parse.ir.SourceInfoProducer;

public class STAllocation extends STExpression {

  public STAllocation(int id) {
    this();
  }

  public STAllocation() {
  }

  public STAllocation(SourceInfoProducer sip) {
    super(sip);
  }

  protected STAllocation(STAllocation from) {
    super(from);
  }

  public STType getType() {
    return (STType) childHead;
  }
  public STIndex[] getDimensions() 
  {
    // One slot per child after the head, e.g. a type plus three indices gives an array of three;
    // the type must have been added first, or the casts here and in getType fail.
    STIndex[] indices = new STIndex[getChildCount() - 1];
    int i = 0;
    for (STNode n = childHead.next; n != null; n = n.next) {
      indices[i++] = (STIndex) n;
    }
    return indices;
  }

  public void addChild(STNode child) {
    if (child instanceof STType ) {
      addChild((STType) child);
    } else if (child instanceof STIndex ) {
      addChild((STIndex) child);
    } else {
      // Any other node kind is rejected with the class name in the message.
      throw new RuntimeException(
        "Invalid child node" + child.getClass().getName());
    }
  }

  public void addChild(STType child) {
    super.addChild(child);
  }
  public void addChild(STIndex child) {
    super.addChild(child);
  }

  protected STNode cloneStart(STNode cloneRoot) {
    STAllocation dest = new STAllocation(this);
    nodeCloneStart(cloneRoot, dest);
    return dest;
  }

  protected void cloneFinish(STNode cloneRoot) {
    nodeCloneFinish(cloneRoot);
  }

  public Object accept(STVisitor visitor, Object data) {
    return visitor.visit(this, data);
  }

}
