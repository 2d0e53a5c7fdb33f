package cn.com.solbevel.scan.ir.nodes;

import cn.com.solbevel.parse.ir.SourceInfoProducer;
import cn.com.solbevel.scan.ir.IRVisitor;
import cn.com.solbevel.scan.ir.nodes.data.IRDereferenceData;
import cn.com.solbevel.scan.meta.Symbol;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.model.AccessPath;

import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents a dereferenced pointer location.  Used in languages where
 * location expressions are basically L-values, i.e., C/C++.
 */
public class IRDereference extends IRLocation {

  private IRDereferenceData nodeData;

  public IRDereference() {}

  public void setNodeData(IRDereferenceData nodeData) {
    this.nodeData = nodeData;
  }

  public IRDereference(final SourceInfoProducer sip) {
    super(sip);
  }

  public IRDereference(final SourceInfoProducer sip, IRLocation base) {
    super(sip);
    setBase(base);
  }

  @Override
  protected void initNodeData() {
    nodeData = new IRDereferenceData();
  }

  @Override
  public IRDereferenceData getNodeData() {
    return nodeData;
  }

  @Override
  public IRDereference clone() {
    IRDereference retVal = new IRDereference(this);
    // The base is cloned because setBase reparents it. Sharing the base would detach it from the
    // original.
    retVal.setBase(getBase().clone());
    cloneAnnotations(retVal);
    return retVal;
  }

  @Override
  public <P, R> R accept(IRVisitor<P, R> visitor, P data) {
    return visitor.visit(this, data);
  }

  @Override
  protected String getDetailString() {
    // A base whose detail string is p gives *p.
    return "*" + getBase().getDetailString();
  }

  public IRLocation getBase() {
    return getNodeData().getBase();
  }

  @Override
  protected IRLocation getBaseLocation() {
    return getBase();
  }

  @Override
  @NotNull
  public Type getTypeAsWritten(boolean ignoreCasts) {
    // use the type cast, if there is one
    if (!ignoreCasts && hasTypeCast()) {
      return getTypeCast().getType();
    }

    // if not, resolve the type based on the pointer's type
    final Type baseType;

    // A cast on the base takes priority over its written type. The base's own lookup passes
    // ignoreCasts = true, so the cast has to be checked here.
    if (getBase().hasTypeCast()) {
      baseType = getBase().getTypeCast().getType();
    } else {
      baseType = getBase().getTypeAsWritten(true);
    }

    // A pointer yields its target type and an array yields its element type. Every other base type
    // yields the unknown type.
    if (baseType instanceof Type.Pointer) {
      return ((Type.Pointer) baseType).getTarget();
    } else if (baseType instanceof Type.Array) {
      return ((Type.Array) baseType).getElement();
    } else if (baseType instanceof Type.Unknown) {
      return Type.UNKNOWN;
    } else {
      return Type.UNKNOWN;
    }
  }

  @Override
  @Nullable
  protected Pair<Symbol, AccessPath> getLocationComponents() {
    final Pair<Symbol, AccessPath> base = getBase().getLocationComponents();
    if (base == null) {
      return null;
    }
    // The root symbol stays the same and DEREFERENCE is appended to the base's access path. A null
    // from the base means the location cannot be resolved, and that null is passed on.
    return Pair.of(
        base.getLeft(),
        AccessPath.compose(base.getRight(), AccessPath.DEREFERENCE)
    );
  }

  @Override
  public Symbol getDecl() {
    // not really valid
    return null;
  }

  /**
   * Attach an IRLocation as the base of this dereference node.
   *
   * @param base Base location node.
   */
  public void setBase(final IRLocation base) {
    nodeData.setBase(base);
    base.setParent(this);
    // Unless a column was set explicitly, the dereference takes its start column from the base.
    if (!columnIsExplicit()) {
      setColumn(base.getColumnStart());
    }
    dirty();
  }


  @Override
  public IRNode getChild(int i) {
    switch (i) {
      case 0:
        return getBase();
      default:
        throw new IndexOutOfBoundsException(String.valueOf(i));
    }
  }

  @Override
  public final int getChildCount() {
    return 1;
  }


  @Override
  public int indexOf(IRNode child) {
    if (child == getBase()) {
      return 0;
    } else {
      return -1;
    }
  }

  @Override
  public void replaceChild(IRNode child, IRNode newOne) {
    if (child == getBase()) {
      setBase((IRLocation) newOne);
      // The new base is attached before the old one is detached, the same order as in the other
      // single-child nodes.
      child.setParent(null);
    } else {
      throw new IllegalArgumentException(child.toString());
    }
  }

  @Override
  public void addChild(IRNode child) {
    // should not be replacing an existing child on non-Replaceables
    assert getBase() == null;
    // This is valid only while no base is set. The child must be an IRLocation.
    setBase((IRLocation)child);
  }

  /**
   * Indicate whether this dereference is skipped when computing the
   * structural base. In C, only a dereference that is the base of an
   * array access is skipped.
   */
  @Override
  public boolean isStructuralSkipDeref() {
    // In C, a dereference is skipped only when it is the base of an array access. In any other
    // language it is always skipped.
    if (getLanguage().isC() && (getParent() instanceof IRArrayAccess &&
        ((IRArrayAccess) getParent()).getBase() == this)) {
      return true;
    } else if (getLanguage().isC()) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * Gets the base of a structural location
   */
  @Override
  protected IRNode getStructuralBase(boolean skipArrayAccess) {
    // A skipped dereference hands off to its base, so a chain of skipped dereferences resolves to
    // the first node that is not skipped.
    return isStructuralSkipDeref() ? getBase()
                                     .getStructuralBase(skipArrayAccess) : this;
  }
}
