/*
 * Taint rule that carries Signs flags from its base and a CleanseFunctionMatch that callers set
 * after construction.
 */
package cn.com.solbevel.java.rules.structural;

import cn.com.solbevel.java.taint.CleanseFunctionMatch;

import org.w3c.dom.Element;

public class CleanseFunctionRule extends AbstractTaintStructuralRule {

	public CleanseFunctionRule(Element element) {
		super(element);
	}

	/**
	 * Stays null until setCleanseFunctionMatch is called; the constructor leaves it unset.
	 */
	private CleanseFunctionMatch cleanseFunctionMatch;

	public CleanseFunctionMatch getCleanseFunctionMatch() {
		return cleanseFunctionMatch;
	}

	public void setCleanseFunctionMatch(CleanseFunctionMatch cleanseFunctionMatch) {
		this.cleanseFunctionMatch = cleanseFunctionMatch;
	}

}
