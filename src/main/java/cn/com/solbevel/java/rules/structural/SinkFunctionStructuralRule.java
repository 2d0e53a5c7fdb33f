/*
 * Sink rule that inherits the optional Check conditional and holds a SinkFunctionMatch set after
 * construction.
 */
package cn.com.solbevel.java.rules.structural;

import cn.com.solbevel.java.taint.SinkFunctionMatch;

import org.w3c.dom.Element;

public class SinkFunctionStructuralRule extends AbstractSinkStructuralRule {

	public SinkFunctionStructuralRule(Element element) {
		super(element);

	}

	/**
	 * Stays null until setSinkFunctionMatch is called; the constructor leaves it unset.
	 */
	private SinkFunctionMatch sinkFunctionMatch;

	public SinkFunctionMatch getSinkFunctionMatch() {
		return sinkFunctionMatch;
	}

	public void setSinkFunctionMatch(SinkFunctionMatch sinkFunctionMatch) {
		this.sinkFunctionMatch = sinkFunctionMatch;
	}

}
