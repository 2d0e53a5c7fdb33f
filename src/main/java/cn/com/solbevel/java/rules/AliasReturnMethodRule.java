/*
 * Reads a rule that ties a method's return value to an argument: the method identifier through
 * RuleReader, and the Ins child as a parameter location. The package-visible readParameterLocation
 * also serves AliasMethodRule for both Ins and Outs.
 */
package cn.com.solbevel.java.rules;

import cn.com.solbevel.java.common.SkyCSharpProject;
import cn.com.solbevel.scan.model.ParameterLocation;
import cn.com.solbevel.scan.util.ArgumentSpecifier;

import org.w3c.dom.Element;

/**
 * 返回值与 Ins 指定的参数互为别名的方法
 */
public class AliasReturnMethodRule extends AbstractRule implements FunctionRule {

    protected Identifier functionIdentifier;
    private ParameterLocation inParameterLocation;

    public AliasReturnMethodRule(Element element) {
        super(element);
        RuleReader.parserFunctionIdentifier(this, element);
        inParameterLocation = readParameterLocation(element, SkyCSharpRuleNames.EL_IN_ARGS);
    }

    /**
     * 没有该子节点时为 null
     */
    static ParameterLocation readParameterLocation(Element element, String tagName) {
        // The text uses the same argument-specifier syntax as Conditional's argument attribute.
        // Here it is fixed to SkyCSharpProject.LANGUAGE rather than the language of a call.
        String text = RuleReader.getChildTextByTagName(element, tagName);
        if (text == null) {
            return null;
        }
        return ArgumentSpecifier.getSpec(text).toParameterLocation(SkyCSharpProject.LANGUAGE);
    }

    public ParameterLocation getInParameterLocation() {
        return inParameterLocation;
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
