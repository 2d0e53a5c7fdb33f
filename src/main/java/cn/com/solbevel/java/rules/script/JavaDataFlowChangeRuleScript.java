/*
 * Registers callbacks in a caller-supplied map keyed by rule id, and each one rewrites a dataflow
 * source rule using input names held by a Program. modificationRule only fills the map, so the
 * callbacks run later, when the map's owner invokes them with a Program and a RuleSet. Each
 * callback looks up its rule and, if it is a DataflowSourceRule, hands it and one of Program's
 * input lists to propertyUtilsChangeRule. That helper joins the inputs into one alternation,
 * points the rule's method identifier at PropertyUtils getter methods, and attaches a
 * constant-match condition built from the joined names.
 */
package cn.com.solbevel.java.rules.script;

import cn.com.solbevel.java.rules.Conditional;
import cn.com.solbevel.java.rules.DataflowSourceRule;
import cn.com.solbevel.java.rules.Identifier;
import cn.com.solbevel.java.rules.IdentifierImpl;
import cn.com.solbevel.java.rules.RuleSet;
import cn.com.solbevel.java.rules.RuleUtils;
import cn.com.solbevel.java.rules.SKYRule;
import cn.com.solbevel.java.rules.bean.RulePattern;
import cn.com.solbevel.java.rules.script.common.DynamicModificationRule;
import cn.com.solbevel.java.util.LoggerUtil;

import java.util.List;
import java.util.Map;

public class JavaDataFlowChangeRuleScript {
    /**
     * The map is kept by reference, so entries put by modificationRule land in the caller's own
     * map.
     */
    public JavaDataFlowChangeRuleScript(Map<String, DynamicModificationRule> dynamicModificationRuleMap) {
        this.dynamicModificationRuleMap = dynamicModificationRuleMap;
    }

    private Map<String, DynamicModificationRule> dynamicModificationRuleMap;

    public void modificationRule() {

        // Both entries share propertyUtilsChangeRule and differ only in which input list they read
        // from Program.
        this.dynamicModificationRuleMap.put("A8A4AA69-859C-436D-BA32-054AABB9FAE5", new DynamicModificationRule() {
            @Override
            public void modification(Program program, RuleSet ruleSet, String ruleId) {
                // An unknown id and a rule of another type both reach the error branch, because
                // instanceof is false for null.
                SKYRule rule = ruleSet.getRuleById(ruleId);
                if ((rule instanceof DataflowSourceRule)) {
                    DataflowSourceRule dataflowSourceRule = (DataflowSourceRule) rule;
                    List<String> struts1Inputs = program.getStruts1Inputs();
                    propertyUtilsChangeRule(dataflowSourceRule, struts1Inputs);
                } else {
                    LoggerUtil.getLogger().error("Can not get Rule: " + ruleId);
                }

            }
        });

        this.dynamicModificationRuleMap.put("2D65078E-CA7B-4789-A1F7-AB95633AEE69", new DynamicModificationRule() {
            @Override
            public void modification(Program program, RuleSet ruleSet, String ruleId) {
                SKYRule rule = ruleSet.getRuleById(ruleId);
                if ((rule instanceof DataflowSourceRule)) {
                    DataflowSourceRule dataflowSourceRule = (DataflowSourceRule) rule;
                    // Same steps as the callback above, but the private input list feeds the
                    // pattern.
                    List<String> struts1Inputs = program.getStruts1PrivateInputs();
                    propertyUtilsChangeRule(dataflowSourceRule, struts1Inputs);
                } else {
                    LoggerUtil.getLogger().error("Can not get Rule: " + ruleId);
                }

            }
        });

    }

    // Restricts the source rule to PropertyUtils getters whose first argument matches one of the given inputs
    private void propertyUtilsChangeRule(DataflowSourceRule dataflowSourceRule, List<String> struts1Inputs) {

        // Joins the inputs with a separator before every element but the first; for example,
        // inputs [a, b, c] give "a|b|c".
        StringBuilder stringBuilder = new StringBuilder();
        for (String struts1Input : struts1Inputs) {
            if (stringBuilder.length() != 0) {
                stringBuilder.append("|").append(struts1Input);
            } else {
                stringBuilder.append(struts1Input);
            }
        }
        // With no inputs the rule is left exactly as it was, with neither its identifier nor its
        // conditional touched.
        if (stringBuilder.length() == 0) {
            return;
        }

        Identifier methodIdentifier = dataflowSourceRule.getMethodIdentifier();
        // Only an IdentifierImpl gets new matchers; for other Identifier kinds the conditional
        // below is still replaced.
        if (methodIdentifier instanceof IdentifierImpl) {
            IdentifierImpl identifierImpl = (IdentifierImpl) methodIdentifier;
            identifierImpl.setPkg(RuleUtils.createStringMatcher("org.apache.commons.beanutils", false));
            identifierImpl.setCls(RuleUtils.createClassStringMatcher("PropertyUtils", false));
            // The five getter names go in as one alternation string, with the flag true, unlike
            // the package and class matchers.
            identifierImpl.setName(RuleUtils.createStringMatcher("getProperty|getIndexedProperty|getMappedProperty|getNestedProperty|getSimpleProperty", true));

        }


        RulePattern rulePattern = new RulePattern();
        // Matching ignores case, so a constant that differs from an input only in letter case also
        // matches.
        rulePattern.setCaseInsensitive(true);
        rulePattern.setContent(stringBuilder.toString());

        // Replaces any conditional the rule already had.
        Conditional conditional = new Conditional.CConstantMatches("1", rulePattern);
        dataflowSourceRule.setConditional(conditional);
    }

}
