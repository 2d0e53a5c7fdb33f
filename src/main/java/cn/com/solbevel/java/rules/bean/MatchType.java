/*
 * A mutable holder for one name match, filled through setters. Both fields start null and are set
 * independently of each other.
 */
package cn.com.solbevel.java.rules.bean;

import java.io.Serializable;

/**
 * 规则文件中的一处名称匹配：正则表达式或字面值，二者取其一
 */
public class MatchType implements Serializable {

    private RulePattern rulePattern;
    private RuleValue ruleValue;

    public RulePattern getRulePattern() {
        return rulePattern;
    }

    public void setRulePattern(RulePattern rulePattern) {
        this.rulePattern = rulePattern;
    }

    public RuleValue getRuleValue() {
        return ruleValue;
    }

    public void setRuleValue(RuleValue ruleValue) {
        this.ruleValue = ruleValue;
    }
}
