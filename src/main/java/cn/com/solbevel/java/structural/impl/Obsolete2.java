/*
 * Flags a static field whose declared type is annotated java.lang.Deprecated. The check is skipped
 * when the field's declaring type is deprecated, or when enclosingTypeIsDeprecated or
 * superTypeIsDeprecated reports true for it. A field whose type is its own declaring type is also
 * skipped. Instance fields are never flagged.
 */
package cn.com.solbevel.java.structural.impl;

import cn.com.solbevel.java.structural.StructuralMatch;
import cn.com.solbevel.scan.metadata.FieldMeta;
import cn.com.solbevel.scan.metadata.TypeMeta;

public class Obsolete2 extends StructuralMatch {

    @Override
    public boolean matchFieldMeta(FieldMeta fieldMeta) {
        if (fieldMeta == null) {
            return false;
        }
        if (!fieldMeta.isStatic()) {
            return false;
        }
        TypeMeta enclosingType = fieldMeta.getEnclosingType();
        if (enclosingType == null) {
            return false;
        }
        if (typeMetaAnnotationsContains(enclosingType, "java.lang.Deprecated")) {
            return false;
        }
        if (enclosingTypeIsDeprecated(enclosingType)) {
            return false;
        }
        if (superTypeIsDeprecated(enclosingType)) {
            return false;
        }
        TypeMeta varTypeMeta = getFieldTypeMeta(fieldMeta);
        if (varTypeMeta == null) {
            return false;
        }
        // Identity comparison: a field of the same type as its declaring class is excluded here,
        // before the annotation test.
        if (varTypeMeta == enclosingType) {
            return false;
        }
        return typeMetaAnnotationsContains(varTypeMeta, "java.lang.Deprecated");
    }

    @Override
    public String getRuleID() {
        return "17D31222-751D-4C26-A973-2DAFBF2BA495";
    }

}
