/*
 * Models the types of parsed code as immutable objects that are shared through one cache. The leaf
 * kinds are defined class types with type arguments, primitives, function signatures, overload
 * sets, type variables, wildcards and an unknown type, and pointers, C++ references, fixed or
 * variable arrays and typedef names wrap around them. The static LinkedHashMap behind getCached
 * hands out one instance per set of equal types. Composite kinds compare their parts with ==, so
 * they match correctly only when those parts also came from the factory methods. Each kind
 * converts to a TypeSystem.Type through getType, substitutes type variables through
 * instantiateVariables, strips typedefs, and swaps its innermost base through cloneWithNewBase,
 * which createClone uses. The query methods walk the chain of pointer, array and typedef wrappers
 * down to the base to report depths, dimensions and names.
 */
package cn.com.solbevel.parse.metadata;

import cn.com.solbevel.java.common.SkyException;
import cn.com.solbevel.messaging.Message;
import cn.com.solbevel.parse.ir.PrimitiveType;
import cn.com.solbevel.parse.translator.java.TypeSystem;
import cn.com.solbevel.scan.ir.util.Tools;
import cn.com.solbevel.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * A type.
 * 
 * NOTE: Types are immutable and are created by using the static methods
 * "get***". Most of these methods return one cached type instance (i.e. the
 * same physical object (==)) per set of parameters used in the "get***" calls.
 */
public abstract class Type {
  /**
   * A type defined by a TypeMeta, e.g. a class or struct.
   */
  public static class Defined extends Base {
    /**
     * The class or struct metadata; equality delegates to it and the hash is built from it alone.
     */
    public final TypeMeta def;
    /**
     * The constructor always assigns a fresh list, so this is never null. Its elements are
     * TypeSystem types rather than Type, so instantiateVariables matches them by name.
     */
    public final List<TypeSystem.Type> typeArguments;

    public Defined(TypeMeta def, List<TypeSystem.Type> typeArguments) {
      this.def = def;
      // Copying into a new list means get(tm, null) and get(tm, emptyList) build equal instances,
      // so both resolve to the same cached object.
      this.typeArguments = new ArrayList<TypeSystem.Type>();
      if (typeArguments != null) {
        this.typeArguments.addAll(typeArguments);
      }
    }

    @Override
    public TypeSystem.Type getType() {
      // Built from the unique name of the TypeMeta plus the stored type arguments; the simple name
      // used for display plays no part here.
      return TypeSystem.Type.createType(def.getUniqueName(), typeArguments);
    }
    
    @Override
    public Type instantiateVariables(Map<String, Type> typeMap) {
      List<TypeSystem.Type> newTypes = new ArrayList<TypeSystem.Type>();
      if (typeArguments != null) {
        for (TypeSystem.Type type : typeArguments) {
          // Matching is by the argument's name only. For example, with typeMap {T -> Defined
          // String}, an argument T carrying one array dimension becomes String's TypeSystem type
          // with its dimensions set to 1. Arguments not in the map are kept as they are.
          if (typeMap.containsKey(type.getName())) {
            Type value = typeMap.get(type.getName());
            TypeSystem.Type replace = value.getType();
            replace.setArrayDimensions(type.getArrayDimensions());
            newTypes.add(replace);
          } else {
            newTypes.add(type);
          }
        }
      }
      // Re-interned through get, so an instantiation that matches nothing returns the cached
      // instance equal to this one.
      return get(def, newTypes);
    }

    @Override
    public String toString() {
      return def.toString();
    }

    @Override
    public boolean equals(Object other) {
      if ((other == null) || !getClass().equals(other.getClass())) {
        return false;
      }
      return equals((Defined) other);
    }

    public boolean equals(Defined other) {
      // The constructor always creates a list, so this comes down to the TypeMeta being equal and
      // the two argument lists being equal element by element.
      if (typeArguments == null && other.typeArguments == null) {
        return def.equals(other.def);
      } else if (typeArguments != null && typeArguments.equals(other.typeArguments)) {
        return def.equals(other.def);
      } else {
        return false;
      }
    }

    @Override
    public int hashCode() {
      // Only def feeds the hash. Defined types that differ only in type arguments therefore land
      // in the same bucket, and equals tells them apart.
      return def.hashCode() + 65536;
    }

    @Override
    public Defined unwrapAllTypedefs() {
      return this;
    }

    @Override
    public String getDisplayString() {
      // Unlike toString, this shows the simple name of the TypeMeta.
      return def.getSimpleName();
    }
  }

  /**
   * A primitive type.
   */
  public static class Primitive extends Base {
    public final PrimitiveType def;

    /**
     * Private, so new primitives come only from get(PrimitiveType), which interns them.
     */
    private Primitive(PrimitiveType def) {
      this.def = def;
    }

    @Override
    public Type instantiateVariables(Map<String, Type> typeMap) {
      return this;
    }

    @Override
    public TypeSystem.Type getType() {
      // Only the Java-mappable kinds are translated. Any other kind, such as UCHAR, LONGLONG or
      // NUMBER, reaches the default branch and throws SkyException.
      switch (def) {
      case INT:
        return TypeSystem.Type.createType("int");
      case SHORT:
        return TypeSystem.Type.createType("short");
      case LONG:
        return TypeSystem.Type.createType("long");
      case BYTE:
        return TypeSystem.Type.createType("byte");
      case CHAR:
        return TypeSystem.Type.createType("char");
      case BOOLEAN:
        return TypeSystem.Type.createType("boolean");
      case DOUBLE:
        return TypeSystem.Type.createType("double");
      case FLOAT:
        return TypeSystem.Type.createType("float");
      case VOID:
        return TypeSystem.Type.createType("void");
      case NULL:
        return TypeSystem.Type.createType("null");
      default:
        throw new SkyException(new Message(Message.ERROR, 1003, new Object[0]));
      }
    }
    
    @Override
    public String toString() {
      return Tools.primitiveTypeToString(def);
    }

