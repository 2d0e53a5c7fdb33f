/*
 * Runs script-driven rule changes. scriptInRule applies each registered DynamicModificationRule to
 * the shared Program and the global RuleSet, and then lets each dynamic data set read that
 * Program. pre and mid each open and then close the ScriptUtil cache.
 */
package cn.com.solbevel.java.rules.script;

import cn.com.solbevel.java.common.SkyCSharpProject;
import cn.com.solbevel.java.rules.RuleSet;
import cn.com.solbevel.java.rules.Rules;
import cn.com.solbevel.java.rules.script.common.DynamicModificationRule;
import cn.com.solbevel.java.rules.script.common.ScriptUtil;
import cn.com.solbevel.java.structural.DynamicDataSet;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ScriptManager {
    public ScriptManager(SkyCSharpProject skyCSharpProject) {
        this.skyCSharpProject = skyCSharpProject;
    }

    private SkyCSharpProject skyCSharpProject;

    public void pre() {
        ScriptUtil.initCache();
        ScriptUtil.closeCache();
    }

    private Map<String, DynamicModificationRule> dynamicModificationRuleMap = new HashMap<>();

    public void scriptInRule() {

        Program program = Program.getProgram();
        RuleSet ruleSet = Rules.getRuleSet();
        for (Map.Entry<String, DynamicModificationRule> entry : dynamicModificationRuleMap.entrySet()) {
            String ruleId = entry.getKey();
            DynamicModificationRule dynamicModificationRule = entry.getValue();
            dynamicModificationRule.modification(program, ruleSet, ruleId);
        }

        Set<DynamicDataSet> dynamicDataSets = Rules.getDynamicDataSets();
        for (DynamicDataSet dynamicDataSet : dynamicDataSets) {
            // Data sets run after every rule change, so they see the Program as the modifications
            // left it.
            dynamicDataSet.dynamicData(program);
        }

        // Drops the data sets once they have run.
        Rules.setDynamicDataSets(null);

        // Clears the caches last, so no cache built before the modifications remains in the rule
        // set.
        ruleSet.clearAllCaches();
    }


    public void mid() {
        ScriptUtil.initCache();
        ScriptUtil.closeCache();
    }


}
