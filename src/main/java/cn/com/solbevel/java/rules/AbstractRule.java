/*
 * Holds the id, version and label that every rule shares, read from the rule's element or given
 * directly in code. It supplies SKYRule defaults (not a script, no condition, not a dataflow rule)
 * for subclasses to override. compareTo orders rules by ID.
 */
package cn.com.solbevel.java.rules;

import org.w3c.dom.Element;

/**
 * 规则的公共部分：id 与 version 属性、Tag 子节点
 */
public abstract class AbstractRule implements SKYRule {

    private String ruleID;
    private String version;
    private String label;

    /**
     * 从规则节点读取公共数据
     */
    protected AbstractRule(Element element) {
        // DOM getAttribute returns an empty string rather than null for a missing attribute, so a
        // rule built from an element never has a null ID.
        this.ruleID = element.getAttribute(SkyCSharpRuleNames.AT_ID);
        this.version = element.getAttribute(SkyCSharpRuleNames.AT_VERSION);
        Element labelElement = RuleReader.getChildElementByTagName(element, SkyCSharpRuleNames.EL_LABEL);
        if (labelElement != null) {
            this.label = RuleReader.getTextContentFromElement(labelElement);
        }
    }

    protected AbstractRule(String ruleID) {
        this(ruleID, null);
    }

    /**
     * Rules built this way keep a null version.
     */
    protected AbstractRule(String ruleID, String label) {
        this.ruleID = ruleID;
        this.label = label;
    }

    @Override
    public String getRuleID() {
        return ruleID;
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public boolean isScript() {
        return false;
    }

    @Override
    public Conditional getConditional() {
        return null;
    }

    @Override
    public boolean isDataflowRule() {
        return false;
    }

    /**
     * 按规则 ID 排序，ID 为空的排在后面
     */
    @Override
    public int compareTo(SKYRule o) {
        if (this == o) {
            return 0;
        }
        String otherID = o.getRuleID();
        if (getRuleID() == null || otherID == null) {
            // Worked cases: this null and other "r1" gives 1; this "r1" and other null gives -1;
            // both null gives 0.
            return getRuleID() == null ? (otherID == null ? 0 : 1) : -1;
        }
        return getRuleID().compareTo(otherID);
    }

    /**
     * 调试输出用的规则 ID，规则为 null 时给出 "[no rule]"
     */
    public static String ruleIdForDebug(SKYRule rule) {
        return rule == null ? "[no rule]" : "[" + rule.getRuleID() + "]";
    }

    /**
     * 日志输出用的规则 ID
     */
    public static String ruleIdForLog(SKYRule rule) {
        // Gives the same text as the debug form, e.g. "[r1]".
        return ruleIdForDebug(rule);
    }

    @Override
    public String toString() {
        // For example, an AliasMethodRule with ID r1 prints AliasMethodRule[r1].
        return getClass().getSimpleName() + "[" + getRuleID() + "]";
    }
}
