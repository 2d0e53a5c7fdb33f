/*
 * Statement node that does nothing. It accepts no children, copies itself through its copy
 * constructor during cloning, and dispatches to the visitor's matching visit overload.
 */
package cn.com.solbevel.parse.translator.nodes;

import cn.com.solbevel.parse.ir.STCreationException;
import cn.com.solbevel.parse.ir.STVisitor;
import cn.com.solbevel.parse.ir.SourceInfoProducer;

public class STNoOpStmt extends STStatement
{
  /**
   * The int argument is ignored.
   */
  public STNoOpStmt(int i)
  {
    this();
  }

  public STNoOpStmt()
  {
  }

  public STNoOpStmt(SourceInfoProducer sip)
  {
    super(sip);
  }

  public STNoOpStmt(STNoOpStmt from)
  {
    super(from);
  }

  public void addChild(STNode child)
  {
    // Every child is rejected with STCreationException, including null.
    throw new STCreationException(this, "Children not allowed in NoOp");
  }

  protected STNode cloneStart(STNode cloneRoot)
  {
    STNoOpStmt copy = new STNoOpStmt(this);
    nodeCloneStart(cloneRoot, copy);
    return copy;
  }

  protected void cloneFinish(STNode cloneRoot)
  {
    nodeCloneFinish(cloneRoot);
  }

  public Object accept(STVisitor visitor, Object data)
  {
    return visitor.visit(this, data);
  }
}
