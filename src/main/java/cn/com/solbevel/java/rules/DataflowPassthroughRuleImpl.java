/*
 * Builds a data-flow passthrough rule from an XML element. It parses the optional Ins and Outs
 * elements into inArg and outArg on top of what DataflowRule reads. checkRule then checks both
 * through checkArg. The getters serve the DataflowPassthroughRule interface, whose plus and minus
 * flags come from the DataflowRule side.
 */
package cn.com.solbevel.java.rules;

import cn.com.solbevel.scan.util.ArgumentSpecifier;

import org.w3c.dom.Element;

/**
 * Dataflow Passthrough Rule
 * <pre>
    DataflowPassthroughRule ::= FunctionRule IO TaintsChange
    FunctionRule ::= MatchType MatchParam
 *  </pre>
 */
public class DataflowPassthroughRuleImpl extends DataflowRule implements DataflowPassthroughRule {

    /**
     * 输入参数规则，取自 &lt;Ins&gt; 元素
     */
    protected ArgumentSpecifier inArg;
    /**
     * 输出参数规则，取自 &lt;Outs&gt; 元素
     */
    protected ArgumentSpecifier outArg;

    /**
     * 构造方法的参数匹配规则
     * @param element
     */
    public DataflowPassthroughRuleImpl(Element element) {
        super(element);

        Element inArgumentsElement = RuleReader.getChildElementByTagName(element, "Ins");
        if(inArgumentsElement != null) {
            String inArguments = RuleReader.getTextContentFromElement(inArgumentsElement);
            inArg = ArgumentSpecifier.getSpec(inArguments);
        }

        Element outArgumentsElement = RuleReader.getChildElementByTagName(element, "Outs");
        if(outArgumentsElement != null) {
            String outArguments = RuleReader.getTextContentFromElement(outArgumentsElement);
            outArg = ArgumentSpecifier.getSpec(outArguments);
        }

        // Both specifiers must be parsed before validation; a missing Ins or Outs element leaves
        // the matching field null when checkArg sees it.
        checkRule();
    }

    @Override
    public ArgumentSpecifier getInArg() {
        return inArg;
    }

    @Override
    public ArgumentSpecifier getOutArg() {
        return outArg;
    }

    @Override
    protected void checkRule() {
        super.checkRule();
        // Ins is checked with false and Outs with true, the same flags the entry-point and cleanse
        // rules use for those elements.
        checkArg(inArg, "Ins", false);
        checkArg(outArg, "Outs", true);
    }
}