    @Override
    public boolean equals(Object other) {
      if ((other == null) || !getClass().equals(other.getClass())) {
        return false;
      }
      return equals((Primitive) other);
    }

    public boolean equals(Primitive other) {
      // Enum constants are singletons, so comparing def by identity is the full test.
      if (def == other.def) {
        return true;
      }
      return false;
    }

    @Override
    public int hashCode() {
      // Derived from the enum position, so equal kinds hash alike across instances.
      return def.ordinal() + 4096;
    }

    @Override
    public Primitive unwrapAllTypedefs() {
      return this;
    }

    public boolean isSigned() {
      // CHAR and LONGLONG count as signed. The unsigned, pointer and size kinds return false, and
      // so does every kind not listed, e.g. BOOLEAN or DOUBLE, through the default branch.
      switch (def) {
      case INT:
      case SHORT:
      case LONG:
      case BYTE:
      case CHAR:
      case LONGLONG:
        return true;
      case UCHAR:
      case USHORT:
      case UINT:
      case ULONG:
      case ULONGLONG:
      case PTR_TYPE:
      case SIZE_TYPE:
        return false;
      default:
        return false;
      }
    }

    @Override
    public String getDisplayString() {
      return toString();
    }
  }

  /**
   * A function type
   */
  public static class Function extends Type {
    /**
     * Kept by reference and not copied. Altering the array after the instance is cached changes
     * its equality and hash while it sits in the cache.
     */
    public final Type[] params;
    public final Type ret;
    public final boolean isStatic;
    /**
     * Whether the last parameter takes a variable number of arguments. toString shows it as "..."
     * and equals compares it.
     */
    public final boolean varArg;

    public Function(Type ret, Type[] params, boolean isStatic, boolean varArg) {
      this.ret = ret;
      this.params = params;
      this.isStatic = isStatic;
      this.varArg = varArg;
    }

    /**
     * Returns the parameter types.
     */
    public Type[] getParameters() {
      return params;
    }

    /**
     * Returns the return type
     */
    public Type getReturn() {
      return ret;
    }
    
    public TypeSystem.Function getTypeSystemFunction() {
      List<TypeSystem.Type> parameters = new ArrayList<TypeSystem.Type>();
      for (Type type : params) {
        parameters.add(type.getType());
      }
      // The return type and each parameter are converted one by one. The signature is named "?"
      // and given null and two empty lists for the remaining constructor arguments.
      return new TypeSystem.Function("?", null, ret.getType(), parameters, new ArrayList<>(), new ArrayList<>(), isStatic, varArg);
    }

    @Override
    public TypeSystem.Type getType() {
      List<TypeSystem.Function> functions = new ArrayList<TypeSystem.Function>();
      functions.add(getTypeSystemFunction());
      // Wrapped as a function reference holding this single signature, the same shape
      // FunctionReference produces for a set of overloads.
      return TypeSystem.Type.createFunctionReference(functions);
    }
    
    /**
     * Is this a static function ?
     */
    public boolean isStatic() {
      return isStatic;
    }
    
    @Override
    public Type instantiateVariables(Map<String, Type> typeMap) {
      return this;
    }

    @Override
    public String toString() {
      StringBuilder out = new StringBuilder();
      out.append("[");
      // StringUtils.join calls toString on each parameter. For example, parameters <T> and <U>
      // with varArg set and an Unknown return give "[(<T>, <U>...) -> {?}]".
      out.append("(").append(StringUtils.join(params, ", "));
      if (varArg) {
        out.append("...");
      }
      out.append(")");
      out.append(" -> ").append(ret);
      out.append("]");
      return out.toString();
    }

    @Override
    public boolean equals(Object other) {
      if ((other == null) || !getClass().equals(other.getClass())) {
        return false;
      }
      return equals((Function) other);
    }

    public boolean equals(Function other) {
      if (isStatic != other.isStatic)
        return false;
      // The return and parameter types are compared with ==, which relies on them being interned
      // instances from the factory methods. An equal but separately built parameter type makes the
      // two functions unequal.
      if (ret != other.ret)
        return false;
      if (varArg != other.varArg)
        return false;
      if (params.length != other.params.length)
        return false;
      for (int i = 0; i < params.length; i++) {
        if (params[i] != other.params[i])
          return false;
      }
      return true;
    }

    @Override
    public int hashCode() {
      // XOR makes the hash ignore parameter order, so (A, B) and (B, A) collide and equals
      // separates them. varArg does not enter the hash.
      int v = ret.hashCode();
      for (Type param : params)
        v ^= param.hashCode();
      if (isStatic)
        v += 8231;
      return v;
    }

    @Override
    public Function unwrapAllTypedefs() {
      // Each part is unwrapped separately and the result is re-interned, so a signature without
      // typedefs returns the cached instance equal to itself.
      Type ret = this.ret.unwrapAllTypedefs();
      Type[] params = new Type[this.params.length];
      for (int i = 0; i < params.length; i++)
        params[i] = this.params[i].unwrapAllTypedefs();
      return get(ret, params, isStatic, varArg);
    }

    @Override
    protected Type cloneWithNewBase(Type base) {
      // A function has no base to swap, so createClone on a function, or on a pointer to one,
      // keeps the function unchanged.
      return this;
    }

    @Override
    public String getDisplayString() {
      return toString();
    }
  }

  /**
   * An overloaded function type
   */
  public static class FunctionReference extends Type {
    /**
     * One signature per overload, in the order given. The array is kept by reference.
     */
    public final Function[] functions;

    public FunctionReference(Function[] functions) {
      this.functions = functions;
    }

    @Override
    public Type instantiateVariables(Map<String, Type> typeMap) {
      return this;
    }

    public Function[] getFunctions() {
      return functions;
    }

