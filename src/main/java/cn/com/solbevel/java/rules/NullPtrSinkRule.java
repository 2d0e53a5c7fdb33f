/*
 * Null-pointer sink rule with one optional Ins argument, which is checked after parsing and must
 * not match the return value or, on a static method, this.
 */
package cn.com.solbevel.java.rules;

import cn.com.solbevel.scan.util.ArgumentSpecifier;

import org.w3c.dom.Element;

public class NullPtrSinkRule extends NullPtrRule {
	protected ArgumentSpecifier inArg;

	public NullPtrSinkRule(Element element) {
		super(element);
		Element inArgumentsElement = RuleReader.getChildElementByTagName(element, "Ins");
		if (inArgumentsElement != null) {
			String inArguments = RuleReader.getTextContentFromElement(inArgumentsElement);
			inArg = ArgumentSpecifier.getSpec(inArguments);
		}
		
		checkRule();
	}

	@Override
	protected void checkRule() {
		super.checkRule();
		checkArg(inArg, "Ins", false);
	}

	public ArgumentSpecifier getInArg() {
		return inArg;
	}
}
