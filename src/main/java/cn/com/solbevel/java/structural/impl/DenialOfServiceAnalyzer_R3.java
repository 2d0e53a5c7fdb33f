/*
 * Flags any method annotated with System.Web.Mvc.NoAsyncTimeoutAttribute, whatever its visibility.
 * The framework calls matchFunMeta for each method, and a null one is never matched.
 */
package cn.com.solbevel.java.structural.impl;

import cn.com.solbevel.java.structural.StructuralMatch;
import cn.com.solbevel.scan.metadata.FunMeta;

public class DenialOfServiceAnalyzer_R3 extends StructuralMatch {

    @Override
    public boolean matchFunMeta(FunMeta funMeta) {
        if (funMeta == null) {
            return false;
        }

        if (!funMetaAnnotationsContains(funMeta, "System.Web.Mvc.NoAsyncTimeoutAttribute")) {
            return false;
        }

        return true;
    }

    @Override
    public String getRuleID() {
        return "7F2CB6DF-0206-432B-94FD-393C5AB3AC37";
    }
}
