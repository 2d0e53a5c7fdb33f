/*
 * Rule that holds only a method identifier, read from the rule element by RuleReader with this
 * rule passed in, and replaceable through setMethodIdentifier.
 */
package cn.com.solbevel.java.rules;

import org.w3c.dom.Element;

public class NonReturningMethodRule extends AbstractRule implements FunctionRule {
	protected Identifier functionIdentifier;

	public NonReturningMethodRule(Element element) {
		super(element);

		RuleReader.parserFunctionIdentifier(this, element);
	}

	public Identifier getMethodIdentifier() {
		return functionIdentifier;
	}
	
	@Override
	public void setMethodIdentifier(Identifier functionIdentifier) {
		this.functionIdentifier = functionIdentifier;
	}
}
