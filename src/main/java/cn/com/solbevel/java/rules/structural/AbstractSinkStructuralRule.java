/*
 * Base for sink rules. The constructor reads an optional Check child of the rule element into a
 * Conditional. Without that child the conditional stays null, so getConditional returns null.
 */
package cn.com.solbevel.java.rules.structural;

import cn.com.solbevel.java.rules.AbstractVulnerabilityRule;
import cn.com.solbevel.java.rules.Conditional;
import cn.com.solbevel.java.rules.RuleReader;

import org.w3c.dom.Element;

// 可选的 <Check> 子元素用来约束 sink
public abstract class AbstractSinkStructuralRule extends AbstractVulnerabilityRule {
	
	@Override public Conditional getConditional() {
		return this.conditional;
	}
	private Conditional conditional;

	public AbstractSinkStructuralRule(Element element) {
		super(element);
		Element conditionalParentElement = RuleReader.getChildElementByTagName(element, "Check");
		// Check is optional, so a missing element leaves conditional null instead of failing.
		if(conditionalParentElement != null){
			this.conditional = Conditional.parser(conditionalParentElement, true);
		}
	}
}
