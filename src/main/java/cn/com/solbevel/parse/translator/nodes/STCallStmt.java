/*
 * Statement wrapping one function call as its first child, which getCall reads. addChild rejects
 * every other node kind with a RuntimeException naming the class. STBlock creates these when a
 * bare STFunCall is added to a block.
 */
package cn.com.solbevel.parse.translator.nodes;

import cn.com.solbevel.parse.ir.STVisitor;
import cn.com.solbevel.parse.ir.SourceInfoProducer;

public class STCallStmt extends STStatement {

  public STCallStmt(int id) {
    this();
  }

  public STCallStmt() {
  }

  public STCallStmt(SourceInfoProducer sip) {
    super(sip);
  }

  protected STCallStmt(STCallStmt from) {
    super(from);
  }

  public STFunCall getCall() {
    return (STFunCall) childHead;
  }

  public void addChild(STNode child) {
    // Checked at run time because callers holding only an STNode reach this overload; a caller
    // whose static type is STFunCall goes straight to the typed overload below.
    if ( child instanceof STFunCall) {
      addChild((STFunCall) child);
    } else {
      throw new RuntimeException(
        "Invalid child node" + child.getClass().getName());
    }
  }

  public void addChild(STFunCall child) {
    super.addChild(child);
  }

  protected STNode cloneStart(STNode cloneRoot) {
    STCallStmt dest = new STCallStmt(this);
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
