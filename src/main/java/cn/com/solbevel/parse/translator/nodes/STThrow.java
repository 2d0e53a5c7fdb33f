package cn.com.solbevel.parse.translator.nodes;

import cn.com.solbevel.parse.ir.STVisitor;
import cn.com.solbevel.parse.ir.SourceInfoProducer;

/**
 * Throw statement; child node is the expression that is thrown.
 */
public class STThrow extends STReturnStmt {

  public STThrow(int id) {
    this();
  }

  public STThrow() {
    super();
  }

  public STThrow(SourceInfoProducer sip) {
    super(sip);
  }

  /**
   * Copy constructor.
   */
  protected STThrow(STThrow from) {
    super(from);
  }

  /**
   * This is overridden so overload resolution sees an STThrow. The inherited version always passes
   * it as an STReturnStmt.
   */
  public Object accept(STVisitor visitor, Object data) {
    return visitor.visit(this, data);
  }
}