    @Override
    public TypeSystem.Type getType() {
      List<TypeSystem.Function> functions = new ArrayList<TypeSystem.Function>();
      for (Function function : this.functions) {
        functions.add(function.getTypeSystemFunction());
      }
      return TypeSystem.Type.createFunctionReference(functions);
    }
    
    @Override
    public String toString() {
      StringBuilder out = new StringBuilder();
      for (Function function : functions) {
        // Signatures are concatenated with no separator; e.g. two overloads print as "[(<T>) ->
        // {?}][() -> {?}]".
        out.append(function.toString());
      }
      return out.toString();
    }

    @Override
    public FunctionReference unwrapAllTypedefs() {
      Function[] unwrapped = new Function[functions.length];
      for (int i = 0; i < unwrapped.length; i++)
        unwrapped[i] = functions[i].unwrapAllTypedefs();
      // Unwraps each overload and re-interns the set through get.
      return get(unwrapped);
    }

    @Override
    protected Type cloneWithNewBase(Type base) {
      return this;
    }

    @Override
    public boolean equals(Object other) {
      if ((other == null) || !getClass().equals(other.getClass())) {
        return false;
      }
      return equals((FunctionReference) other);
    }

    public boolean equals(FunctionReference other) {
      if (functions.length != other.functions.length)
        return false;
      for (int i = 0; i < functions.length; i++) {
        // Position matters and each overload is compared by identity, so the same overloads in
        // another order form a different reference even though the hash is the same.
        if (functions[i] != other.functions[i])
          return false;
      }
      return true;
    }

    @Override
    public int hashCode() {
      // A fixed seed XORed with each overload's hash, so the order of overloads does not change
      // the hash.
      int v = 136532611;
      for (Function function : functions)
        v ^= function.hashCode();
      return v;
    }

    @Override
    public String getDisplayString() {
      return toString();
    }
  }

  /**
   * An C++ style reference.
   */
  public static class CppReference extends Pointer {
    public CppReference(Type target) {
      super(target);
    }

    @Override
    public Type instantiateVariables(Map<String, Type> typeMap) {
      // Unlike PlainPointer, the target is not substituted, so a reference to <T> stays as it is
      // after instantiation.
      return this;
    }

    @Override
    public String toString() {
      return target.toString() + "&";
    }

    @Override
    public boolean equals(Object other) {
      if ((other == null) || !getClass().equals(other.getClass())) {
        return false;
      }
      return equals((CppReference) other);
    }

    public boolean equals(CppReference other) {
      // The getClass check in equals(Object) keeps a reference from equaling a plain pointer to
      // the same target. The interned target is then compared by identity.
      if (other.target == this.target)
        return true;
      return false;
    }

    @Override
    public CppReference unwrapAllTypedefs() {
      // Rebuilt on the unwrapped target and re-interned, so a reference through a typedef becomes
      // a reference to the typedef's target.
      return target.unwrapAllTypedefs().getCppReference();
    }

    @Override
    public int hashCode() {
      return target.hashCode() + 305419896;
    }

    @Override
    protected Type cloneWithNewBase(Type base) {
      // Keeps the reference layer and replaces only what lies under it; e.g. Foo& cloned with base
      // Bar gives Bar&.
      return target.cloneWithNewBase(base).getCppReference();
    }

    @Override
    public String getDisplayString() {
      return target.getDisplayString() + "&";
    }
  }

  /**
   * A pointer
   */
  public static class PlainPointer extends Pointer {
    public PlainPointer(Type target) {
      super(target);
    }

    @Override
    public Type instantiateVariables(Map<String, Type> typeMap) {
      // Substitutes inside the target first and then re-wraps; e.g. <T>* with {T -> INT} becomes
      // the cached pointer to INT.
      return target.instantiateVariables(typeMap).getPointer();
    }

    @Override
    public String toString() {
      return target.toString() + "*";
    }

    @Override
    public boolean equals(Object other) {
      if ((other == null) || !getClass().equals(other.getClass())) {
        return false;
      }
      return equals((PlainPointer) other);
    }

    public boolean equals(PlainPointer other) {
      if (other.target == this.target)
        return true;
      return false;
    }

    @Override
    public PlainPointer unwrapAllTypedefs() {
      return target.unwrapAllTypedefs().getPointer();
    }

    @Override
    public int hashCode() {
      return target.hashCode() + 289844029;
    }

    @Override
    protected Type cloneWithNewBase(Type base) {
      // Same steps as Pointer's version: the target is cloned and a cached plain pointer to it is
      // returned.
      return target.cloneWithNewBase(base).getPointer();
    }

    @Override
    public String getDisplayString() {
      return target.getDisplayString() + "*";
    }
  }

  /**
   * A pointer
   */
  public abstract static class Pointer extends Type {
    /**
     * The pointed-to or referred-to type. PlainPointer and CppReference share it, and getBase and
     * getPointerDepth count either one as one pointer layer.
     */
    public final Type target;

    /**
     * Private, so only the nested PlainPointer and CppReference extend it.
     */
    private Pointer(Type target) {
      this.target = target;
    }

    @Override
    public TypeSystem.Type getType() {
      // The pointer layer is dropped in the TypeSystem form, so a pointer converts to the same
      // TypeSystem type as its target.
      return target.getType();
    }
    
    @Override
    public Type instantiateVariables(Map<String, Type> typeMap) {        
      return this;
    }
    
    @Override
    protected Type cloneWithNewBase(Type base) {
      return target.cloneWithNewBase(base).getPointer();
    }

    public Type getTarget() {
      return target;
    }
  }

  /**
   * An array
   */
  public abstract static class Array extends Type {
    /**
     * An array that has a fixed length, e.g. <code>int a[5]</code>.
     */
    public static class Fixed extends Array {
      /**
       * Any int is accepted here; applyIndirection only passes values of zero or more.
       */
      public final int numElements;

      private Fixed(Type element, int numElements) {
        super(element);
        this.numElements = numElements;
      }

