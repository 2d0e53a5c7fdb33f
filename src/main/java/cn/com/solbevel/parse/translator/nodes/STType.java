package cn.com.solbevel.parse.translator.nodes;

import cn.com.solbevel.parse.ir.PrimitiveType;
import cn.com.solbevel.parse.ir.STVisitor;
import cn.com.solbevel.parse.ir.SourceInfoProducer;
import cn.com.solbevel.parse.ir.util.Tools;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * STType - node representing a type; caveats apply.
 */
public class STType extends STNode {

  /**
   * Primitive type, if applicable. Set to null if not.
   */
  private PrimitiveType ptType = null;

  /**
   * Class name, if applicable. Set to null if not.
   */
  private String namedType = null;

  /**
   * True if this is the canonical type for the variable declared.
   */
  private boolean typeVariable = false;

  /**
   * Kind of this type. Only applicable to objects using an identifier or
   * primitive wrapper.
   */
  private STType.Kind kind = STType.Kind.NORMAL;

  /**
   * Number of pointer levels.
   */
  private byte pointerDepth = 0;

  /**
   * Number of array levels.
   */
  private byte arrayDimensions = 0;

  /**
   * If these are nonnull and i is nonnegative and less than arrayDimensions,
   * arrayDimSizes.get(i) is the size for array dimension i.
   */
  private ArrayList<STIndex> arrayDimSizes = null;

  /**
   * A special instance of STType that marks an unknown type. STType that is
   * unknown should not be used, rather the UNKNOWN_TYPE should be used so
   * equality tests are valid.
   */
  public static final STType UNKNOWN_TYPE;
  static {
    UNKNOWN_TYPE = new STType((SourceInfoProducer) null);
    UNKNOWN_TYPE.namedType = "STUnknownType";
  }

  public static enum Kind {
    NORMAL, EXTENDS /* List<? extends X> */, SUPER /* e.g. List<? super X> */, WILD /* e.g., List<?> */
  };

  public STType(int id) {
    this();
  }

  public STType() {
    super();
  }

  public STType(PrimitiveType primitiveType) {
    setPrimitiveType(primitiveType);
  }

  public STType(String name) {
    setNamedType(name);
  }

  public STType(SourceInfoProducer sip) {
    super(sip);
  }

  /**
   * @return the primitiveType
   */
  public PrimitiveType getPrimitiveType() {
    return ptType;
  }

  /**
   * @param ptType
   *          the primitive type to set
   */
  public void setPrimitiveType(PrimitiveType ptType) {
    this.ptType = ptType;
    namedType = null; // We don't want both non-null.
  }

  public STUnresolvedType getUnresolvedType() {
    return (STUnresolvedType) childHead;
  }

  public boolean isFunPtr() {
    return false;
  }

  /**
   * Set the kind of this type.
   * 
   * @param kind
   *          kind of the type.
   */
  public void setKind(STType.Kind kind) {
    this.kind = kind;
  }

  /**
   * Getter for the kind of this type. Only applicable for identifiers or
   * primitive wrappers, this returns the kind of the specified STType.
   * 
   * @return kind of this STType.
   */
  public STType.Kind getKind() {
    return kind;
  }

  /**
   * Returns true if this type is a wildcard, i.e. its kind is not NORMAL.
   */
  public boolean isWild() {
    if (kind != STType.Kind.NORMAL) return true;
    return false;
  }

  /**
   * @param is
   *          True if this is the canonical type for the variable declared.
   */
  public void setTypeVariable(boolean is) {
    typeVariable = is;
  }

  /**
   * @return True if this is the canonical type for the variable declared.
   */
  public boolean isTypeVariable() {
    return typeVariable;
  }

  /**
   * Returns null if this isn't a function pointer.
   */
  public STType[] getFunArgs() {
    return null;
  }

  /** Returns null if this isn't a function pointer. */
  public STType getReturnType() {
    return null;
  }

  /**
   * This clears the child list and drops any unresolved placeholder, so isUnresolvedType becomes
   * false.
   */
  public void resolve(String namedType) {
    if (childHead != null) {
      childTail = childHead = null;
    }
    // Names are interned, so equal names share one String instance. A null name throws here.
    this.namedType = namedType.intern();
  }

