/*
 * Fields that DynamicTypeMeta creates on demand; it adds no behaviour beyond FieldMeta.
 */
package cn.com.solbevel.scan.metadata;

import cn.com.solbevel.parse.ir.IRModifierSet;

public class DynamicFieldMeta extends FieldMeta
{
    public DynamicFieldMeta(TypeMeta enclosingType, String name, Type type, IRModifierSet modifiers)
    {
        super(enclosingType, name, type, modifiers);
    }
}
