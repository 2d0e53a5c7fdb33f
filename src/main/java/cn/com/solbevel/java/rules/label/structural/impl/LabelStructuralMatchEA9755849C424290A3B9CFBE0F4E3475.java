/*
 * Only sets a fixed LabelRule id in its constructor; the three match hooks come unchanged from
 * LabelStructuralMatch.
 */
package cn.com.solbevel.java.rules.label.structural.impl;

import cn.com.solbevel.java.rules.LabelRule;
import cn.com.solbevel.java.rules.label.structural.LabelStructuralMatch;

public class LabelStructuralMatchEA9755849C424290A3B9CFBE0F4E3475 extends LabelStructuralMatch {

    public LabelStructuralMatchEA9755849C424290A3B9CFBE0F4E3475() {
        this.labelRule = new LabelRule("EA975584-9C42-4290-A3B9-CFBE0F4E3475");
    }
}
