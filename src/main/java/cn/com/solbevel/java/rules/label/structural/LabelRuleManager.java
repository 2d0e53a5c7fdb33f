/*
 * Keeps one static, process-wide list of structural label matchers, filled by the static
 * initializer with three matchers in insertion order; the getter and the setter both act on that
 * single field.
 */
package cn.com.solbevel.java.rules.label.structural;

import cn.com.solbevel.java.rules.label.structural.impl.LabelStructuralMatch24A39FF64EF140E1BF7CD69285585E60;
import cn.com.solbevel.java.rules.label.structural.impl.LabelStructuralMatch2AC604E3E76C493FBDBC698F29F64226;
import cn.com.solbevel.java.rules.label.structural.impl.LabelStructuralMatch831687A23D724FC99A2CC48B91122D16;

import java.util.ArrayList;
import java.util.List;

public class LabelRuleManager {

    /**
     * Handed out by reference, so a caller who adds to or clears the list changes it for every
     * later reader.
     */
    private static List<LabelStructuralMatch> labelStructuralMatchList = new ArrayList<>();

    static {
        labelStructuralMatchList.add(new LabelStructuralMatch2AC604E3E76C493FBDBC698F29F64226());
        labelStructuralMatchList.add(new LabelStructuralMatch831687A23D724FC99A2CC48B91122D16());
        labelStructuralMatchList.add(new LabelStructuralMatch24A39FF64EF140E1BF7CD69285585E60());
    }

    public static List<LabelStructuralMatch> getLabelStructuralMatchList() {
        return labelStructuralMatchList;
    }

    /**
     * Replaces the whole list, including the three defaults, and a null argument is stored as
     * given.
     */
    public static void setLabelStructuralMatchList(List<LabelStructuralMatch> labelStructuralMatchList) {
        LabelRuleManager.labelStructuralMatchList = labelStructuralMatchList;
    }
}
