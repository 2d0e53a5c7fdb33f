/*
 * Registers a rule ID with StructuralMatch, overriding only getRuleID and leaving matching to the
 * base class.
 */
package cn.com.solbevel.java.structural.impl;

import cn.com.solbevel.java.structural.StructuralMatch;

public class InsecureBinderConfigurationAnalyzer2 extends StructuralMatch {

    @Override
    public String getRuleID() {
        return "028F5057-11A8-4C5D-AD40-82A52AB37DEC";
    }
}
