/*
 * Only binds a fixed LabelRule id in its constructor, and every match hook stays as inherited from
 * LabelStructuralMatch.
 */
package cn.com.solbevel.java.rules.label.structural.impl;

import cn.com.solbevel.java.rules.LabelRule;
import cn.com.solbevel.java.rules.label.structural.LabelStructuralMatch;

public class LabelStructuralMatch78F98D93C1B1432E897B0F841FC6F2C1 extends LabelStructuralMatch {

    public LabelStructuralMatch78F98D93C1B1432E897B0F841FC6F2C1() {
        this.labelRule = new LabelRule("78F98D93-C1B1-432E-897B-0F841FC6F2C1");
    }
}
