/*
 * Flags each type annotated java.lang.Deprecated, unless enclosingTypeIsDeprecated or
 * superTypeIsDeprecated reports true for it. It works on one type's metadata through matchTypeMeta
 * rather than by walking function bodies.
 */
package cn.com.solbevel.java.structural.impl;

import cn.com.solbevel.java.structural.StructuralMatch;
import cn.com.solbevel.scan.metadata.TypeMeta;

public class Obsolete6 extends StructuralMatch {

    @Override
    public boolean matchTypeMeta(TypeMeta typeMeta) {
        if (typeMeta == null) {
            return false;
        }
        if (enclosingTypeIsDeprecated(typeMeta)) {
            return false;
        }
        if (superTypeIsDeprecated(typeMeta)) {
            return false;
        }
        return typeMetaAnnotationsContains(typeMeta, "java.lang.Deprecated");
    }

    @Override
    public String getRuleID() {
        return "82027311-6F16-4CB0-A0CB-B935FAF7A6B6";
    }
}