      @Override
      public Type instantiateVariables(Map<String, Type> typeMap) {        
        // Substitutes into the element and keeps the length; e.g. <T>[5] with {T -> INT} becomes
        // the cached fixed array of 5 INT.
        return element.instantiateVariables(typeMap).getArray(numElements);
      }
      
      @Override
      public TypeSystem.Type getType() {
        // The length is not carried over. The element's TypeSystem type just gains one array
        // dimension, so a fixed and a variable array of the same element convert alike.
        TypeSystem.Type out = element.getType();
        out.setArrayDimensions(out.getArrayDimensions() + 1);
        return out;
      }

      @Override
      public String toString() {
        return element.toString() + "[" + numElements + "]";
      }

      @Override
      public boolean equals(Object other) {
        if ((other == null) || !getClass().equals(other.getClass())) {
          return false;
        }
        return equals((Fixed) other);
      }

      public boolean equals(Fixed other) {
        // Equal only with the same interned element and the same length, so arrays of 5 and of 6
        // of the same element stay distinct.
        if ((element == other.element) && (numElements == other.numElements))
          return true;
        return false;
      }

      @Override
      public int hashCode() {
        return super.hashCode() + numElements;
      }

      @Override
      public Fixed unwrapAllTypedefs() {
        return element.unwrapAllTypedefs().getArray(numElements);
      }

      @Override
      protected Type cloneWithNewBase(Type base) {
        return element.cloneWithNewBase(base).getArray(numElements);
      }
    }

    /**
     * An array that has a variable length, e.g. <code>int a[]</code>.
     */
    public static class Variable extends Array {
      /**
       * Private, like Fixed's constructor, so instances come from getArray().
       */
      private Variable(Type element) {
        super(element);
      }

      @Override
      public Type instantiateVariables(Map<String, Type> typeMap) {        
        return element.instantiateVariables(typeMap).getArray();
      }
      
      @Override
      public TypeSystem.Type getType() {
        TypeSystem.Type out = element.getType();
        out.setArrayDimensions(out.getArrayDimensions() + 1);
        return out;
      }

      @Override
      public String toString() {
        return element.toString() + "[]";
      }

      @Override
      public boolean equals(Object other) {
        if ((other == null) || !getClass().equals(other.getClass())) {
          return false;
        }
        return equals((Variable) other);
      }

      public boolean equals(Variable other) {
        if (element == other.element)
          return true;
        return false;
      }

      @Override
      public int hashCode() {
        return element.hashCode() - 2053122597;
      }

      @Override
      public Array unwrapAllTypedefs() {
        return element.unwrapAllTypedefs().getArray();
      }

      @Override
      protected Type cloneWithNewBase(Type base) {
        return element.cloneWithNewBase(base).getArray();
      }
    }

    /**
     * The element type; getBase and the depth queries step from an array to this field.
     */
    public final Type element;

    private Array(Type element) {
      this.element = element;
    }

    public Type getElement() {
      return element;
    }
    
    @Override
    public String getDisplayString() {
      // Fixed does not override this, so its display form also ends in "[]" and leaves out the
      // length.
      return element.getDisplayString() + "[]";
    }
  }

  /**
   * A base that has no indirection (primitive, defined)
   */
  public abstract static class Base extends Type {
    /**
     * Private, so only the nested Defined and Primitive extend it. For both of them, a new base
     * replaces them entirely.
     */
    private Base() {
    }

    @Override
    protected Type cloneWithNewBase(Type base) {
      // A base is the innermost part, so cloning with a new base returns that base itself. This is
      // where createClone's recursion through pointers and arrays ends.
      return base;
    }
  }

  /**
   * A typedef name
   */
  public final static class Typedef extends Type {
    /**
     * The alias name; getDisplayString returns it, and equality compares it.
     */
    public final String name;
    /**
     * The aliased type; getType and both unwrap methods pass through to it.
     */
    public final Type target;

    public Typedef(String name, Type target) {
      this.name = name;
      this.target = target;
    }

    @Override
    public TypeSystem.Type getType() {
      return target.getType();
    }
    
    @Override
    public Type instantiateVariables(Map<String, Type> typeMap) {
      return this;
    }
    
    @Override
    public String toString() {
      // Shows both the alias and the target; e.g. a typedef Size of <T> prints "(Size/<T>)".
      return "(" + name + "/" + target + ")";
    }

    @Override
    public boolean equals(Object other) {
      if ((other == null) || !getClass().equals(other.getClass())) {
        return false;
      }
      return equals((Typedef) other);
    }

    public boolean equals(Typedef other) {
      // The name is compared by value and the target by identity, so the same name over two
      // different interned targets gives two distinct typedefs.
      if (name.equals(other.name) && target == other.target)
        return true;
      return false;
    }

    @Override
    public int hashCode() {
      return name.hashCode() ^ target.hashCode();
    }

    @Override
    public Type unwrapOuterTypedefs() {
      // Follows chains of aliases; e.g. typedef A of typedef B of <T>* returns <T>*. It stops at
      // the first non-typedef without looking inside it.
      return target.unwrapOuterTypedefs();
    }

    @Override
    public Type unwrapAllTypedefs() {
      return target.unwrapAllTypedefs();
    }

    @Override
    public Type cloneWithNewBase(Type base) {
      // The alias as a whole is replaced by the new base, so the typedef name is lost in the
      // clone.
      return base;
    }

    @Override
    public String getDisplayString() {
      return name;
    }
  }
  
  /**
   * Unknown type, used when no other type applies.
   */  
  public static class Unknown extends Type {
    private Unknown() {
    }

    /**
     * The one shared instance. Unknown overrides neither equals nor hashCode, so in the cache it
     * matches only itself.
     */
    public static final Unknown INSTANCE = new Unknown();     
    
    @Override
    public Type instantiateVariables(Map<String, Type> typeMap) {
      return this;
    }
    
    @Override
    public TypeSystem.Type getType() {
      // Converts to a TypeSystem type named "?".
      return TypeSystem.Type.createType("?");
    }

