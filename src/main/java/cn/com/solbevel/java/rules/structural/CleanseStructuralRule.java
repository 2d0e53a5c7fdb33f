/*
 * Taint rule that carries Signs flags from its base and a CleanseStructuralMatch that callers set
 * after construction.
 */
package cn.com.solbevel.java.rules.structural;

import cn.com.solbevel.java.taint.CleanseStructuralMatch;

import org.w3c.dom.Element;

public class CleanseStructuralRule extends AbstractTaintStructuralRule {

	public CleanseStructuralRule(Element element) {
		super(element);
	}

	/**
	 * Stays null until setCleanseStructuralMatch is called; the constructor leaves it unset.
	 */
	private CleanseStructuralMatch cleanseStructuralMatch;

	public CleanseStructuralMatch getCleanseStructuralMatch() {
		return cleanseStructuralMatch;
	}

	public void setCleanseStructuralMatch(CleanseStructuralMatch cleanseStructuralMatch) {
		this.cleanseStructuralMatch = cleanseStructuralMatch;
	}

}
