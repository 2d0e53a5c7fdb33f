/*
 * Serialization handle for a rule set that keeps nothing of the rule set it wraps; on lookup it
 * returns whatever Rules.getRuleSet() gives.
 */
package cn.com.solbevel.scan.util.serialization;

import cn.com.solbevel.java.rules.RuleSet;
import cn.com.solbevel.java.rules.Rules;
import cn.com.solbevel.scan.backend.BackEnd;

public class RuleSetHandle extends Handle<RuleSet>
{
    public RuleSetHandle(RuleSet ruleSet) {

    }

    @Override
    public RuleSet get(BackEnd world) {
        return Rules.getRuleSet();
    }
}
