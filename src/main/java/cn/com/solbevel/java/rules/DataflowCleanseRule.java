/*
 * Builds a data-flow cleanse rule: on top of what DataflowRule reads, it parses an optional Outs
 * element into outArg and then validates the rule with checkRule.
 */
package cn.com.solbevel.java.rules;

import cn.com.solbevel.scan.util.ArgumentSpecifier;

import org.w3c.dom.Element;

/**
 * 数据流净化规则
 */
public class DataflowCleanseRule extends DataflowRule {
    /**
     * 输出参数规则，取自 &lt;Outs&gt; 元素
     */
    protected ArgumentSpecifier outArg;

    public DataflowCleanseRule(Element element) {
        super(element);

        Element outArgumentsElement = RuleReader.getChildElementByTagName(element, "Outs");
        if(outArgumentsElement != null) {
            String outArguments = RuleReader.getTextContentFromElement(outArgumentsElement);
            outArg = ArgumentSpecifier.getSpec(outArguments);
        }

        // Validation runs last so that checkArg sees the parsed outArg; when Outs is missing,
        // outArg is still null at this point.
        checkRule();
    }

    public ArgumentSpecifier getOutArg() {
        return outArg;
    }

    @Override
    protected void checkRule() {
        super.checkRule();
        checkArg(outArg, "Outs", true);
    }
}
