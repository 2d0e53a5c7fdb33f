/*
 * Null-pointer fetch rule that reads optional Ins and Outs arguments and then validates them. Ins
 * must not match the return value, but Outs may.
 */
package cn.com.solbevel.java.rules;

import cn.com.solbevel.scan.util.ArgumentSpecifier;

import org.w3c.dom.Element;

public class NullPtrFetchRule extends NullPtrRule {
	protected ArgumentSpecifier inArg;
	protected ArgumentSpecifier outArg;
	
	
	public NullPtrFetchRule(Element element) {
		super(element);
		
		Element inArgumentsElement = RuleReader.getChildElementByTagName(element, "Ins");//入参列表标签
		if (inArgumentsElement != null) {
			String inArguments = RuleReader.getTextContentFromElement(inArgumentsElement);
			inArg = ArgumentSpecifier.getSpec(inArguments);
		}
		
		Element outArgumentsElement = RuleReader.getChildElementByTagName(element, "Outs"); //出参
		if (outArgumentsElement != null) {
			String outArguments = RuleReader.getTextContentFromElement(outArgumentsElement);
			outArg = ArgumentSpecifier.getSpec(outArguments);
		}
		
		// Runs only after both fields are assigned, because checkArg skips an argument that is
		// still null.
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
