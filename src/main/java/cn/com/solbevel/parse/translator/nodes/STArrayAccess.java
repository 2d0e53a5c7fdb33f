/*
 * Indexing into a location: the first child is the base STLocation and the last is the STIndex.
 * getSTType uses a type already known to the superclass, else takes the base's type and removes
 * one array dimension. getBaseLocation follows the chain of bases down to the outermost location.
 */
package cn.com.solbevel.parse.translator.nodes;

import cn.com.solbevel.parse.ir.STVisitor;
import cn.com.solbevel.parse.ir.SourceInfo;
import cn.com.solbevel.parse.ir.SourceInfoProducer;
import cn.com.solbevel.parse.metadata.FrontEndNameTable;

/** This class represents an array indexing operation on an lvalue. */
public class STArrayAccess extends STLocation {
  public STArrayAccess(int id) {
    this();
  }

  public STArrayAccess() {
  }

  public STArrayAccess(SourceInfoProducer sip) {
    super(sip);
  }


  public STArrayAccess(SourceInfo sourceInfo, STLocation base,
    STIndex idx)
  {
    super(sourceInfo);
    addChild(base);
    addChild(idx);
  }

  protected STArrayAccess(STArrayAccess from) {
    super(from);
  }

  public <P,R> R accept(STVisitor<P, R> visitor, P data) {
    return visitor.visit(this, data);
  }

  protected STNode cloneStart(STNode cloneRoot) {
    STArrayAccess dest = new STArrayAccess(this);
    nodeCloneStart(cloneRoot, dest);
    return dest;
  }

  protected void cloneFinish(STNode cloneRoot) {
    nodeCloneFinish(cloneRoot);
  }

  public STLocation getBase() {
    return (STLocation) childHead;
  }

  public STIndex getIndex() {
    return (STIndex) childTail;
  }

  public STType getSTType(FrontEndNameTable nt) {
    STType res = super.getSTType(nt);
    if (res != null)
      return res;
    res = getBase().getSTType(nt);
    // The base's STType object is returned with its dimension count lowered, e.g. a
    // two-dimensional base gives 1.
    res.setArrayDimensions(res.getArrayDimensions() - 1);

    return res;
  }

  public STLocation getBaseLocation () {
    return getBase().getBaseLocation();
  }

  public void jjtAddChild(Node child, int num) {
    // Parser callback: the child at position 1 must be an index, so a bare expression there is
    // wrapped in an STIndex; the base at position 0 is added unchanged.
    if (num == 1 && !(child instanceof STIndex))
      child = new STIndex((STExpression)child);
    addChild((STNode)child);
  }
}
