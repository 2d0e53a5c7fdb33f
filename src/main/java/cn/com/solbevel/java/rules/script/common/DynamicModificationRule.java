/*
 * A callback that changes the rule with a given id in a RuleSet, using Program data.
 */
package cn.com.solbevel.java.rules.script.common;

import cn.com.solbevel.java.rules.RuleSet;
import cn.com.solbevel.java.rules.script.Program;

public interface DynamicModificationRule {
    void modification(Program program, RuleSet ruleSet, String ruleId);
}
