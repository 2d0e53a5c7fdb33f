/*
 * Presents a FieldMeta as a storage symbol of kind FIELD by forwarding names, source location,
 * type, enclosing type, language and string form to the wrapped field. Only the namespace is not
 * forwarded; it is always reported as null.
 */
package cn.com.solbevel.scan.metadata;

import cn.com.solbevel.parse.ir.SourceInfo;
import cn.com.solbevel.parse.meta.SymbolKind;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.scan.util.Timer;

public class StaticFieldMeta extends AbstractStorageMeta {
  public StaticFieldMeta(FieldMeta field) {
    Timer.registerObject(this, "StaticFieldMeta");
    this.field = field;
  }

  private final FieldMeta field;

  @Override
  public String getSimpleName() {
    return field.getSimpleName();
  }

  @Override
  public String getAltSimpleName() {
    return field.getAltSimpleName();
  }

  @Override
  public String getCanonicalName() {
    return field.getCanonicalName();
  }

  @Override
  public String getAltCanonicalName() {
    return field.getAltCanonicalName();
  }

  @Override
  public SourceInfo getSourceLocation() {
    return field.getSourceLocation();
  }

  @Override
  public Type getType() {
    return field.getType();
  }

  @Override
  public TypeMeta getEnclosingType() {
    return field.getEnclosingType();
  }

  @Override
  public Namespace getNamespace() {
    // Always null, so callers that walk namespaces must handle a missing namespace for static
    // fields.
    return null;
  }

  /** Return the underlying field. */
  public FieldMeta getField() {
    return field;
  }

  @Override
  public SymbolKind getSymbolKind() {
    return SymbolKind.FIELD;
  }

  @Override
  public Language getSourceLanguage() {
    return field.getSourceLanguage();
  }

  @Override
  public String toString() {
    // Printing matches the wrapped field exactly, so output does not show that this is the storage
    // view.
    return field.toString();
  }
}
