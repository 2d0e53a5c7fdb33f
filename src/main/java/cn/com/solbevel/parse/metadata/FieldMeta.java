/*
 * Describes one field of a type: its simple name, its type, its modifiers, an optional constant
 * value and, through Symbol, a weakly held declaration node and its source info. Modifiers are
 * fixed once built, so setModifiers and clearModifiers refuse changes, while the type and constant
 * value can be replaced later. Names are formed from the enclosing type, which toString allows to
 * be null but getCanonicalName does not.
 */
package cn.com.solbevel.parse.metadata;

import cn.com.solbevel.parse.ir.IRModifierSet;
import cn.com.solbevel.parse.ir.IRModifiers;
import cn.com.solbevel.parse.ir.Modifiable;
import cn.com.solbevel.parse.translator.nodes.STFieldDecl;
import cn.com.solbevel.parse.translator.nodes.STLiteralExp;

public class FieldMeta extends Symbol<STFieldDecl> implements Modifiable {
  /*!
   * Represents the local name of the field
   */
  private final String name;
  
  /*!
   * The type of the field.
   */
  private Type         type;

  /*!
   * Can be null
   */
  private TypeMeta enclosingType;
  
  /*!
   * The modifiers on this field.
   */
  private final IRModifierSet modifiers;
  
  /**
   * Stays null until setConstVal is called; neither constructor nor createClone sets it.
   */
  private Object constVal;


  public FieldMeta(TypeMeta enclosingType, String name, Type type, 
      IRModifierSet modifiers, STLiteralExp lit) {
    this(enclosingType, name, type, modifiers, lit, null);
  }
  
  public FieldMeta(TypeMeta enclosingType, String name, Type type, 
      IRModifierSet modifiers, STLiteralExp lit, STFieldDecl declNode) {
    super(declNode);
    this.enclosingType = enclosingType;
    this.name = name;
    this.type = type;
    this.modifiers = modifiers;    
  }    
  
  public boolean isStatic() {
    return checkModifiers(IRModifiers.STATIC);
  }

  public Type getType() {
    STFieldDecl declNode = getDeclNode();
    if (declNode!=null) {
      declNode.getType();
    }
    return type;
  }

  /**
   * May be null
   */
  public TypeMeta getEnclosingType() {
    return enclosingType;
  }

  public void setType(Type t) {
    this.type = t;
  }
 
  public void setModifiers(IRModifiers... modifiers) {
    throw new RuntimeException("Unsupported method");
  }
  
  public void clearModifiers(IRModifiers... modifiers) {
    throw new RuntimeException("Unsupported method");
  }

  /**
   * Delegates to IRModifierSet.contains with the given modifiers, so isStatic is just this check
   * with STATIC.
   */
  public boolean checkModifiers(IRModifiers... modifiers) {
    return this.modifiers.contains(modifiers);
  }

  public IRModifierSet getModifiers() {
    return modifiers;
  }

  /**
   * Joins the enclosing type's canonical name, its language's namespace separator and the field
   * name; unlike toString it dereferences enclosingType without a null check.
   */
  public String getCanonicalName() {
    StringBuilder result = new StringBuilder();
    result.append(enclosingType.getCanonicalName());
    result.append(enclosingType.getSourceLanguage().getNamespaceSeparator());
    result.append(name);
    return result.toString();
  }

  public String getSimpleName() {
    return name;
  }

  /**
   * The clone shares this field's name, modifier set and declaration node, but takes the new owner
   * and type and starts with no constant value.
   */
  public FieldMeta createClone(TypeMeta newEnclosingType, Type newType) {
    return new FieldMeta(newEnclosingType, name, newType, modifiers, null, getDeclNode());
  }
  
  @Override
  public String toString() {
    if (enclosingType!=null) {
      return new StringBuilder(enclosingType.toString()).append(".").append(name).toString();
    }
    else {
      return name;
    }
  }

  /**
   * Any '~' in the name marks the field artificial, so "a~1" yields true and "count" false.
   */
  public boolean isArtificialField() {
    if (name.indexOf('~')>=0) {
      return true;
    }
    return false;
  }

  public void setConstVal(Object v) {
    this.constVal = v;
  }

  public Object getConstVal() {
    return constVal;
  }
}
