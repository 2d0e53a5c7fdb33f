/*
 * Builds a function rule from an XML element. RuleReader.parserFunctionIdentifier reads the
 * function identity, and an optional Ins element becomes a Parameter stored under key 0 in
 * parametersMap. The identifier is read and replaced through getMethodIdentifier and
 * setMethodIdentifier.
 */
package cn.com.solbevel.java.rules;

import cn.com.solbevel.scan.model.Parameter;
import cn.com.solbevel.scan.util.ArgumentSpecifier;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

public class ControlflowAtFunctionRule extends AbstractRule implements FunctionRule {

    /**
     * 方法的标识
     */
    protected Identifier functionIdentifier;

    /**
     * 构造方法的参数匹配规则
     * @param element
     */
    public ControlflowAtFunctionRule(Element element) {
        super(element);
        RuleReader.parserFunctionIdentifier(this, element);
        Element inArgumentsElement = RuleReader.getChildElementByTagName(element, "Ins");
        if(inArgumentsElement != null) {
            String inArguments = RuleReader.getTextContentFromElement(inArgumentsElement);
            ArgumentSpecifier inArg = ArgumentSpecifier.getSpec(inArguments);
            // parametersMap is declared below, but field initializers run before this constructor
            // body, so the map already exists here. 0 is the only key this constructor adds.
            parametersMap.put(0, inArg.toParameter());
        }
    }

    private Map<Integer, Parameter> parametersMap = new HashMap<>();

    public Map<Integer, Parameter> getParametersMap() {
        return parametersMap;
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