  public void resolve(PrimitiveType ptType) {
    if (childHead != null) {
      childTail = childHead = null;
    }
    this.ptType = ptType;
  }

  /**
   * For a named type, returns its identifier. Returns null otherwise.
   */
  public String getNamedType() {
    return namedType;
  }

  /** Set the class name of this type. */
  public void setNamedType(String namedType) {
    this.namedType = namedType.intern();
    ptType = null; // We don't want both non-null.
  }

  /** Returns the number of pointer levels. */
  public int getPointerDepth() {
    return pointerDepth;
  }

  /** Returns the number of array levels. */
  public int getArrayDimensions() {
    return arrayDimensions;
  }

  /**
   * STIndex for an array dimension.
   * 
   * @param i
   *          array dimension
   */
  public STIndex getArrayDimSize(int i) {
    // This returns null for an index outside 0..arrayDimensions-1, even if the list holds an entry
    // there.
    if ((arrayDimSizes == null) || (i < 0) || (i > arrayDimensions - 1)) { return null; }
    return arrayDimSizes.get(i);
  }

  /**
   * Convert the array dimension sizes to integer values. Any non-literal sizes
   * are denoted -1.
   * 
   * @return array of array dimension sizes, from major to minor.
   */
  public int[] getStaticDimSizes() {
    if (arrayDimSizes == null) return null;
    // The length follows the list of recorded sizes, not arrayDimensions. For a[3][n] the result
    // is {3, -1}.
    int result[] = new int[arrayDimSizes.size()];
    for (int i = 0; i < result.length; i++) {
      STIndex idx = arrayDimSizes.get(i);
      if ((idx == null) || !(idx.getExpression() instanceof STLiteralExp)) {
        result[i] = -1;
        continue;
      }
      STLiteralExp exp = (STLiteralExp) idx.getExpression();
      result[i] = exp.getNumber().intValue();
    }
    return result;
  }

  /**
   * Set the array dimension size.
   * 
   * @param i
   *          dimension
   * @param size
   *          array index
   */
  public void setArrayDimSize(int i, STIndex size) {
    if (size != null) {
      size.setParent(this);
    }
    if (arrayDimSizes == null) {
      // The list grows with null entries up to index i. Setting i = 2 on an empty list gives
      // [null, null, size].
      arrayDimSizes = new ArrayList<STIndex>(i + 1);
    } else {
      arrayDimSizes.ensureCapacity(i + 1);
    }
    while (!(arrayDimSizes.size() > i)) {
      arrayDimSizes.add(null);
    }
    arrayDimSizes.set(i, size);
  }

  /**
   * Set the pointer depth value.
   */
  public void setPointerDepth(int depth) {
    // The depth is stored as a byte, so values above 127 wrap: 128 becomes -128.
    pointerDepth = (byte) depth;
  }

  /**
   * Set the array dimension value.
   */
  public void setArrayDimensions(int d) {
    // This uses the same byte narrowing as the pointer depth.
    arrayDimensions = (byte) d;
  }

  public boolean isPrimitiveType() {
    if ((ptType != null) && !isFunPtr()) return true;
    return false;
  }

  public boolean isNamedType() {
    if ((namedType != null) && !isFunPtr()) return true;
    return false;
  }

  /** Return true when the named type is unresolved. */
  public boolean isUnresolvedType() {
    return (childHead instanceof STUnresolvedType);
  }

  public void addChild(STNode child) {
    // Child types stay as children, as with a function pointer's return and argument types. An
    // index becomes the size of the next array dimension and raises arrayDimensions by one.
    if (child instanceof STType) super.addChild(child);
    else if (child instanceof STIndex) setArrayDimSize(arrayDimensions++,
        (STIndex) child);
    else if (child instanceof STUnresolvedType) addChild((STUnresolvedType) child);
    else
      throw new RuntimeException("Invalid child node" +
          child.getClass().getName() + " at: " + child.getSourceInfo());
  }

  public void addChild(STUnresolvedType child) {
    super.addChild(child);
  }

