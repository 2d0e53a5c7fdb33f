package cn.com.solbevel.parse.translator.nodes;

import cn.com.solbevel.parse.ir.STVisitor;
import cn.com.solbevel.parse.ir.SourceInfoProducer;

/**
 * Unknown/generic class place holder for things that require resolution.
 */
public class STUnresolvedType extends STNode {
  private STExpression expression = null;

  public STUnresolvedType(int i) {
    this();
  }

  public STUnresolvedType() {
    super();
  }

  public STUnresolvedType(STExpression resolutionDependency) {
    super((SourceInfoProducer) null);
    // The expression is held in a field, not in the child list.
    this.expression = resolutionDependency;
  }

  /**
   * Copy constructor.
   */
  protected STUnresolvedType(STUnresolvedType from) {
    // The copy constructor does not carry the expression. cloneStart sets it, so the copy shares
    // the same instance.
    super(from);
  }

  /**
   * Set the STExpression that must be resolved belonging to an unresolved type.
   */
  public void setResolutionDependency(STExpression expression) {
    this.expression = expression;
  }

  /**
   * Get the STExpression that must be resolved belonging to an unresolved type.
   */
  public STExpression getResolutionDependency() {
    return expression;
  }

  public void addChild(STNode child) {
    if (child instanceof STExpression) {
      // An expression child replaces the stored dependency instead of being appended, so only the
      // last one is kept.
      setResolutionDependency((STExpression) child);
    } else
      throw new RuntimeException("Invalid child node" + child.getClass().getName());
  }

  protected STNode cloneStart(STNode cloneRoot) {
    STUnresolvedType dest = new STUnresolvedType(this);
    dest.expression = expression;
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
