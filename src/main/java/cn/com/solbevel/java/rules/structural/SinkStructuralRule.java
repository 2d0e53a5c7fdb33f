/*
 * Sink rule that inherits the optional Check conditional and holds a SinkStructuralMatch set after
 * construction.
 */
package cn.com.solbevel.java.rules.structural;

import cn.com.solbevel.java.taint.SinkStructuralMatch;

import org.w3c.dom.Element;

public class SinkStructuralRule extends AbstractSinkStructuralRule {

	public SinkStructuralRule(Element element) {
		super(element);
	}

	/**
	 * Stays null until setSinkStructuralMatch is called; the constructor leaves it unset.
	 */
	private SinkStructuralMatch sinkStructuralMatch;

	public SinkStructuralMatch getSinkStructuralMatch() {
		return sinkStructuralMatch;
	}

	public void setSinkStructuralMatch(SinkStructuralMatch sinkStructuralMatch) {
		this.sinkStructuralMatch = sinkStructuralMatch;
	}

}
