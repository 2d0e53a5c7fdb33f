/*
 * Only binds a fixed LabelRule id in its constructor; all three match hooks are inherited
 * unchanged from LabelStructuralMatch.
 */
package cn.com.solbevel.java.rules.label.structural.impl;

import cn.com.solbevel.java.rules.LabelRule;
import cn.com.solbevel.java.rules.label.structural.LabelStructuralMatch;

public class LabelStructuralMatchC15B29A14DD54890934F0942288CBEB2 extends LabelStructuralMatch {

    public LabelStructuralMatchC15B29A14DD54890934F0942288CBEB2() {
        this.labelRule = new LabelRule("C15B29A1-4DD5-4890-934F-0942288CBEB2");
    }
}