    @Override
    public String toString() {
      return "{?}";
    }

    @Override
    protected Type cloneWithNewBase(Type base) {
      return this;
    }

    @Override
    public Type unwrapAllTypedefs() {
      return this;
    }

    @Override
    public String getDisplayString() {
      return "<Unknown Type>";
    }
  }
  
  public static class Variable extends Type {
    /**
     * Equality and hash use only this name, so two variables with the same name are
     * interchangeable.
     */
    private String name;

    public Variable(String name) {
      super();
      this.name = name;
    }

    @Override
    public TypeSystem.Type getType() {
      return TypeSystem.Type.createVariable(name);
    }
    
    @Override
    public Type instantiateVariables(Map<String, Type> typeMap) {
      // Lookup is by name; e.g. Variable T with {T -> INT} returns INT itself. A name not in the
      // map leaves this variable in place.
      if (typeMap.containsKey(getName())) {
        return typeMap.get(getName());
      }
      return this;
    }
    
    public String getName() {
      return name;
    }

    @Override
    public String toString() {
      return "<" + getName() + ">";
    }


    @Override
    protected Type cloneWithNewBase(Type base) {      
      // Type variables are not rebased by createClone.
      return this;
    }
    
    @Override    
    public Variable unwrapAllTypedefs() {
      return this;
    }

    @Override
    public boolean equals(Object other) {
      if ((other == null) || !getClass().equals(other.getClass())) {
        return false;
      }
      return equals((Variable) other);
    }
    
    @Override
    public int hashCode() {
      return name.hashCode();
    }

    public boolean equals(Variable other) {
      return other.getName().equals(this.getName());
    }

    @Override
    public String getDisplayString() {
      return toString();
    }
  }
  
  public static class Wildcard extends Type {

    /**
     * The no-argument constructor pairs WILD with a null bound; EXTENDS and SUPER are built with a
     * bound.
     */
    public enum Kind {
      WILD, EXTENDS, SUPER
    }

    private Type bound;
    private Kind kind;

    public Wildcard() {
      this(Kind.WILD, null);
    }

    public Wildcard(Kind kind, Type bound) {
      this.kind = kind;
      this.bound = bound;
    }

    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      // The usual 31-based combination of bound and kind, with 0 for a part that is null.
      result = prime * result + ((bound == null) ? 0 : bound.hashCode());
      result = prime * result + ((kind == null) ? 0 : kind.hashCode());
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      Wildcard other = (Wildcard) obj;
      // Bounds are compared with equals rather than identity, so separately built but equal bounds
      // match.
      if (bound == null) {
        if (other.bound != null)
          return false;
      } else if (!bound.equals(other.bound))
        return false;
      if (kind != other.kind)
        return false;
      return true;
    }

    @Override
    public String toString() {
      // EXTENDS and SUPER print their bound, e.g. "? extends <T>"; WILD prints "?".
      switch (kind) {
      case WILD:
        return "?";
      case EXTENDS:
        return "? extends " + bound.toString();
      case SUPER:
        return "? super " + bound.toString();
      }
      return "wild";
    }

    @Override
    protected Type cloneWithNewBase(Type base) {
      return this;
    }

    @Override
    public String getDisplayString() {
      return toString();
    }

    @Override
    public Wildcard unwrapAllTypedefs() {
      // Builds the new Wildcard directly and not through getCached, so results should be compared
      // with equals.
      if (bound != null)
        return new Wildcard(kind, bound.unwrapAllTypedefs());
      return this;
    }

    @Override
    public Type instantiateVariables(Map<String, Type> typeMap) {
      if (bound != null) {
        // Substitutes inside the bound only; an unbounded wildcard is returned as is.
        return new Wildcard(kind, bound.instantiateVariables(typeMap));
      }
      return this;
    }

