package cn.com.solbevel.parse.translator.nodes;

import cn.com.solbevel.parse.ir.STVisitor;
import cn.com.solbevel.parse.ir.SourceInfoProducer;

/**
 * Return statement; child node is an expression that is returned.
 */
public class STReturnStmt extends STStatement {

  public STReturnStmt(int id) {
    this();
  }

  public STReturnStmt() {
    super();
  }

  public STReturnStmt(SourceInfoProducer sip) {
    super(sip);
  }

  /**
   * Copy constructor.
   */
  protected STReturnStmt(STReturnStmt from) {
    super(from);
  }

  /**
   * @return expression that is returned
   */
  public STExpression getExpression() {
    // This is the only child, or null when none has been set.
    return (STExpression) childHead;
  }

  /**
   * Sets the expression returned by this return statement. A return statement
   * can have at most one child.
   * 
   * @param expr
   *          expression that is returned
   */
  public void setExpression(STExpression expr) {
    // Removing the old child first keeps at most one expression.
    if (childHead != null) {
      removeChild(childHead);
    }
    super.addChild(expr);
  }

  /**
   * Any child that is not an expression is rejected with a RuntimeException.
   */
  public void addChild(STNode child) {
    if (child instanceof STExpression) addChild((STExpression) child);
    else throw new RuntimeException("Invalid child node" +
        child.getClass().getName());
  }

  public void addChild(STExpression child) {
    setExpression(child);
  }

  protected STNode cloneStart(STNode cloneRoot) {
    STReturnStmt dest = new STReturnStmt(this);
    nodeCloneStart(cloneRoot, dest);
    return dest;
  }

  protected void cloneFinish(STNode cloneRoot) {
    nodeCloneFinish(cloneRoot);
  }

  public Object accept(STVisitor visitor, Object data) {
    return visitor.visit(this, data);
  }

  /**
   * This is true only when the statement is last in a block whose parent is a function
   * declaration. A return inside a nested block gives false.
   */
  public boolean isFinalReturn() {
    STBlock b = getEnclosingBlock();
    STStatement lastFromParent = b.getStatement(b.getNumStatements() - 1);
    if (lastFromParent == this && b.getParent() instanceof STFunDecl) {
      return true;
    }
    return false;
  }
}
