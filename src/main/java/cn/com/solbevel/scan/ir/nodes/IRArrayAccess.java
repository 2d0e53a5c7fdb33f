/*
 * Abstract base for array-access locations with two children: the base location at index 0 and the
 * index expression at index 1. Both are kept in an IRArrayAccessData record supplied by the
 * subclass. The setters reparent the new child and mark the node dirty, and setting the base also
 * copies the base's source info onto this node. addChild fills the children in order while a tree
 * is being built. The element type is derived from the base's type, looking through typedefs when
 * needed.
 */
package cn.com.solbevel.scan.ir.nodes;

import cn.com.solbevel.parse.ir.SourceInfoProducer;
import cn.com.solbevel.scan.ir.IRVisitor;
import cn.com.solbevel.scan.ir.nodes.data.IRArrayAccessData;
import cn.com.solbevel.scan.meta.Symbol;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.model.AccessPath;

import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** An array access (base[index]) where base is a location. */
public abstract class IRArrayAccess extends IRLocation {

  // ////////////////////////////////////////////////////////////////////////////
  // Constructors
  // ////////////////////////////////////////////////////////////////////////////

  /** Default constructor for subclasses. */
  public IRArrayAccess() {
  }

  /**
   * setBase and setIndex write through getNodeData, so the subclass's data record must already be
   * available at this point.
   */
  public IRArrayAccess(SourceInfoProducer sip, IRLocation base, IRExpression index) {
    super(sip);
    setBase(base);
    setIndex(index);
  }

  @Override
  public abstract IRArrayAccessData getNodeData();
  
  @Override
  public abstract IRArrayAccess clone();

  // //////////////////////////////////////////////////////////////////////////////
  // IRLocation methods
  // //////////////////////////////////////////////////////////////////////////////

  /** Returns the base of this array access. For multi-dim arrays, this is the part
   * before the first [...]. */
  public IRLocation getBase() {
    return getNodeData().getBase();
  }

  @Override
  protected IRLocation getBaseLocation() {
    return getBase();
  }

  /** Returns the expression in the first set of []'s (ignoring other dimensions). */
  public IRExpression getIndex() {
    return getNodeData().getIndex();
  }

  @NotNull @Override public Type getTypeAsWritten(boolean ignoreCasts) {
    if (!ignoreCasts && hasTypeCast()) return getTypeCast().getType();
    // A cast on the base wins. Otherwise the base's own type is read with its casts ignored.
    IRType cast = getBase().getTypeCast();
    Type t = cast != null ? cast.getType() : getBase().getTypeAsWritten(true);
    // An array type yields its element directly. Only if the type is not already an array are all
    // typedefs unwrapped and checked again, so a typedef naming an int array yields int. Anything
    // else, such as a pointer base, gives UNKNOWN.
    if (t instanceof Type.Array) {
      return ((Type.Array) t).getElement();
    }
    t = t.unwrapAllTypedefs();
    if (t instanceof Type.Array) {
      return ((Type.Array) t).getElement();
    }
    return Type.UNKNOWN;
  }

  @Override @Nullable
  protected abstract Pair<Symbol,AccessPath> getLocationComponents();

  @Override
  public Symbol getDecl() {
    // No declaration is reported for an array element location.
    return null;
  }
 
  // ////////////////////////////////////////////////////////////////////////////
  // IRArrayAccess methods
  // ////////////////////////////////////////////////////////////////////////////

  public void setBase(IRLocation base) {
    getNodeData().setBase(base);
    base.setParent(this);
    // Adjust source info
    setSourceInfo(base.getSourceInfo());
    dirty();
  }

  public void setIndex(IRExpression index) {
    getNodeData().setIndex(index);
    index.setParent(this);
    dirty();
  }

  // ////////////////////////////////////////////////////////////////////////////
  // Internal methods
  // ////////////////////////////////////////////////////////////////////////////

  @Override
    public int indexOf(IRNode child) {
    if (child == getBase()) {
      return 0;
    } else if (child == getIndex()) {
      return 1;
    } else {
      return -1;
    }
  }

  @Override
    public IRNode getChild(int i) {
    switch (i) {
    case 0: return getBase();
    case 1: return getIndex();
    default: throw new IndexOutOfBoundsException(i+"");
    }
  }

  @Override
    public final int getChildCount() {
    return 2;
  }

  @Override
    public void replaceChild(IRNode child, IRNode newOne) {
    // Children are matched by identity. The old child is detached only after the setter has
    // attached the replacement, and an unknown child throws before anything changes.
    if (child == getBase()) {
      setBase((IRLocation) newOne);
    } else if (child == getIndex()) {
      setIndex((IRExpression) newOne);
    } else {
      throw new IllegalArgumentException(child.toString());
    }
    child.setParent(null);
  }

  @Override
    public void addChild(IRNode child) {
    // The base is filled first, then the index, and a third child is rejected.
    if (getBase() == null) {
      // Set base
      setBase((IRLocation) child);
    } else if (getIndex() == null) {
      // Set index
      setIndex((IRExpression) child);
    } else {
      throw new IllegalArgumentException(child.toString());
    }
  }

  @Override
  protected Type getStructuralNstType() { return getTypeAsWritten(); }

  @Override
  protected IRNode getStructuralBase(boolean skipArrayAccess) {
    // With skipArrayAccess true, the walk continues through the base, so nested accesses such as
    // a[i][j] resolve to the base's structural base. Otherwise this access is its own structural
    // base.
    return skipArrayAccess ? getBase().getStructuralBase(true) : this;
  }

  @Override
  public <P, R> R accept(IRVisitor<P, R> visitor, P data) {
    return visitor.visit(this, data);
  }
  
  public IRLocation getDereferencedBase() {
	    return IRLocation.dereferenceIfNeeded(getBase());
	  }

}
