package cn.com.solbevel.scan.ir.nodes;

import cn.com.solbevel.messaging.MessageManager;
import cn.com.solbevel.parse.ir.IRModifiers;
import cn.com.solbevel.parse.ir.SourceInfoProducer;
import cn.com.solbevel.scan.ir.IRVisitor;
import cn.com.solbevel.scan.ir.nodes.data.IRFieldAccessData;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.scan.meta.Symbol;
import cn.com.solbevel.scan.metadata.FieldMeta;
import cn.com.solbevel.scan.metadata.NameTable;
import cn.com.solbevel.scan.metadata.StorageMeta;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.metadata.UnknownFieldMeta;
import cn.com.solbevel.scan.metadata.UnknownTypeMeta;
import cn.com.solbevel.scan.model.AccessPath;
import cn.com.solbevel.scan.util.collections.LockingSet;

import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Common base class for IR nodes that access fields.
 *
 */
public abstract class IRFieldAccess extends IRLocation {

  public IRFieldAccess() {
  }

  /**
   * Construct a field access node from an already resolved field.
   *
   * @param resolution Resolved field meta.
   */
  protected IRFieldAccess(
      final SourceInfoProducer sip, @NotNull final FieldMeta resolution
  ) {
    super(sip);
    // The enclosing-type node is built from the resolved field and parented here. Storing the
    // resolution up front means getFieldResolution never has to look it up.
    getNodeData().setType(
        new IRType(sip, Type.get(resolution.getEnclosingType()))
    );
    getNodeData().getType().setParent(this);
    getNodeData().setName(resolution.getSimpleName());
    getNodeData().setFieldResolution(resolution);
  }

  protected IRFieldAccess(final SourceInfoProducer sip, @NotNull
      final IRType type, final @NotNull String name) {
    super(sip);
    // The resolution is left unset here and is resolved lazily from the type and name on first
    // use.
    getNodeData().setType(type);
    type.setParent(this);
    getNodeData().setName(name);
  }

  protected IRFieldAccess(SourceInfoProducer sip) {
    super(sip);
  }

  @Override
  public abstract IRFieldAccessData getNodeData();

  @Override
  public abstract IRFieldAccess clone();

  /**
   * Get the address location instance for this field access.
   *
   * @return the location instance for this field access, or null for access
   * to global fields.
   */
  public abstract IRLocation getInstance();

  @Override
  protected abstract IRLocation getBaseLocation();

  /**
   * Get the type declaring this field.
   *
   * @return the declaring type node for this field access.
   */
  public IRType getEnclosingType() {
    return getNodeData().getType();
  }

  /**
   * Get the field's simple name.
   *
   * @return the simple name for this field access.
   */
  @Override
  public String getName() {
    return getNodeData().getName();
  }

  /**
   * Get the field's alternative simple name, if it exists. If it does not, will
   * return null.
   *
   * @return the alternative simple name for this field access.
   */
  public String getAltName() {
    FieldMeta fm = getFieldResolution();
    // This compares identity with the shared unknown-field instance, unlike the instanceof checks
    // used elsewhere in this class.
    if (fm != UnknownFieldMeta.UNKNOWN_FIELD) {
      return fm.getAltSimpleName();
    }
    return null;
  }

  /**
   * Convenience method to get the alternate simple name, if it exists and if
   * not return the simple name
   *
   * @return the alternative name, if it exists, else the simple name of this
   * field.
   */
  public String getAltNameOrSimpleName() {
    String altName = getAltName();
    return altName != null ? altName : getName();
  }


  /**
   * Resolve a field reference with a given name relative to a given type meta.
   *
   * @param tm        the type metadata for which you wish to resolve a
   *                  referenced
   *                  field. If null, the unknown type is used.
   * @param fieldName name of the field you wish to resolve. May not be
   *                  null.
   * @return an FieldMeta instance which corresponds to a field in the
   * specified type. If such a metadata object does not exist, then a non-null
   * but unresolved stand-in will be returned.
   */
  @NotNull
  public static FieldMeta resolveFieldAccess(
      @Nullable TypeMeta tm, @NotNull String fieldName
  ) {
    // A null type is replaced by the unknown type, so both the lookup and the warning text always
    // have a type to name.
    if (tm == null) {
      tm = UnknownTypeMeta.getUnknownType();
    }
    FieldMeta fm = tm.getField(fieldName);
    if (fm == null) {
      fm = UnknownFieldMeta.UNKNOWN_FIELD;

      // Issue a warning that we have not located a field.
      final String fieldString =
          tm.getCanonicalName() + "." + fieldName;
      // The set is static. Only the first failed lookup of a given Type.field string is logged,
      // and later failures for the same pair are silent.
      if (
          ALREADY_WARNED_FIELDS.add(fieldString)
          ) { // report once per field
        MessageManager.log(
            "Unable to locate field metadata for field " + fieldName + " in " +
            "type " + tm.getCanonicalName()
        );
      }
    }
    return fm;
  }

  @NotNull
  public static FieldMeta resolveFieldAccess(
      @NotNull String className,
      @NotNull Language lang,
      @NotNull String fieldName
  ) {
    return resolveFieldAccess(
        NameTable.getBACKEND().getType(className, lang),
        fieldName
    );
  }

