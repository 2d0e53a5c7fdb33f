package cn.com.solbevel.scan.ir.nodes;

import cn.com.solbevel.parse.ir.SourceInfoProducer;
import cn.com.solbevel.scan.ir.IRVisitor;
import cn.com.solbevel.scan.ir.nodes.data.IRThrowData;
import cn.com.solbevel.scan.metadata.Type;

/**
 * A throw statement in the IR.
 */
public class IRThrowStmt extends IRValueReturn {

  @Override
  public IRThrowStmt clone() {
    // The node passes itself as the source information. The thrown expression is cloned so the
    // copy does not share it; it must not be null.
    IRThrowStmt retVal = new IRThrowStmt(this);
    retVal.setExpression(getExpression().clone());
    cloneAnnotations(retVal);
    return retVal;
  }

  @Override
  public boolean isThrowStatement() {
    return true;
  }

  /**
   * Constructor.
   */
  public IRThrowStmt(SourceInfoProducer sip) {
    super(sip);
  }

  /**
   * Default constructor.
   */
  public IRThrowStmt() {
    super();
  }

  /**
   * @return The expression being thrown.
   */
  public IRExpression getThrown() {
    return getExpression();
  }

  /**
   * Return the type of what may be thrown, as written on the thrown expression.
   *
   * @return The type of what may be thrown.
   */
  public Type getTypeOfThrow() {
    // This is the written type of the expression, not a runtime type.
    return getThrown().getTypeAsWritten();
  }

  @Override
  public <P, R> R accept(IRVisitor<P, R> visitor, P data) {
    return visitor.visit(this, data);
  }

  @Override
  protected void initNodeData() {
    nodeData = new IRThrowData();
  }

  @Override
  public IRThrowData getNodeData() {
    // The cast holds as long as initNodeData and setNodeData store only IRThrowData here.
    return (IRThrowData) nodeData;
  }

  public void setNodeData(IRThrowData nodeData) {
    this.nodeData = nodeData;
  }
}
