/*
 * Provides one shared field with the name "~unknown~", unknown type and no modifiers, owned by the
 * unknown type, that reports no storage meta.
 */
package cn.com.solbevel.scan.metadata;

import cn.com.solbevel.parse.ir.IRModifierSet;

/** Placeholder FieldMeta for unknown fields. */
public class UnknownFieldMeta extends FieldMeta {

  private UnknownFieldMeta() {
    super(UnknownTypeMeta.getUnknownType(), "~unknown~", Type.UNKNOWN, IRModifierSet.EMPTY);
  }

  @Override
  public StorageMeta getStorageMeta() {
    return null;
  }

  public static final UnknownFieldMeta UNKNOWN_FIELD = new UnknownFieldMeta();
}