  public String toString() {
    // For example, a primitive type with two pointer levels and one array level prints its name
    // followed by "**[]" inside the parentheses.
    StringBuffer b = new StringBuffer(super.toString()).append(" (");
    if (namedType != null) b.append(namedType);
    else if (ptType != null) b.append(Tools.primitiveTypeToString(ptType));
    else
      b.append("UNRESOLVED");
    for (byte p = 0; p < pointerDepth; p++)
      b.append('*');
    for (byte a = 0; a < arrayDimensions; a++)
      b.append("[]");
    return b.append(')').toString();
  }

  protected STNode cloneStart(STNode cloneRoot) {
    STType dest;
    // isFunPtr selects the subclass so the copy keeps function-pointer behaviour. The fields are
    // copied one by one below.
    if (isFunPtr()) dest = new STFunPtrType();
    else
      dest = new STType();
    dest.setSourceInfo(getSourceInfo());
    dest.pointerDepth = pointerDepth;
    dest.arrayDimensions = arrayDimensions;
    dest.kind = kind;
    dest.namedType = namedType;
    dest.ptType = ptType;
    dest.typeVariable = typeVariable;
    if (arrayDimSizes != null) {
      dest.arrayDimSizes = new ArrayList<STIndex>(arrayDimSizes.size());
      // Size indexes are cloned rather than shared, and null gaps stay null.
      for (STIndex idx : arrayDimSizes) {
        if (idx != null) dest.arrayDimSizes
            .add((STIndex) idx.clone());
        else
          dest.arrayDimSizes.add(null);
      }
    }
    nodeCloneStart(cloneRoot, dest);
    return dest;
  }

  protected void cloneFinish(STNode cloneRoot) {
    nodeCloneFinish(cloneRoot);
  }

  public Object accept(STVisitor visitor, Object data) {
    return visitor.visit(this, data);
  }

  /**
   * Two types are equal when pointer depth and array dimensions match and they
   * have the same named type, or both have no named type and the same
   * primitive type; two function pointers also need the same return and
   * argument types. UNKNOWN_TYPE never equals anything.
   */
  public boolean equals(Object obj) {
    if (obj == UNKNOWN_TYPE) return false;
    if (obj instanceof STType) {
      STType o = (STType) obj;
      // Kind, the type-variable flag and the dimension sizes take no part in equality.
      if ((pointerDepth != o.pointerDepth)
          || (arrayDimensions != o.arrayDimensions)) return false;
      if (namedType != null) {
        if ((o.namedType == null) || !(namedType.equals((o.namedType)))) return false;
        return true;
      }
      // When neither side has a named type, the primitive types are compared by reference. Two
      // types with neither set and equal depths are equal, unless both are function pointers
      // with other return or argument types.
      if ((o.namedType != null) || (ptType != o.ptType)) return false;
      if (isFunPtr() && o.isFunPtr()) return getReturnType().equals(o.getReturnType())
          && Arrays.equals(getFunArgs(), o.getFunArgs());
      return true;
    }
    return false;
  }

  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + arrayDimensions;
    result = prime * result + ((namedType == null) ? 0 : namedType.hashCode());
    result = prime * result + pointerDepth;
    result = prime * result + ((namedType != null || ptType == null) ? 0 : ptType.hashCode());
    return result;
  }

  /** A node that marks a function pointer type. */
  public static class STFunPtrType extends STType {
    private STFunPtrType() {
      super();
      // A function pointer always starts at one pointer level.
      setPointerDepth(1);
    }

    public STFunPtrType(STType returnType) {
      super();
      setPointerDepth(1);
      addChild(returnType);
    }

    public boolean isFunPtr() {
      return true;
    }

    public STType[] getFunArgs() {
      // The first child is the return type and the remaining children are the arguments in order,
      // so a single child gives an empty array.
      STNode n = childHead.next;
      int childCount = getChildCount();
      STType funArgs[] = new STType[childCount - 1];
      for (int i = 0; i < funArgs.length; i++) {
        funArgs[i] = (STType) n;
        n = n.next;
      }
      return funArgs;
    }

    public STType getReturnType() {
      return (STType) childHead;
    }
  }
}
