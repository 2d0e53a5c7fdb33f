/*
 * Describes a function or method: unique and simple names, return and parameter types, declared
 * exceptions, modifiers, a vararg flag, optional generic parameters and either an enclosing type
 * or a namespace. Each public constructor except the copy constructor fills one of those two and
 * passes null for the other to the private constructor, which copies the generics map. Static,
 * final, constructor and implicit-this answers are derived from the enclosing type, the modifiers
 * and the source language, and the canonical name drives toString. createClone yields a subclass
 * instance that reports the original's root generic function and its exceptions.
 */
package cn.com.solbevel.parse.metadata;

import cn.com.solbevel.parse.ir.IRModifierSet;
import cn.com.solbevel.parse.ir.IRModifiers;
import cn.com.solbevel.parse.ir.Modifiable;
import cn.com.solbevel.parse.translator.java.TypeSystem;
import cn.com.solbevel.parse.translator.nodes.STFunDecl;
import cn.com.solbevel.scan.meta.Language;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Represents a meta-information about a function
 */
public class FunMeta extends Symbol<STFunDecl> implements Modifiable {

  private Type returnType;

  private final String uniqueName;

  private final String simpleName;
  /*!
   * The parameter types of the function
   */
  private Type[]  arguments;  
  
  /**
   * Only set through setExceptions; constructors, including the copy constructor, leave it null.
   */
  private Type[] exceptions;
  
  protected final Namespace namespace;
  
  private IRModifierSet modifiers = IRModifierSet.EMPTY;  
  
  private final boolean isVarArg;
  
  Map<String, TypeSystem.TypeParameter> generics;
  
 
  public FunMeta(String uniqueName, String name, Namespace namespace, Type returnType, 
      Type[] arguments, IRModifierSet modifiers, boolean isVarArg) {
    this(null, uniqueName, name, namespace, returnType, arguments, modifiers, isVarArg, null, null);
  }

  public FunMeta(TypeMeta enclosingType, String uniqueName, String name, Type returnType, 
      Type[] arguments, IRModifierSet modifiers, boolean isVarArg) {
    this(enclosingType, uniqueName, name, null, returnType, arguments, modifiers, isVarArg, null, null);
  }
  
  public FunMeta(String uniqueName, String name, Namespace namespace, Type returnType, 
      Type[] arguments, IRModifierSet modifiers, boolean isVarArg, STFunDecl fd, Map<String, TypeSystem.TypeParameter> generics) {
    this(null, uniqueName, name, namespace, returnType, arguments, modifiers, isVarArg, fd, generics);
  }
  
  public FunMeta(TypeMeta enclosingType, String uniqueName, String name, Type returnType, 
      Type[] arguments, IRModifierSet modifiers, boolean isVarArg, STFunDecl fd, Map<String, TypeSystem.TypeParameter> generics) {
    this(enclosingType, uniqueName, name, null, returnType, arguments, modifiers, isVarArg, fd, generics);
  }
  
  private FunMeta(TypeMeta enclosingType, String uniqueName, String name, Namespace namespace, Type returnType, 
      Type[] arguments, IRModifierSet modifiers, boolean isVarArg, STFunDecl declNode, Map<String, TypeSystem.TypeParameter> generics) {
    super(declNode, enclosingType);
    this.uniqueName  = uniqueName;
    this.simpleName = name;
    this.returnType  = returnType;
    this.arguments   = arguments;
    this.namespace  = namespace;
    this.modifiers = modifiers;
    this.isVarArg = isVarArg;
    // A copy is taken so later changes to the caller's map don't reach this function; a null map
    // stays null.
    if (generics!=null) {
      this.generics = new LinkedHashMap<String, TypeSystem.TypeParameter>(generics);
    }
  }


  public FunMeta(FunMeta copy) {
    this(copy.enclosingType, copy.uniqueName, copy.simpleName, copy.namespace, copy.returnType, copy.arguments, copy.modifiers, copy.isVarArg, copy.getDeclNode(), copy.getGenerics());
  }


  public void setExceptions(Type[] excps) {
    this.exceptions = excps;
  }
  
  public Type[] getExceptions() {
    return this.exceptions;
  }
  
  /**
   * Prefers the enclosing type's language and falls back to the namespace's.
   */
  public Language getSourceLanguage() {
    return enclosingType!=null ? enclosingType.getSourceLanguage() : namespace.getSourceLanguage();
  }

  /**
   * Can be null 
   */
  public Map<String, TypeSystem.TypeParameter> getGenerics() {
    return this.generics;
  }


  /**
   * Does this function represent a 'public' function?
   */
  public boolean isPublic() {
    return checkModifiers(IRModifiers.PUBLIC);
  }

  /**
   * A function with no enclosing type always counts as static; a member is static only with the
   * STATIC modifier.
   */
  public boolean isStatic() {
    if (enclosingType != null && !checkModifiers(IRModifiers.STATIC)) {
      return false;
    }

    return true;
  }

