/*
 * Flags user-defined types that carry the System.Web.Mvc.NoAsyncTimeoutAttribute annotation. The
 * framework calls matchTypeMeta for each type, and a null or non-user-defined type is never
 * matched.
 */
package cn.com.solbevel.java.structural.impl;

import cn.com.solbevel.java.structural.StructuralMatch;
import cn.com.solbevel.scan.metadata.TypeMeta;

public class DenialOfServiceAnalyzer_R1 extends StructuralMatch {

    @Override
    public boolean matchTypeMeta(TypeMeta typeMeta) {
        if (typeMeta == null || !typeMeta.isUserDefined()) {
            return false;
        }

        if (!typeMetaAnnotationsContains(typeMeta, "System.Web.Mvc.NoAsyncTimeoutAttribute")) {
            return false;
        }

        return true;
    }

    @Override
    public String getRuleID() {
        return "90A18F16-93A6-4E36-B001-2C57F4711200";
    }
}
