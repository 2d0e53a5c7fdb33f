/*
 * Taint rule that carries Signs flags from its base and an EntrypointStructuralMatch that callers
 * set after construction.
 */
package cn.com.solbevel.java.rules.structural;

import cn.com.solbevel.java.taint.EntrypointStructuralMatch;

import org.w3c.dom.Element;

public class EntrypointStructuralRule extends AbstractTaintStructuralRule {

	public EntrypointStructuralRule(Element element) {
		super(element);
	}

	/**
	 * Stays null until setEntrypointStructuralMatch is called; the constructor leaves it unset.
	 */
	private EntrypointStructuralMatch entrypointStructuralMatch;

	public EntrypointStructuralMatch getEntrypointStructuralMatch() {
		return entrypointStructuralMatch;
	}

	public void setEntrypointStructuralMatch(EntrypointStructuralMatch entrypointStructuralMatch) {
		this.entrypointStructuralMatch = entrypointStructuralMatch;
	}
}
