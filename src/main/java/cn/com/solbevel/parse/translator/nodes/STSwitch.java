package cn.com.solbevel.parse.translator.nodes;

import cn.com.solbevel.parse.ir.STVisitor;
import cn.com.solbevel.parse.ir.SourceInfoProducer;

/**
 * Switch statement: A switch statement has its parentheses, the switched-on
 * expression, followed by a brace-enclosed list of distinct cases.
 */
public class STSwitch extends STStatement {

  public STSwitch(int id) {
    this();
  }

  public STSwitch() {
    super();
  }

  public STSwitch(SourceInfoProducer sip) {
    super(sip);
  }

  /**
   * Copy constructor.
   */
  private STSwitch(STSwitch from) {
    super(from);
  }

  /**
   * @return the expression on which to switch
   */
  public STExpression getExpression() {
    return (STExpression) childHead;
  }

  /**
   * Sets the switch expression.
   * 
   * @param expr
   *          switched-on expression.
   */
  public void setExpression(STExpression expr) {
    // The expression is kept as the first child. If cases were added before it, inserting at index
    // 0 places it ahead of them.
    if (childHead == null) super.addChild(expr);
    else
      super.insertChild(expr, 0); // the switched-on expression is the first child
  }

  public void addChild(STNode child) {
    // Cases are appended in order after the expression. Anything that is neither a case nor an
    // expression is rejected.
    if (child instanceof STCase) super.addChild(child);
    else if (child instanceof STExpression) addChild((STExpression) child);
    else
      throw new RuntimeException("Invalid child node" +
          child.getClass().getName() + " at: " + child.getSourceInfo());
  }

  public void addChild(STExpression child) {
    setExpression(child);
  }

  protected void doAssemble() {
  }

  public int getChildCount() {
    return super.getChildCount();
  }

  @Override
  protected STNode cloneStart(STNode cloneRoot) {
    STSwitch dest = new STSwitch(this);
    nodeCloneStart(cloneRoot, dest);
    return dest;
  }

  @Override
  protected void cloneFinish(STNode cloneRoot) {
    nodeCloneFinish(cloneRoot);
  }

  @Override
  public Object accept(STVisitor visitor, Object data) {
    return visitor.visit(this, data);
  }
}
