/*
 * Null-pointer passthrough rule that reads optional Ins and Outs arguments. Its checks match the
 * fetch rule: Ins must not match the return value, while Outs may.
 */
package cn.com.solbevel.java.rules;

import cn.com.solbevel.scan.util.ArgumentSpecifier;

import org.w3c.dom.Element;

public class NullPtrPassthroughRule extends NullPtrRule {
	protected ArgumentSpecifier inArg;
	protected ArgumentSpecifier outArg;
	
	
	public NullPtrPassthroughRule(Element element) {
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
		
		// Must follow the parsing above, since checkArg returns early on a null argument.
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
