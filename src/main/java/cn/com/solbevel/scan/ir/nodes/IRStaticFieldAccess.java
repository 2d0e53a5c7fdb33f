package cn.com.solbevel.scan.ir.nodes;

import cn.com.solbevel.parse.ir.SourceInfoProducer;
import cn.com.solbevel.scan.analyzer.constants.ConstantValue;
import cn.com.solbevel.scan.analyzer.constants.NullConstant;
import cn.com.solbevel.scan.ir.IRVisitor;
import cn.com.solbevel.scan.ir.nodes.data.IRStaticFieldAccessData;
import cn.com.solbevel.scan.metadata.FieldMeta;

import org.jetbrains.annotations.NotNull;

/**
 * IR Node representing a reference to a static field.
 */
public final class IRStaticFieldAccess extends IRFieldAccess {

  @Override
  protected void initNodeData() {
    this.nodeData = new IRStaticFieldAccessData();
  }

  /**
   * Kept without an initializer, since one would run after the superclass constructor and discard
   * anything initNodeData stored there.
   */
  private IRStaticFieldAccessData nodeData;

  @Override
  public IRStaticFieldAccessData getNodeData() {
    return nodeData;
  }

  public void setNodeData(IRStaticFieldAccessData nodeData) {
    this.nodeData = nodeData;
  }

  /**
   * Default constructor.
   */
  public IRStaticFieldAccess() {
    super();
  }

  /**
   * Regular constructor.
   *
   * @param sip The source information for this IRNode
   * @param type The type the field is being referenced from.
   * @param name The name of the field
   */
  public IRStaticFieldAccess(SourceInfoProducer sip, @NotNull IRType type, @NotNull String name) {
    super(sip, type, name);
  }

  /**
   * Regular constructor.
   *
   * @param sip The source information for this IRNode
   * @param resolution The resolution of this reference
   */
  public IRStaticFieldAccess(SourceInfoProducer sip, @NotNull FieldMeta resolution) {
    super(sip, resolution);
  }

  @Override
  public int getChildCount() {
    return 1;
  }

  @Override
  public IRLocation getInstance() {
    return null;
  }

  /**
   * A static access has no instance, so the access itself serves as its base location.
   */
  @Override
  protected IRLocation getBaseLocation() {
    return this;
  }

  @Override
  public IRFieldAccess clone() {
    // The copy reuses the resolution when there is one. Otherwise it is rebuilt from a cloned
    // enclosing type and the name, so the two nodes share no type node.
    FieldMeta resolution = getFieldResolutionOrNull();
    IRFieldAccess retVal;
    if (resolution != null) {
      // Passing this copies the source information of the original.
      retVal = new IRStaticFieldAccess(this, resolution);
    } else {
      retVal = new IRStaticFieldAccess(this, getEnclosingType().clone(), getName());
    } // end if some resolution
    cloneAnnotations(retVal);
    return retVal;
  }

  @Override
  public ConstantValue getConstantValue() {
    ConstantValue retval = super.getConstantValue();
    // For a name ending in "^~throws", a NullConstant is reported as no constant at all rather
    // than as a known null.
    if (retval instanceof NullConstant && getName().endsWith("^~throws")) {
      return null;
    }
    return retval;
  }

  @Override
  public <P, R> R accept(IRVisitor<P, R> visitor, P data) {
    return visitor.visit(this, data);
  }

  @Override
  public String toString() {
    // Yields the named type, a dot and the field name, e.g. "Foo.bar".
    return getEnclosingType().getNamedType() + "." + getName();
  }
}