  /**
   * Is this a 'final' function?
   */
  public boolean isFinal() {
    // Same rule as isStatic with FINAL: free functions always count as final.
    if (enclosingType != null && !checkModifiers(IRModifiers.FINAL)) {
      return false;
    }

    return true;
  }

  /**
   * Can this function be overriden/overloaded?
   */
  public boolean isOverridable() {
    // Since free functions are static, only members can be overridable: a member with neither
    // STATIC nor FINAL that is not a constructor.
    if (!isStatic() && !isFinal() && !isConstructor()) {
      return true;
    }

    return false;
  }

  /**
   * Does this function correspond to a 'constructor'?
   * 
   */
  public boolean isConstructor() {
    TypeMeta tm = getEnclosingType();
    if (tm==null) {
      return false;
    }
    Language sl = tm.getSourceLanguage();
    // Java constructors are recognised by the names "init^" or "innerinit^"; .NET and C ones by
    // matching the enclosing type's true simple name; other languages never report constructors.
    if (sl.isJava()) {
      if (simpleName.equals("init^") || simpleName.equals("innerinit^")) {
        return true;
      }
      return false;
    } else if (sl.isDotnet() || sl.isC()) {
      return simpleName.equals(tm.getTrueSimpleName());
    }
    return false;
  }

  public Type getType() {
    return returnType;
  }
  
  public Namespace getNamespace() {
    return namespace;
  }

  /**
   * Parameters before startArg are left out: with parameters (A, B, C) and startArg 1 the result
   * is the canonical name followed by "(B, C)".
   */
  public String toString(int startArg) {
    StringBuilder result = new StringBuilder(getCanonicalName());
    result.append('(');
    
    
    if (arguments != null) {
      for (int i = startArg; i < arguments.length; i++) {
        result.append(arguments[i].toStringBase());
        if (i < arguments.length - 1) {
          result.append(", ");
        }
      }
    }
    return result.append(')').toString();
  }
  
  /**
   * A member is prefixed by its enclosing type's toString and the language separator; a free
   * function by its namespace name and separator unless the namespace is the default (empty) one
   * or has a null name.
   */
  public String getCanonicalName() {
    StringBuilder result = new StringBuilder();
    if (enclosingType != null) {
      result.append(enclosingType.toString());
      result.append(getSourceLanguage().getNamespaceSeparator());
    }
    else if (namespace.getNamespaceName()!=null && !namespace.isDefault()) {
      result.append(namespace.getNamespaceName());
      result.append(namespace.getNamespaceSeparator());      
    }
    result.append(getSimpleName());
    return result.toString();
  }


  @Override
  public String toString() {
    return toString(0);
  }

  /**
   * PHP gives a this argument to any member, even a static one; JavaScript to anything without the
   * STATIC modifier, including free functions; other languages to anything that isStatic rejects.
   */
  public boolean hasImplicitThisArg() {
    if (getSourceLanguage() == Language.PHP) {
      if (enclosingType!=null) {
        return true;
      }
      return false;
    }
    else if (getSourceLanguage() == Language.JAVASCRIPT) {
      return !checkModifiers(IRModifiers.STATIC);
    }
    return !isStatic();
  }

  public boolean checkModifiers(IRModifiers... modifiers) {
    return this.modifiers.contains(modifiers);
  }

  public IRModifierSet getModifiers() {
    return this.modifiers;
  }

  public void setModifiers(IRModifiers... modifiers) {
    this.modifiers = this.modifiers.add(modifiers);
  }

  public void clearModifiers(IRModifiers... modifiers) {
    this.modifiers = this.modifiers.remove(modifiers);
  }

  public String getSimpleName() {
    return this.simpleName;
  }

  public FunMeta getGenericFunction() {
    return null;
  }
  
  /**
   * newName becomes the clone's unique name while the simple name is kept. The subclass answers
   * getGenericFunction with the root of the clone chain, so a clone of a clone still reports the
   * first original, and takes its exceptions from that root.
   */
  public FunMeta createClone(TypeMeta newEnclosingType, String newName, Type returnType, Type[] arguments) {
    return new FunMeta(newEnclosingType, newName, simpleName, returnType, arguments, modifiers, isVarArg, getDeclNode(), getGenerics()) {
      @Override
      public FunMeta getGenericFunction() {
        FunMeta ret = FunMeta.this.getGenericFunction();
        if (ret==null) {
          return FunMeta.this;
        }
        return ret;
      }
      
      @Override
      public Type[] getExceptions() {
        return getGenericFunction().getExceptions();
      }
    };
  }
  
  public boolean isVarArg() {
    return isVarArg;
  }

  public Type[] getParameterTypes() {
    return arguments;
  }

  public Type getReturnType() {
    return returnType;
  }

  public String getUniqueName() {
    return uniqueName;
  }
  
}
