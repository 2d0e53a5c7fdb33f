/*
 * Dataflow rule that adds an optional Outs argument specifier, read after the base constructor and
 * then checked with return matching allowed.
 */
package cn.com.solbevel.java.rules;

import cn.com.solbevel.scan.util.ArgumentSpecifier;

import org.w3c.dom.Element;

public class DataflowSourceRule extends DataflowRule {
	/**
	 * 构造单传参过程数据流规则
	 */
	public DataflowSourceRule(Element root) {
		super(root);
		// outs
		Element el = RuleReader.getChildElementByTagName(root, "Outs");
		if (el != null) {
			outArg = ArgumentSpecifier.getSpec(RuleReader.getTextContentFromElement(el));
		}
		// Runs only after outArg is assigned; an absent Outs leaves it null, which checkArg skips.
		checkRule();
	}

	protected ArgumentSpecifier outArg;

	public ArgumentSpecifier getOutArg() {
		return outArg;
	}

	/**
	 * 检查规则，发现错误，拦截报错
	 */
	protected void checkRule() {
		super.checkRule();
		checkArg(outArg, "Outs", true);
	}
}
