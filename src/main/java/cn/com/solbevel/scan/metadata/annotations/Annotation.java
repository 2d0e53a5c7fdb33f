/*
 * Records one annotation found in scanned source: its type, its source position and an
 * insertion-ordered map of named elements. Elements are added either with an IR location for a
 * value not yet evaluated or with a constant, and a constant can later replace an element's value
 * through setElemValue. Both constant paths go through adjustSingletonArrayVal, so a lone value
 * given for an array-typed Java field is stored as a one-element ArrayConstant. Each construction
 * whose type passes isFortifyJavaAnnotation bumps one counter shared by all instances.
 */
package cn.com.solbevel.scan.metadata.annotations;

import cn.com.solbevel.parse.ir.SourceInfo;
import cn.com.solbevel.scan.analyzer.constants.ArrayConstant;
import cn.com.solbevel.scan.analyzer.constants.ConstantValue;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.metadata.FieldMeta;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.metadata.UnknownFieldMeta;
import cn.com.solbevel.scan.metadata.UnknownTypeMeta;
import cn.com.solbevel.util.fset.FLinkedHashMap;
import cn.com.solbevel.util.fset.FMap;

import java.io.Serializable;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

public class Annotation
  implements Serializable
{
  public Annotation(Type type, SourceInfo si)
  {
    this.type = type;
    this.sourceInfo = si;
    // The count is taken per constructed object, not per distinct type; deserialization does not
    // run this constructor, so restored objects are not counted.
    if (isFortifyJavaAnnotation()) {
      FORTIFY_JAVA_ANNOTATIONS.incrementAndGet();
    }
  }
  
  public boolean isFortifyJavaAnnotation()
  {
    if (this.type == null) {
      return false;
    }
    TypeMeta tm = this.type.getTypeMeta();
    if (tm == null) {
      return false;
    }
    String name = tm.getCanonicalName();
    // Both tests must hold: a name under the prefix that has no ".annotations." segment returns
    // false.
    if ((name.startsWith("com.fortify.")) && (name.contains(".annotations."))) {
      return true;
    }
    return false;
  }
  
  public static int getFortifyJavaAnnotationCount()
  {
    return FORTIFY_JAVA_ANNOTATIONS.get();
  }
  
  public Type getAnnotationType()
  {
    return this.type;
  }
  
  public SourceInfo getSourceInfo()
  {
    return this.sourceInfo;
  }
  
  public AnnotationElement getElement(String key)
  {
    return this.elements.get(key);
  }
  
  /**
   * Wraps a single value into an array constant when the matching Java
   * annotation field has an array type.
   */
  private ConstantValue adjustSingletonArrayVal(String name, ConstantValue value)
  {
    // Each guard below hands the value back unchanged whenever the field's declared type can't be
    // resolved: no type, no metadata, unknown type, non-Java source, or a missing or unknown
    // field.
    if (this.type == null) {
      return value;
    }
    TypeMeta tm = this.type.getTypeMeta();
    if (tm == null) {
      return value;
    }
    if ((tm instanceof UnknownTypeMeta)) {
      return value;
    }
    if (!tm.getSourceLanguage().isJava()) {
      return value;
    }
    FieldMeta fm = tm.getField(name);
    if (fm == null) {
      return value;
    }
    if ((fm instanceof UnknownFieldMeta)) {
      return value;
    }
    // Pointers are stripped so a reference to an array type still counts; an existing
    // ArrayConstant is not wrapped again, so 5 for an int[] field becomes [5] while [5] stays [5].
    Type t = fm.getType().removePointers();
    if (((t instanceof Type.Array)) && (!(value instanceof ArrayConstant))) {
      return new ArrayConstant(Arrays.asList(new ConstantValue[] { value }));
    }
    return value;
  }
  
  public void addElem(String name, IRLocation valueLoc)
  {
    AnnotationElement aei = new AnnotationElement(name, this, valueLoc);
    // with yields a map that must be stored back into the field.
    this.elements = this.elements.with(name, aei);
  }
  
  public void addElem(String name, ConstantValue value)
  {
    ConstantValue adjVal = adjustSingletonArrayVal(name, value);
    AnnotationElement aei = new AnnotationElement(name, this, adjVal);
    this.elements = this.elements.with(name, aei);
  }
  
  public void setElemValue(String name, ConstantValue value)
  {
    // The element must already have been added under this name; otherwise aelt is null and the
    // call below throws.
    AnnotationElement aelt = this.elements.get(name);
    ConstantValue adjVal = adjustSingletonArrayVal(name, value);
    aelt.setValue(adjVal);
  }
  
  public FMap<String, AnnotationElement> getElements()
  {
    return this.elements;
  }
  
  /**
   * Elements print in the map's iteration order, e.g. "T(a: 1, b: null)".
   */
  public String toString()
  {
    StringBuffer sb = new StringBuffer(this.type.getDisplayString() + "(");
    if (this.elements != null)
    {
      boolean first = true;
      for (AnnotationElement e : this.elements.values())
      {
        if (!first) {
          sb.append(", ");
        }
        first = false;
        sb.append(e.toString());
      }
    }
    sb.append(")");
    return sb.toString();
  }
  
  /**
   * Static and atomic, so the count spans every thread and instance.
   */
  private static final AtomicInteger FORTIFY_JAVA_ANNOTATIONS = new AtomicInteger(0);
  private final Type type;
  private final SourceInfo sourceInfo;
  private FMap<String, AnnotationElement> elements = FLinkedHashMap.emptyMap();
}
