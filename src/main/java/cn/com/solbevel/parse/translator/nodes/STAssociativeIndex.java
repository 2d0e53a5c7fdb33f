/*
 * An STIndex subtype that adds only constructors and its own visitor dispatch, letting a visitor
 * handle it apart from a plain STIndex. The int-id constructor ignores its argument.
 */
package cn.com.solbevel.parse.translator.nodes;

import cn.com.solbevel.parse.ir.STVisitor;
import cn.com.solbevel.parse.ir.SourceInfoProducer;

public class STAssociativeIndex extends STIndex
{

  public STAssociativeIndex(int id)
  {
      this();
  }

  public STAssociativeIndex()
  {
  }

  public STAssociativeIndex(SourceInfoProducer sip)
  {
      super(sip);
  }

  protected STAssociativeIndex(STAssociativeIndex from)
  {
      super(from);
  }

  public Object accept(STVisitor visitor, Object data)
  {
      return visitor.visit(this, data);
  }
}
