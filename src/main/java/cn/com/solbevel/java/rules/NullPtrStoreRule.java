/*
 * Null-pointer store rule reading optional Ins and Outs arguments. After parsing, Ins is checked
 * against matching the return value, while Outs may match it.
 */
package cn.com.solbevel.java.rules;

import cn.com.solbevel.scan.util.ArgumentSpecifier;

import org.w3c.dom.Element;

public class NullPtrStoreRule extends NullPtrRule {
 //存储
	protected ArgumentSpecifier inArg;
	protected ArgumentSpecifier outArg;
	
	public NullPtrStoreRule(Element element) {
		super(element);
		Element inArgumentsElement = RuleReader.getChildElementByTagName(element, "Ins");
		if (inArgumentsElement != null) {
			String inArguments = RuleReader.getTextContentFromElement(inArgumentsElement);
			inArg = ArgumentSpecifier.getSpec(inArguments);
		}
		
		Element outArgumentsElement = RuleReader.getChildElementByTagName(element, "Outs");
		if (outArgumentsElement != null) {
			String outArguments = RuleReader.getTextContentFromElement(outArgumentsElement);
			outArg = ArgumentSpecifier.getSpec(outArguments);
		}
		
		// Runs after both fields are set, since a null argument is skipped by checkArg.
		checkRule();
	}

	public ArgumentSpecifier getInArg() {
		return inArg;
	}
	
	public ArgumentSpecifier getOutArg() {
		return outArg;
	}

	@Override
	protected void checkRule() {
		super.checkRule();
		checkArg(inArg, "Ins", false);
		checkArg(outArg, "Outs", true);
	}
}
