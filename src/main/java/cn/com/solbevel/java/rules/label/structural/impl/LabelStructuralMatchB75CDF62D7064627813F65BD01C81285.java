/*
 * Carries nothing beyond a constructor that binds a fixed LabelRule id; the match hooks are those
 * of LabelStructuralMatch.
 */
package cn.com.solbevel.java.rules.label.structural.impl;

import cn.com.solbevel.java.rules.LabelRule;
import cn.com.solbevel.java.rules.label.structural.LabelStructuralMatch;

public class LabelStructuralMatchB75CDF62D7064627813F65BD01C81285 extends LabelStructuralMatch {

    public LabelStructuralMatchB75CDF62D7064627813F65BD01C81285() {
        this.labelRule = new LabelRule("B75CDF62-D706-4627-813F-65BD01C81285");
    }
}
