/*
 * Reports a user-defined type whose supertypes match a pattern ending in Exception, Attribute or
 * EventArgs while its own simple name does not end that way, e.g. a class named Foo deriving from
 * Exception returns true but FooException returns false.
 */
package cn.com.solbevel.java.structural.impl;

import cn.com.solbevel.java.structural.StructuralMatch;
import cn.com.solbevel.scan.metadata.TypeMeta;

import java.util.regex.Pattern;

/**
 * 规则：名字错误—类名应该以约定的后缀结尾
 */

public class ClassNameConventionsAnalyzer extends StructuralMatch {

    /**
     * Anchored suffix test, used both on supertypes and on the type's own simple name.
     */
    private Pattern typePattern = Pattern.compile(".*(Exception|Attribute|EventArgs)$");
    private Pattern baseTypePattern = Pattern.compile("Exception|Attribute|EventArgs");

    @Override
    public boolean matchTypeMeta(TypeMeta typeMeta) {

        // Types from libraries are never reported; only scanned code is checked.
        if(!typeMeta.isUserDefined()) return false;
        String simpleName = typeMeta.getSimpleName();

        // Both conditions are needed: a matching supertype alone, or an odd name alone, is not
        // reported.
        if (superTypeMetasMatches(typeMeta,typePattern) && !typePattern.matcher(simpleName).matches()){
            return true;
        }else {
            return false;
        }
    }

    @Override
    public String getRuleID() {
        return "DB52D5ED-65B1-42CB-9F2C-18109B8055D0";
    }
}
