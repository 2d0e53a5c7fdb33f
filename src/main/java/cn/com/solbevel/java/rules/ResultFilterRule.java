/*
 * Describes a result filter as a rule object holding one Check, which names two analyzers and,
 * optionally, a pair of category matchers applied either to the rule-set name or to the rule ID.
 * Everything is filled in by the constructors, and the getters then only read it. FieldCheck turns
 * each category string into a StringMatcher through RuleUtils.convertMatchType, while a FieldCheck
 * built without arguments has no matchers and only sets isSameValue. The SKYRule methods return
 * fixed values, so these objects carry no label, condition or version.
 */
package cn.com.solbevel.java.rules;

import cn.com.solbevel.java.rules.bean.MatchType;
import cn.com.solbevel.java.rules.bean.RulePattern;
import cn.com.solbevel.java.rules.bean.RuleValue;

import java.util.ArrayList;
import java.util.List;

/**
 * SKY使用此实现过滤误报
 */
public class ResultFilterRule implements SKYRule{

    /**
     * Holds exactly one Check after either constructor; getChecks returns this list itself, so
     * changes made through it change the rule.
     */
    private List<Check> checks = null;
    private String ruleID = null;

    /**
     * 构造函数
     */
    public ResultFilterRule(String ruleID, String domAnalyzer, String subAnalyzer) {
        this.ruleID = ruleID;
        checks = new ArrayList<Check>();
        // The private two-argument Check is used here, so this filter gets a same-value FieldCheck
        // for the rule-set name and leaves the rule-ID check null.
        Check check = new Check(domAnalyzer, subAnalyzer);
        checks.add(check);
    }

    /**
     * 构造函数
     */
    public ResultFilterRule(boolean isCategory, String ruleID, String domAnalyzer, String subAnalyzer, String type, String domCategory, String subCategory) {
        this.ruleID = ruleID;
        checks = new ArrayList<Check>();
        // isCategory decides whether the category matchers apply to the rule-set name or to the
        // rule ID; the other FieldCheck stays null.
        Check check = new Check(domAnalyzer, subAnalyzer, type, domCategory, subCategory, isCategory);
        checks.add(check);
    }

    public List<Check> getChecks() {
        return this.checks;
    }

    /**
     * 封装检测项
     */
    public static class Check {
        private String domAnalyzer = null;
        private String subAnalyzer = null;
        /**
         * At most one of ruleSetNameCheck and ruleIDCheck is non-null: the two-argument
         * constructor sets only the first, and the six-argument one sets exactly one according to
         * isCategory.
         */
        private FieldCheck ruleSetNameCheck = null;
        private FieldCheck ruleIDCheck = null;

        /**
         * 构造函数
         */
        private Check(String domAnalyzer, String subAnalyzer) {
            this.domAnalyzer = domAnalyzer;
            this.subAnalyzer = subAnalyzer;
            ruleSetNameCheck = new FieldCheck();
        }

        /**
         * 构造函数
         */
        public Check(String domAnalyzer, String subAnalyzer, String type, String domCategory, String subCategory, boolean isCategory) {
            this.domAnalyzer = domAnalyzer;
            this.subAnalyzer = subAnalyzer;

            if (isCategory){
                ruleSetNameCheck = new FieldCheck(type, domCategory, subCategory);
            }else{
                ruleIDCheck = new FieldCheck(type, domCategory, subCategory);
            }
        }

        public String getDomAnalyzer() {
            return this.domAnalyzer;
        }

        public String getSubAnalyzer() {
            return this.subAnalyzer;
        }

        public FieldCheck getRuleSetNameCheck() {
            return this.ruleSetNameCheck;
        }

        public FieldCheck getRuleIDCheck() {
            return this.ruleIDCheck;
        }
    }

    public static class FieldCheck {
        private boolean isSameValue = true;
        private StringMatcher domMatcher = null;
        private StringMatcher subMatcher = null;

        /**
         * 表名两个分类取值相同
         */
        public FieldCheck() {
            this.isSameValue = true;
            this.domMatcher = null;
            this.subMatcher = null;
        }

        /**
         * The type string "value" stores category as a literal RuleValue and "pattern" stores it
         * as a RulePattern; any other type sets neither, returning an empty MatchType.
         */
        public static MatchType createMatchType(String type,String category){
            MatchType matchType = new MatchType();

            if ("value".equals(type)){
                RuleValue ruleValue = new RuleValue();
                ruleValue.setContent(category);
                matchType.setRuleValue(ruleValue);
            }

            if ("pattern".equals(type)){
                RulePattern rulePattern = new RulePattern();
                rulePattern.setContent(category);
                matchType.setRulePattern(rulePattern);
            }

            return matchType;
        }

        /**
         * 构造函数
         */
        public FieldCheck(String type, String domCategory, String subCategory) {
            // Both matchers are built with the same type; for "pattern" the text is compiled by
            // RuleUtils.convertPattern, which returns null when the regular expression is invalid.
            this.isSameValue = false;
            MatchType domMatchType = createMatchType(type,domCategory);
            this.domMatcher = RuleUtils.convertMatchType(domMatchType);

            MatchType subMatchType = createMatchType(type,subCategory);
            this.subMatcher = RuleUtils.convertMatchType(subMatchType);
        }

        public boolean isSameValue() {
            return this.isSameValue;
        }

        public StringMatcher getDomMatcher() {
            return this.domMatcher;
        }

        public StringMatcher getSubMatcher() {
            return this.subMatcher;
        }
    }

    @Override
    public boolean isScript() {
        return false;
    }

    @Override
    public String getRuleID() {
        return this.ruleID;
    }

    @Override
    public String getLabel() {
        return null;
    }

    @Override
    public Conditional getConditional() {
        return null;
    }

    @Override
    public String getVersion() {
        return null;
    }

    /**
     * Every filter compares equal to any rule, so sorting gives these filters no order among
     * themselves.
     */
    @Override
    public int compareTo(SKYRule rule) {
        return 0;
    }

    @Override
    public boolean isDataflowRule() {
        return false;
    }
}
