/*
 * Only binds a fixed LabelRule id in its constructor; all three match hooks are inherited
 * unchanged from LabelStructuralMatch.
 */
package cn.com.solbevel.java.rules.label.structural.impl;

import cn.com.solbevel.java.rules.LabelRule;
import cn.com.solbevel.java.rules.label.structural.LabelStructuralMatch;

public class LabelStructuralMatch3427F2A06218488785F87EA04208E660 extends LabelStructuralMatch {

    public LabelStructuralMatch3427F2A06218488785F87EA04208E660() {
        this.labelRule = new LabelRule("3427F2A0-6218-4887-85F8-7EA04208E660");
    }
}