  /**
   * Convenience method to get the associated FieldMeta for this field
   * reference. Unlike {@link IRFieldAccess#getFieldResolutionOrNull()} when
   * the metadata is not resolved, this will return a non-resolved metadata
   * instance.
   *
   * @return a FieldMeta instance which corresponds to this field access. (Non-
   * null, but possibly not resolved.)
   */
  @NotNull
  public synchronized FieldMeta getFieldResolution() {
    // The result is computed once and cached in the node data. With no enclosing type the unknown
    // field is cached instead, so it is never retried. Synchronization keeps concurrent callers
    // from resolving twice.
    if (getFieldResolutionOrNull() == null) {
      final IRType type = getEnclosingType();
      if (type != null) {
        getNodeData().setFieldResolution(resolveFieldAccess(
            getEnclosingType().getNamedType(), getLanguage(), getName()
        ));
      } else {
        getNodeData().setFieldResolution(
            UnknownFieldMeta.UNKNOWN_FIELD
        );
      }
      dirty();
    }
    return getFieldResolutionOrNull();
  }

  /**
   * Convenience method to get the associated FieldMeta for this field
   * reference. Unlike {@link #getFieldResolution()}, if the field
   * metadata is not yet resolved this
   * method will return null.
   *
   * @return the associated FieldMeta instance associated with this field
   * reference or null if it has not yet been resolved.
   */
  @Nullable
  public synchronized FieldMeta getFieldResolutionOrNull() {
    return getNodeData().getFieldResolution();
  }

  @Override
  @Nullable
  protected Pair<Symbol, AccessPath>
  getLocationComponents() {
    final FieldMeta fm = getFieldResolution();
    // An unresolved field gives no location.
    if (fm instanceof UnknownFieldMeta) {
      return null;
    } else if (getInstance() == null) {
      // static field access
      StorageMeta sm = fm.getStorageMeta();
      return Pair.of(
          (Symbol) sm,
          AccessPath.IDENTITY
      );
    } else {
      final Pair<Symbol, AccessPath> base =
          getInstance().getLocationComponents();
      // If the instance cannot be resolved, the root symbol is null but the field step is still
      // recorded, so the path is just the field access.
      if (base == null) {
        return Pair.of(
            null, // todo: fix for super
            AccessPath.compose(
                AccessPath.IDENTITY, new AccessPath.FieldAccess(fm)
            )
        );
      }
      // For p->f the instance *p gives (p, [DEREFERENCE]), and the result is (p, [DEREFERENCE,
      // f]).
      return Pair.of(
          base.getLeft(),
          AccessPath.compose(
              base.getRight(), new AccessPath.FieldAccess(fm)
          )
      );
    }
  }

  @Override
  @NotNull
  public Type getTypeAsWritten(boolean ignoreCasts) {
    if (!ignoreCasts && hasTypeCast()) {
      return getTypeCast().getType();
    }
    // Without a cast, the type comes from the field metadata, which is the unknown field's type
    // when the lookup failed.
    return getFieldResolution().getType();
  }

  @Override
  public String getDetailString() {
    if (getInstance() == null) {
      final FieldMeta fm = getFieldResolution();
      if (fm instanceof UnknownFieldMeta) {
        // An unresolved static field has no detail string.
        return null;
      } else {
        return fm.getCanonicalName();
      }
    } else {
      IRLocation instLoc = getInstance();
      if (instLoc == null) {
        return null;
      }
      String instString = instLoc.getDetailString();
      // If the instance has no detail string, neither does the access. Otherwise the result has
      // the form instance.field, such as obj.count.
      if (instString == null) {
        return null;
      }
      String fieldString = getFieldResolution().getSimpleName();
      return instString + "." + fieldString;
    }
  }

  @Override
  public String toString() {
    return super.toString() + "(" + getName() + ")";
  }

  @Override
  public Symbol getDecl() {
    return getFieldResolution();
  }


  @Override
  public IRNode getChild(int i) {
    switch (i) {
      case 0:
        return getEnclosingType();
      default:
        throw new IndexOutOfBoundsException(String.valueOf(i));
    }
  }

  @Override
  public abstract int getChildCount();

  @Override
  public int indexOf(IRNode child) {
    if (child == getEnclosingType()) {
      return 0;
    } else {
      return -1;
    }
  }

  @Override
  public void replaceChild(IRNode child, IRNode newOne) {
    if (child == getEnclosingType()) {
      // The enclosing-type child can be read but never replaced.
      throw new UnsupportedOperationException();
    } else {
      throw new IllegalArgumentException(child.toString());
    }
  }

  /**
   * Create an appropriate field access node for the given instance, type and
   * name.  This method handles the choice between static and
   * non-static field access.
   *
   * @param instance Instance that is being accessed.
   * @param type     Field's type node.
   * @param name     Field name.
   */
  public static IRFieldAccess create(
      final SourceInfoProducer sip,
      final IRLocation instance,
      final IRType type,
      final String name
  ) {
    // A null instance always produces a static access. Any other instance produces a non-static
    // access.
    if (instance == null) {
      return new IRStaticFieldAccess(sip, type, name);
    } else {
      return new IRNonstaticFieldAccess(sip, instance, type, name);
    }
  }

  @Override
  public <P, R> R accept(final IRVisitor<P, R> visitor, final P data) {
    return visitor.visit(this, data);
  }

  /**
   * Return true if this is an access to an environment-defined value.
   */
  public boolean isEnvironmentAccess() {
    FieldMeta fm = getFieldResolution();
    return fm.checkModifiers(IRModifiers.ENVIRONMENT);
  }

  /**
   * Get the instance upon which the field is accessed.  If the instance is
   * a dereference of a pointer, the pointer is the instance.
   */
  public IRLocation getDereferencedInstance() {
    return IRLocation.dereferenceIfNeeded(getInstance());
  }

  private static final LockingSet<String> ALREADY_WARNED_FIELDS =
      new LockingSet<>();
}
