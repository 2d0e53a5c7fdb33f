/*
 * Builds a data-flow entry-point rule: on top of what DataflowRule reads, it parses an optional
 * Ins element into inArg and then validates the rule with checkRule.
 */
package cn.com.solbevel.java.rules;

import cn.com.solbevel.scan.util.ArgumentSpecifier;

import org.w3c.dom.Element;

/**
 * 数据流入口点规则
 */
public class DataflowEntryPointRule extends DataflowRule {
    /**
     * 输入参数规则，取自 &lt;Ins&gt; 元素
     */
    protected ArgumentSpecifier inArg;

    public DataflowEntryPointRule(Element element) {
        super(element);

        Element inArgumentsElement = RuleReader.getChildElementByTagName(element, "Ins");
        if(inArgumentsElement != null) {
            String inArguments = RuleReader.getTextContentFromElement(inArgumentsElement);
            inArg = ArgumentSpecifier.getSpec(inArguments);
        }

        // Runs after Ins is parsed so that checkArg receives the real inArg; without an Ins
        // element it receives null.
        checkRule();
    }

    public ArgumentSpecifier getInArg() {
        return inArg;
    }

    @Override
    protected void checkRule() {
        super.checkRule();
        checkArg(inArg, "Ins", false);
    }
}
