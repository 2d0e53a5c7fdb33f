/*
 * Taint rule that carries Signs flags from its base and a SourceStructuralMatch that callers set
 * after construction.
 */
package cn.com.solbevel.java.rules.structural;

import cn.com.solbevel.java.taint.SourceStructuralMatch;

import org.w3c.dom.Element;

public class SourceStructuralRule extends AbstractTaintStructuralRule {

	public SourceStructuralRule(Element element) {
		super(element);

	}

	/**
	 * Stays null until setSourceStructuralMatch is called; the constructor leaves it unset.
	 */
	private SourceStructuralMatch sourceStructuralMatch;

	public SourceStructuralMatch getSourceStructuralMatch() {
		return sourceStructuralMatch;
	}

	public void setSourceStructuralMatch(SourceStructuralMatch sourceStructuralMatch) {
		this.sourceStructuralMatch = sourceStructuralMatch;
	}
}
