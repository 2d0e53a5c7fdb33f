/*
 * Reads the type attribute of a lambda call rule once at construction, using calls when it is
 * absent, and offers one test per known value.
 */
package cn.com.solbevel.java.rules;

import org.w3c.dom.Element;

/**
 * Lambda 调用改写规则的公共部分。type 属性决定改写方式：calls（默认）、callsMap、callsMethod、callsReturns
 */
public abstract class AbstractLambdaCallRule extends AbstractRule {

    private final String type;

    protected AbstractLambdaCallRule(Element element) {
        super(element);
        String typeAttribute = RuleReader.getAttributeFromElement(element, SkyCSharpRuleNames.AT_TYPE);
        // An unrecognised value makes all four tests false, and the comparison is case-sensitive.
        this.type = typeAttribute == null ? "calls" : typeAttribute;
    }

    public boolean isCalls() {
        return "calls".equals(type);
    }

    public boolean isCallsMap() {
        return "callsMap".equals(type);
    }

    public boolean isCallsMethod() {
        return "callsMethod".equals(type);
    }

    public boolean isCallsReturns() {
        return "callsReturns".equals(type);
    }
}
