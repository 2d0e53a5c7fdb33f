/*
 * A vulnerability rule that adds, to the common rule data, the regular expression read once from
 * its StringRegex child.
 */
package cn.com.solbevel.java.rules;

import org.w3c.dom.Element;

/**
 * 在方法体的字符串中按 StringRegex 节点给出的正则表达式查找的规则
 */
public class StringMatchRule extends AbstractVulnerabilityRule {

    private final String regex;

    public StringMatchRule(Element element) {
        super(element);
        this.regex = RuleReader.getChildTextByTagName(element, SkyCSharpRuleNames.EL_STRING_REGEX);
    }

    /**
     * 没有 StringRegex 节点时为 null
     */
    public String getRegex() {
        return regex;
    }
}