    @Override
    public TypeSystem.Type getType() {
      // With a bound, EXTENDS and SUPER map to the TypeSystem kinds of the same name, and a
      // bounded WILD throws. Without a bound, every kind becomes an unbounded TypeSystem wildcard.
      if (bound != null) {
        TypeSystem.Type.Kind newKind = null;
        switch (kind) {
        case WILD:
          throw new SkyException(new Message(Message.ERROR, 1003, new Object[0]));
        case EXTENDS:
          newKind = TypeSystem.Type.Kind.EXTENDS;
          break;
        case SUPER:
          newKind = TypeSystem.Type.Kind.SUPER;
          break;
        default:
          break;
        }
        
        TypeSystem.Type out = bound.getType();
        return TypeSystem.Type.createWildcard(out, newKind);
      }
      return TypeSystem.Type.createWildcard();
    }
  }

  /**
   * Returns a copy of this type whose base is replaced by the defined type of the given TypeMeta.
   * 
   * @param newTm The new TypeMeta to create a type from
   * @return A type with the same indirections as this type and the new base.
   */
  public Type createClone(TypeMeta newTm) {
    // Starts from the interned Defined for newTm with no type arguments and lets cloneWithNewBase
    // rebuild the wrappers around it. For example, Foo*[] with newTm Bar becomes Bar*[], while
    // Unknown, variables, wildcards and functions stay as they are.
    return cloneWithNewBase(get(newTm, null));
  }

  /**
   * Returns this type with the type variables found in the given <code>typeMap</code> replaced by
   * their mapped types. Some kinds of types return themselves unchanged.
   * 
   * @return the instantiated type.
   */
  public abstract Type instantiateVariables(Map<String, Type> typeMap);

  
  
  /**
   * If the type is a typedef, unwrap the outer indirection only. This does not unwrap possible
   * inner indirections.
   */
  public Type unwrapOuterTypedefs() {
    // Only Typedef overrides this; every other kind shown returns itself.
    return this;
  }

  /**
   * Returns the string form of the base of this type.
   */
  @Deprecated
  public String toStringBase() {
    return getBase().toString();
  }

  /**
   * Returns a TypeSystem.Type for this Sky Type
   */
  public abstract TypeSystem.Type getType();

  @Override
  public abstract String toString();

  /**
   * Unwrap this type (if any). All possible typedef indirections are removed.
   */
  public abstract Type unwrapAllTypedefs();

  /**
   * Replaces the innermost base while keeping each pointer, reference and array layer; createClone
   * calls it.
   */
  abstract protected Type cloneWithNewBase(Type base);

  /**
   * A short readable form, such as simple names and typedef names in place of toString's fuller
   * form.
   */
  public abstract String getDisplayString();

  public static Collection<Type> getAllTypes() {
    // Returns the map's live values view in insertion order, so it reflects later additions and
    // resetCache.
    return TYPES.values();
  }

  /**
   * Declared before the static constants below, so the map exists when their get calls run during
   * class initialization. Each key maps to the canonical instance equal to it.
   */
  private final static LinkedHashMap<Type, Type> TYPES = new LinkedHashMap<Type, Type>();

  public static void resetCache() {
    // Empties the whole cache, including the entries for the constants below.
    TYPES.clear();
  }

  public static <T extends Type> T getCached(T type) {
    // The lookup uses the probe's equals and hashCode. If an equal type is already cached, the
    // probe is dropped and the earlier instance returned, so the first instance stored wins.
    // Composite kinds compare their parts by identity, so a probe hits only when built from cached
    // parts.
    Type cached = TYPES.get(type);
    // The cast holds because each equals override requires the same class, and Unknown matches
    // only itself.
    if (cached != null)
      return (T) cached;
    TYPES.put(type, type);
    return type;
  }

  public static Type get(TypeMeta tm) {
    return get(tm, null);
  }

  public static Type get(TypeMeta tm, List<TypeSystem.Type> typeArguments) {
    return getCached(new Defined(tm, typeArguments));
  }

  public static Primitive get(PrimitiveType p) {
    return getCached(new Primitive(p));
  }

  public static Function get(FunMeta fun) {
    // Takes the return and parameter types stored on the FunMeta; the parameter array is used as
    // returned, not copied here.
    return getCached(new Function(fun.getReturnType(), fun.getParameterTypes(), fun.isStatic(), fun.isVarArg()));
  }
  
  public static Variable getTypeVariable(String name) {
    return getCached(new Variable(name));
  }
  
  public static Wildcard getWildcard() {
    return getCached(new Wildcard());
  }

  public static Wildcard getWildcard(Wildcard.Kind kind, Type bound) {
    return getCached(new Wildcard(kind, bound));
  }

  public static Function get(Type returnType, Type[] argTypes) {
    // Shorthand for a non-static signature without variable arguments.
    return get(returnType, argTypes, false, false);
  }

  public static Function get(Type returnType, Type[] argTypes, boolean isStatic, boolean varArg) {
    return getCached(new Function(returnType, argTypes, isStatic, varArg));
  }

  public static FunctionReference get(Function[] functions) {
    return getCached(new FunctionReference(functions));
  }

  public Typedef getTypedef(String name) {
    // The receiver becomes the typedef's target, so the same name over the same instance gives the
    // same typedef.
    return getCached(new Typedef(name, this));
  }

  public PlainPointer getPointer() {
    return getCached(new PlainPointer(this));
  }

  public CppReference getCppReference() {
    return getCached(new CppReference(this));
  }

  public Array getArray() {
    return getCached(new Array.Variable(this));
  }

  public Array.Fixed getArray(int numElements) {
    return getCached(new Array.Fixed(this, numElements));
  }

  public static final Type UNKNOWN = Unknown.INSTANCE;
  /**
   * Interned at class load through get, so later get calls for these kinds return these very
   * objects.
   */
  public final static Primitive VOID = get(PrimitiveType.VOID);
  public final static Primitive NULL = get(PrimitiveType.NULL);  
  public final static Primitive INT = get(PrimitiveType.INT);
  public final static Primitive SHORT = get(PrimitiveType.SHORT);
  public final static Primitive LONG = get(PrimitiveType.LONG);
  public final static Primitive LONGLONG = get(PrimitiveType.LONGLONG);
  public final static Primitive BYTE = get(PrimitiveType.BYTE);
  public final static Primitive CHAR = get(PrimitiveType.CHAR);
  public final static Primitive BOOLEAN = get(PrimitiveType.BOOLEAN);
  public final static Primitive DOUBLE = get(PrimitiveType.DOUBLE);
  public final static Primitive LONGDOUBLE = get(PrimitiveType.LONGDOUBLE);
  public final static Primitive FLOAT = get(PrimitiveType.FLOAT);
  public final static Primitive NUMBER = get(PrimitiveType.NUMBER);
  public final static Primitive DATE = get(PrimitiveType.DATE);
  public final static Primitive TIMESTAMP = get(PrimitiveType.TIMESTAMP);
  public final static Primitive INTERVAL = get(PrimitiveType.INTERVAL_YEAR);
  public final static Primitive BFILE = get(PrimitiveType.BFILE);
  public final static Primitive ROWID = get(PrimitiveType.ROWID);
  public final static Primitive BLOB = get(PrimitiveType.BLOB);
  public final static Primitive CLOB = get(PrimitiveType.CLOB);
  public final static Primitive NCLOB = get(PrimitiveType.NCLOB);
  public final static Primitive RAW = get(PrimitiveType.RAW);
  public final static Primitive CURSOR = get(PrimitiveType.CURSOR);
  public final static Primitive UCHAR = get(PrimitiveType.UCHAR);
  public final static Primitive UINT = get(PrimitiveType.UINT);
  public final static Primitive USHORT = get(PrimitiveType.USHORT);
  public final static Primitive ULONG = get(PrimitiveType.ULONG);
  public final static Primitive ULONGLONG = get(PrimitiveType.ULONGLONG);
  public final static Primitive PTR_TYPE = get(PrimitiveType.PTR_TYPE);
  public final static Primitive SIZET = get(PrimitiveType.SIZE_TYPE);

  static {
    // UNKNOWN is not created through getCached, so it is stored here by hand. The primitives
    // listed were already stored by their get calls and are put again under the same key.
    TYPES.put(UNKNOWN, UNKNOWN);
    TYPES.put(VOID, VOID);
    TYPES.put(NULL, NULL);
    TYPES.put(INT, INT);
    TYPES.put(SHORT, SHORT);
    TYPES.put(LONG, LONG);
    TYPES.put(BYTE, BYTE);
    TYPES.put(CHAR, CHAR);
    TYPES.put(BOOLEAN, BOOLEAN);
    TYPES.put(DOUBLE, DOUBLE);
    TYPES.put(FLOAT, FLOAT);
  }

  /**
   * Create a new type based on this type, which receives the given indirection.
   */
  @Deprecated
  public Type applyIndirection(int arrayDims, int pointerDepth, int[] arrayDimSizes) {
    // Pointers are applied first, so they sit innermost, directly on the receiver.
    Type base = this;
    for (int i = 0; i < pointerDepth; i++)
      base = base.getPointer();
    // Arrays are wrapped from the last dimension to the first, so arrayDimSizes[0] sizes the
    // outermost array, and a missing entry or a negative size gives a variable array. E.g. INT
    // with arrayDims 2, pointerDepth 1 and sizes {5, -1} yields a fixed array of 5 whose elements
    // are variable arrays of INT pointers.
    for (int i = arrayDims - 1; i >= 0; i--) {
      if (arrayDimSizes != null && arrayDimSizes.length > i && arrayDimSizes[i] >= 0)
        base = base.getArray(arrayDimSizes[i]);
      else
        base = base.getArray();
    }
    return base;
  }

  /**
   * Returns true if this is a primitive type.
   */
  @Deprecated
  public boolean isPrimitive() {
    // Checks only the base, so a pointer to or array of a primitive also counts.
    return getBase() instanceof Primitive;
  }

  /**
   * Returns true if this references a class type.
   */
  @Deprecated
  public boolean isDefinedType() {
    return getBase() instanceof Defined;
  }

  /**
   * Returns <code>true</code> if this is a TypeVariable
   */
  public boolean isVariable() {
    // Checks the base, so an array of <T> also counts as a variable.
    return getBase() instanceof Variable;
  }

  /**
   * Returns true if this references a function pointer.
   */
  @Deprecated
  public boolean isFunPtr() {
    return getBase() instanceof Function;
  }

  /**
   * Returns true if this references an overloaded function reference.
   */
  @Deprecated
  public boolean isFunctionReference() {
    return getBase() instanceof FunctionReference;
  }

  /**
   * Returns the base of this type, i.e. the non-pointer/array part.
   */
  @Deprecated
  public Type getBase() {
    Type t = this;
    for (;;) {
      // Steps through pointers (references included), arrays and typedefs until a leaf kind is
      // reached and returns it; e.g. a typedef over an array of <T>* returns the Variable <T>.
      if (t instanceof Type.Pointer)
        t = ((Type.Pointer) t).target;
      else if (t instanceof Type.Array)
        t = ((Type.Array) t).element;
      else if (t instanceof Type.Typedef)
        t = ((Type.Typedef) t).target;
      else if (t instanceof Type.Defined)
        return (Type.Defined) t;
      else if (t instanceof Type.Primitive)
        return (Type.Primitive) t;
      else if (t instanceof Type.Function)
        return (Type.Function) t;
      else if (t instanceof Type.Unknown)
        return (Type.Unknown) t;
      else if (t instanceof Type.FunctionReference)
        return (Type.FunctionReference) t;
      else if (t instanceof Type.Variable)
        return (Type.Variable) t;
      else if (t instanceof Type.Wildcard)
        return (Type.Wildcard) t;
      else {
        // Reached only by a Type subclass not listed above; the assertion helper is called and the
        // type is returned unchanged.
        Util.assertBadType(t);
        return t;
      }
    }
  }

  /**
   * If this is a primitive type, returns the primitive type or <code>null</code>.
   */
  @Deprecated
  public PrimitiveType getPrimitiveType() {
    // Null for Unknown, defined types and every other non-primitive base.
    Type t = getBase();
    if (t instanceof Type.Primitive)
      return ((Type.Primitive) t).def;
    return null;
  }
  
  /**
   * If the base is a defined type, returns its type arguments or <code>null</code>.
   */
  public List<TypeSystem.Type> getTypeArguments () {
    Type t = getBase();
    // Returns the Defined instance's own list, not a copy.
    if (t instanceof Type.Defined)
      return ((Type.Defined) t).typeArguments;
    return null;
  }

  /**
   * Returns the TypeMeta of the base of this type, the unknown TypeMeta for unknown types, or
   * <code>null</code>.
   */
  public TypeMeta getDefinedType() {
    // Unknown maps to UnknownTypeMeta.UNKNOWN_TYPE rather than null, so callers can tell an
    // unresolved type from a primitive or function base.
    Type t = getBase();
    if (t instanceof Type.Defined)
      return ((Type.Defined) t).def;
    else if (t instanceof Type.Unknown)
      return UnknownTypeMeta.UNKNOWN_TYPE;
    return null;
  }

  /**
   * Returns the variable of type
   */
  public Variable getVariable() {
    Type t = getBase();
    if (t instanceof Variable)
      return (Variable) t;
    return null;
  }

  /**
   * If the base is a function pointer, returns the return type or <code>null</code>.
   */
  @Deprecated
  public Type getReturnType() {
    Type t = getBase();
    if (t instanceof Type.Function)
      return ((Type.Function) t).ret;
    return null;
  }

  /**
   * If this is a function pointer, returns the argument types, or <code>null</code>.
   */
  @Deprecated
  public Type[] getArgTypes() {
    Type t = getBase();
    if (t instanceof Type.Function)
      return ((Type.Function) t).params;
    return null;
  }

  /**
   * Returns the pointer depth.
   */
  @Deprecated
  public int getPointerDepth() {
    // Counts Pointer layers, references included, and steps through arrays and typedefs without
    // counting them; the applyIndirection example above gives 1.
    int pointerDepth = 0;
    Type t = this;
    for (;;) {
      if (t instanceof Type.Pointer) {
        t = ((Type.Pointer) t).target;
        pointerDepth++;
      } else if (t instanceof Type.Array)
        t = ((Type.Array) t).element;
      else if (t instanceof Type.Typedef)
        t = ((Type.Typedef) t).target;
      else
        break;
    }
    return pointerDepth;
  }

  /**
   * Returns the array dimensionality.
   */
  @Deprecated
  public int getArrayDims() {
    int arrayDims = 0;
    Type t = this;
    // Unlike getPointerDepth, a typedef ends the walk here, so arrays behind a typedef are not
    // counted; the applyIndirection example gives 2.
    for (;;) {
      if (t instanceof Type.Pointer) {
        t = ((Type.Pointer) t).target;
      } else if (t instanceof Type.Array) {
        t = ((Type.Array) t).element;
        arrayDims++;
      } else
        break;
    }
    return arrayDims;
  }

  /**
   * Returns true if this is an array
   */
  @Deprecated
  public boolean hasArrayDims() {
    Type t = this;
    for (;;) {
      // Looks through pointers and typedefs but not arrays, and answers for the first other layer.
      // For example, a pointer to a variable array of INT gives true, and a bare INT gives false.
      if (t instanceof Type.Pointer) {
        t = ((Type.Pointer) t).target;
      } else if (t instanceof Type.Typedef) {
        t = ((Type.Typedef) t).target;
      } else
        return t instanceof Type.Array;
    }
  }

  /**
   * Returns true if this is a pointer or an array whose elements lead to a pointer
   */
  @Deprecated
  public boolean hasPointer() {
    Type t = this;
    for (;;) {
      // True at the first pointer or reference reached by stepping through arrays only; a typedef
      // ends the walk with false.
      if (t instanceof Type.Pointer) {
        return true;
      } else if (t instanceof Type.Array) {
        t = ((Type.Array) t).element;
      } else
        return false;
    }
  }
  
  /**
   * Returns true if this has some kind of indirection, i.e. pointer or array
   */
  @Deprecated
  public boolean hasIndirection() {
    // Only the outermost layer is checked, so a typedef over a pointer gives false.
    return (this instanceof Type.Array) || (this instanceof Type.Pointer);
  }

  /**
   * Returns the length of the array at the given dimension, or -1 if the array has dynamic size.
   */
  @Deprecated
  public int getArrayDimSize(int dim) throws IllegalArgumentException {
    int arrayDims = 0;
    Type t = this;
    for (;;) {
      if (t instanceof Type.Pointer) {
        t = ((Type.Pointer) t).target;
      } else if (t instanceof Type.Array) {
        // Dimensions are counted outermost first. In the applyIndirection example, dim 0 gives 5
        // and dim 1 gives -1 for the variable inner array.
        if (arrayDims == dim) {
          if (t instanceof Type.Array.Fixed)
            return ((Type.Array.Fixed) t).numElements;
          else 
            return -1;
        }
        t = ((Type.Array) t).element;
        arrayDims++;
      } else
        return arrayDims;
    }
  }

  /**
   * Returns the type at some array dimension
   */
  @Deprecated
  public Type getDimensionType(int dim) throws IllegalArgumentException {
    Type t = this;
    // Takes dim + 1 steps through pointers or arrays and stops early at any other kind; e.g. on an
    // array of INT pointers, dim 0 gives the INT pointer and dim 1 gives INT.
    for (int i = 0; i < dim + 1; ++i) {
      if (t instanceof Type.Pointer) {
        t = ((Type.Pointer) t).target;
      } else if (t instanceof Type.Array) {
        t = ((Type.Array) t).element;
      } else
        return t;
    }
    return t;
  }

  /**
   * Returns indirection level
   */
  @Deprecated
  public int getIndirectionLevel() {
    int indirectionLevel = 0;
    Type t = this;
    // Counts pointer and array layers alike and stops at a typedef; the applyIndirection example
    // gives 3.
    for (;;) {
      if (t instanceof Type.Pointer) {
        t = ((Type.Pointer) t).target;
        indirectionLevel++;
      } else if (t instanceof Type.Array) {
        t = ((Type.Array) t).element;
        indirectionLevel++;
      } else
        break;
    }
    return indirectionLevel;
  }

  /**
   * Gets the fully qualified name of this type if a name is associated.
   * <p>
   * For example, the fully qualified name of primitive type <em>byte</em> would be <em>byte</em>.
   */
  @Deprecated
  public String getFullyQualifiedName() {
    // Defined and Unknown bases give the TypeMeta's canonical name. Any other base falls through
    // to the primitive name lookup with getPrimitiveType's result.
    TypeMeta tm = getDefinedType();
    if (tm != null)
      return tm.getCanonicalName();
    return Tools.primitiveTypeToString(getPrimitiveType());
  }

  /**
   * Gets the simple name of this type if a name is associated.
   * <p>
   * For example, the simple name of primitive type <em>byte</em> would be <em>byte</em>.
   */
  @Deprecated
  public String getSimpleName() {
    TypeMeta tm = getDefinedType();
    if (tm != null)
      return tm.getSimpleName();
    // Checked after the TypeMeta lookup, which looks through typedefs, so a typedef over a defined
    // type reports the defined type's name. Only an outermost typedef over another kind of base
    // reports its own name.
    if (this instanceof Typedef)
      return ((Typedef) this).name;
    return Tools.primitiveTypeToString(getPrimitiveType());
  }

}
