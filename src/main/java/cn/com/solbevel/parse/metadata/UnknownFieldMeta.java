/*
 * Single shared placeholder field named '~unknown~', of unknown type, owned by the unknown type,
 * without modifiers.
 */
package cn.com.solbevel.parse.metadata;

import cn.com.solbevel.parse.ir.IRModifierSet;

public class UnknownFieldMeta extends FieldMeta {

    public static final UnknownFieldMeta UNKNOWN_FIELD = new UnknownFieldMeta();

    private UnknownFieldMeta() {
        super(UnknownTypeMeta.UNKNOWN_TYPE, "~unknown~", Type.UNKNOWN, IRModifierSet.EMPTY, null);
    }

}
