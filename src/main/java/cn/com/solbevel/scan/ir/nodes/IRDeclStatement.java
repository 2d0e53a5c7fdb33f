/*
 * Wraps exactly one variable declaration as a statement; the declaration lives in an IRDeclData
 * holder, setDecl stores it and makes this node its parent, and the child accessors expose it as
 * index 0.
 */
package cn.com.solbevel.scan.ir.nodes;

import cn.com.solbevel.parse.ir.SourceInfoProducer;
import cn.com.solbevel.scan.ir.IRVisitor;
import cn.com.solbevel.scan.ir.nodes.data.IRDeclData;

/**
 * A declaration statement.
 */
public class IRDeclStatement extends IRStatement {

  private IRDeclData nodeData;

  public void setNodeData(IRDeclData nodeData) {
    this.nodeData = nodeData;
  }

  public IRDeclStatement() {}

  public IRDeclStatement(IRVarDecl decl) {
    super(decl);
    setDecl(decl);
  }

  public IRDeclStatement(SourceInfoProducer sip, IRVarDecl decl) {
    super(sip);
    setDecl(decl);
  }

  @Override
  protected void initNodeData() {
    nodeData = new IRDeclData();
  }

  @Override
  public IRDeclData getNodeData() {
    return nodeData;
  }

  @Override
  public IRDeclStatement clone() {
    // The copy takes its source info from this node and gets its own cloned declaration, so the
    // two trees share no child.
    IRDeclStatement retVal = new IRDeclStatement(this, getDecl().clone());
    cloneAnnotations(retVal);
    return retVal;
  }


  /**
   * Set the declaration.
   */
  public void setDecl(final IRVarDecl decl) {
    // nodeData must already exist here, since this dereferences it, and decl must be non-null for
    // setParent.
    nodeData.setDecl(decl);
    decl.setParent(this);
    dirty();
  }

  /**
   * Get the declaration.
   */
  public IRVarDecl getDecl() {
    return nodeData.getDecl();
  }

  @Override
  public <P, R> R accept(IRVisitor<P, R> visitor, P data) {
    return visitor.visit(this, data);
  }

  @Override
  public IRNode getChild(int i) {
    switch (i) {
      case 0:
        return getDecl();
      default:
        throw new IndexOutOfBoundsException(String.valueOf(i));
    }
  }

  @Override
  public final int getChildCount() {
    return 1;
  }

  @Override
  public int indexOf(IRNode child) {
    if (child == getDecl()) {
      return 0;
    } else {
      return -1;
    }
  }

  @Override
  public void replaceChild(IRNode child, IRNode newOne) {
    if (child == getDecl()) {
      setDecl((IRVarDecl) newOne);
      // The new declaration is attached first, then the replaced one is detached; any other node
      // throws.
      child.setParent(null);
    } else {
      throw new IllegalArgumentException(child.toString());
    }
  }
}
