/*
 * Builds an alias rule from its element. The method identifier is read by RuleReader, and the Ins
 * and Outs children become parameter locations through the helper shared with
 * AliasReturnMethodRule.
 */
package cn.com.solbevel.java.rules;

import cn.com.solbevel.scan.model.ParameterLocation;

import org.w3c.dom.Element;

/**
 * 调用后 Ins 指定的参数与 Outs 指定的参数互为别名的方法
 */
public class AliasMethodRule extends AbstractRule implements FunctionRule {

    protected Identifier functionIdentifier;
    private ParameterLocation inParameterLocation;
    private ParameterLocation outParameterLocation;

    public AliasMethodRule(Element element) {
        super(element);
        // The rule itself is passed in. getMethodIdentifier returns whatever this call or a later
        // setMethodIdentifier stored, and null if neither did.
        RuleReader.parserFunctionIdentifier(this, element);
        // Either location is null when its child element is absent, so users must check both.
        inParameterLocation = AliasReturnMethodRule.readParameterLocation(element, SkyCSharpRuleNames.EL_IN_ARGS);
        outParameterLocation = AliasReturnMethodRule.readParameterLocation(element, SkyCSharpRuleNames.EL_OUT_ARGS);
    }

    public ParameterLocation getInParameterLocation() {
        return inParameterLocation;
    }

    public ParameterLocation getOutParameterLocation() {
        return outParameterLocation;
    }

    @Override
    public Identifier getMethodIdentifier() {
        return functionIdentifier;
    }

    @Override
    public void setMethodIdentifier(Identifier functionIdentifier) {
        this.functionIdentifier = functionIdentifier;
    }
}
