/*
 * Reports user-defined types that pass the supertype check for System.ICloneable, except those
 * whose supertypes match System.Delegate or System.MulticastDelegate.
 */
package cn.com.solbevel.java.structural.impl;

import cn.com.solbevel.java.structural.StructuralMatch;
import cn.com.solbevel.scan.metadata.TypeMeta;

import java.util.regex.Pattern;

/**
 *
 * 规则：错误地使用ICloneable 接口
 *
 *
 *
 */

public class ClassImplementsICloneableAnalyzer extends StructuralMatch {

    /**
     * The optional group matches either System.Delegate or System.MulticastDelegate.
     */
    private final Pattern pattern = Pattern.compile("System\\.(Multicast)?Delegate");

    @Override
    public boolean matchTypeMeta(TypeMeta typeMeta) {

        if(typeMeta == null) return false;

        if(!typeMeta.isUserDefined()) return false;

        if(!superTypeMetasContains(typeMeta,"System.ICloneable")) return false;

        // Types matching the delegate pattern are excluded even though they pass the ICloneable
        // check.
        if(superTypeMetasMatches(typeMeta,pattern)) return false;

        return true;
    }

    @Override
    public String getRuleID() {
        return "2BD3DF7B-9A75-412D-87C4-B65ED5EB92A5";
    }
}
