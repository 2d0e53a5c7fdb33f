/*
 * Flags a method when it is public, carries the System.Web.Mvc.HttpPostAttribute annotation and
 * lacks System.Web.Mvc.ValidateAntiForgeryTokenAttribute. The inherited framework calls
 * matchFunMeta for each method, and getRuleID supplies the rule key that a hit is reported under.
 */
package cn.com.solbevel.java.structural.impl;

import cn.com.solbevel.java.structural.StructuralMatch;
import cn.com.solbevel.scan.metadata.FunMeta;

public class CrossSiteRequestForgeryAnalyzer extends StructuralMatch {

    @Override
    public boolean matchFunMeta(FunMeta funMeta) {
        if (funMeta.isPublic()
                && funMetaAnnotationsContains(funMeta, "System.Web.Mvc.HttpPostAttribute")
                && !funMetaAnnotationsContains(funMeta, "System.Web.Mvc.ValidateAntiForgeryTokenAttribute")) {
            return true;
        }

        return false;
    }

    @Override
    public String getRuleID() {
        return "0DF7D9D6-1933-4313-B16B-ED1899C9D7DF";
    }
}
