/*
 * Taint rule that carries Signs flags from its base and a SourceFunctionMatch that callers set
 * after construction.
 */
package cn.com.solbevel.java.rules.structural;

import cn.com.solbevel.java.taint.SourceFunctionMatch;

import org.w3c.dom.Element;

public class SourceFunctionStructuralRule extends AbstractTaintStructuralRule {

	public SourceFunctionStructuralRule(Element element) {
		super(element);

	}

	/**
	 * Stays null until setSourceFunctionMatch is called; the constructor leaves it unset.
	 */
	private SourceFunctionMatch sourceFunctionMatch;

	public SourceFunctionMatch getSourceFunctionMatch() {
		return sourceFunctionMatch;
	}

	public void setSourceFunctionMatch(SourceFunctionMatch sourceFunctionMatch) {
		this.sourceFunctionMatch = sourceFunctionMatch;
	}

}
