/*
 * Its constructor binds a fixed LabelRule id, and every match hook is inherited unchanged from
 * LabelStructuralMatch.
 */
package cn.com.solbevel.java.rules.label.structural.impl;

import cn.com.solbevel.java.rules.LabelRule;
import cn.com.solbevel.java.rules.label.structural.LabelStructuralMatch;

public class LabelStructuralMatchD8457C12483145B98FC1EC03520E20CA extends LabelStructuralMatch {

    public LabelStructuralMatchD8457C12483145B98FC1EC03520E20CA() {
        this.labelRule = new LabelRule("D8457C12-4831-45B9-8FC1-EC03520E20CA");
    }
}
