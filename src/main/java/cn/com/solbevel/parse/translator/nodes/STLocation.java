/*
 * Abstract base for expression nodes that denote a location and act as references. Its type comes
 * only from a type cast and is null otherwise. getName and both resolve methods throw unless a
 * subclass overrides them, and getBaseLocation defaults to the node itself.
 */
package cn.com.solbevel.parse.translator.nodes;

import cn.com.solbevel.parse.ir.SourceInfoProducer;
import cn.com.solbevel.parse.metadata.FrontEndNameTable;

/**
 * A node that represents a Location.
 */
public abstract class STLocation extends STExpression implements STReferenceNode
{
  private static final STIndex[] EMPTY_INDICES = new STIndex[0];

  private transient STIndex[] indices = null;

  /**
   * The int argument is ignored.
   */
  public STLocation(int i)
  {
    this();
  }

  public STLocation()
  {
  }

  public STLocation(SourceInfoProducer sip)
  {
    super(sip);
  }

  protected STLocation(STLocation from)
  {
    super(from);
  }

  public STType getSTType(FrontEndNameTable nt)
  {
    STType cast = getTypeCast();

    // The name table is not consulted, and without a cast the result is null.
    if (cast != null)
      return cast;

    return null;
  }

  public void resolve(STFieldAccess fa)
  {
    throw new UnsupportedOperationException();
  }

  public void resolve(STVarAccess va)
  {
    throw new UnsupportedOperationException();
  }

  public String getName()
  {
    throw new UnsupportedOperationException();
  }

  public STLocation getBaseLocation()
  {
    return this;
  }

  public void addChild(STNode child)
  {
    // STVarAccess nodes refuse children; every other location passes the child on to the
    // superclass.
    if (this instanceof STVarAccess)
      throw new UnsupportedOperationException("Cannot add a child to: " + getClass());
    else
      super.addChild(child);
  }
}
