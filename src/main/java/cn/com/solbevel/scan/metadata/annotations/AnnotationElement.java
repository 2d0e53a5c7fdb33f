/*
 * Holds one named element of an Annotation, with a back-reference to its parent. An element starts
 * with either a constant value or only an IR location; setValue, called from Annotation, stores a
 * constant and clears the location. The location is transient, so it is lost when the object is
 * serialized.
 */
package cn.com.solbevel.scan.metadata.annotations;

import cn.com.solbevel.scan.analyzer.constants.ConstantValue;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.metadata.FieldMeta;
import cn.com.solbevel.scan.metadata.Type;

import java.io.Serializable;

public class AnnotationElement
  implements Serializable
{
  private String name;
  private Annotation parent;
  private ConstantValue value;
  private transient IRLocation valueLoc;
  
  AnnotationElement(String name_, Annotation parent_, IRLocation valueLoc_)
  {
    this.name = name_;
    this.parent = parent_;
    this.valueLoc = valueLoc_;
    this.value = null;
  }
  
  AnnotationElement(String name_, Annotation parent_, ConstantValue value_)
  {
    this.name = name_;
    this.parent = parent_;
    this.value = value_;
    this.valueLoc = null;
  }
  
  /**
   * Unwraps only one pointer level; any type other than a defined type gives null.
   */
  public FieldMeta getField()
  {
    Type ptype = this.parent.getAnnotationType();
    if ((ptype instanceof Type.Pointer)) {
      ptype = ((Type.Pointer)ptype).getTarget();
    }
    if ((ptype instanceof Type.Defined)) {
      return ((Type.Defined)ptype).getDef().getField(this.name);
    }
    return null;
  }
  
  void setValue(ConstantValue value_)
  {
    this.value = value_;
    // Once a constant is known, the location is dropped.
    this.valueLoc = null;
  }
  
  public String getValueString()
  {
    // An element built from a location alone has no value and renders as "null".
    ConstantValue value_ = getValue();
    return String.valueOf(value_);
  }
  
  public ConstantValue getConstantValue()
  {
    return this.value;
  }
  
  public ConstantValue getValue()
  {
    return getConstantValue();
  }
  
  public IRLocation getValueLoc()
  {
    return this.valueLoc;
  }
  
  public String getName()
  {
    return this.name;
  }
  
  public String toString()
  {
    return this.name + ": " + this.value;
  }
}
