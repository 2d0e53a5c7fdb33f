/*
 * Null-pointer comparison rule that reads an optional Ins argument and a Tag boolean stored as
 * trueWhenNull. It then validates Ins through the inherited checkArg.
 */
package cn.com.solbevel.java.rules;

import cn.com.solbevel.scan.util.ArgumentSpecifier;

import org.w3c.dom.Element;

public class NullPtrCmpRule extends NullPtrRule {
	protected ArgumentSpecifier inArg;
	private boolean trueWhenNull =false;
	
	
	public NullPtrCmpRule(Element element) {
		super(element);
		
		Element inArgumentsElement = RuleReader.getChildElementByTagName(element, "Ins");//入参列表标签
		if (inArgumentsElement != null) {
			String inArguments = RuleReader.getTextContentFromElement(inArgumentsElement);
			inArg = ArgumentSpecifier.getSpec(inArguments);
		}
		
		Element tagElement = RuleReader.getChildElementByTagName(element, "Tag");
		if(tagElement != null){
			String tag = RuleReader.getTextContentFromElement(tagElement);
			// parseBoolean gives true only for the text true in any letter case, so any other
			// text, like a missing Tag, leaves false.
			trueWhenNull = Boolean.parseBoolean(tag);
		}
		
		
		checkRule();
	}

	public ArgumentSpecifier getInArg() {
		return inArg;
	}
	
	
	@Override
	protected void checkRule() {
		super.checkRule();
		// Ins may name the return value here, unlike in the sink rule.
		checkArg(inArg, "Ins", true);
	}
	

	public boolean isTrueWhenNull() {
		return trueWhenNull;
	}
}
