/*
 * Taint rule that carries Signs flags from its base and a TransferFunctionMatch that callers set
 * after construction.
 */
package cn.com.solbevel.java.rules.structural;

import cn.com.solbevel.java.taint.TransferFunctionMatch;

import org.w3c.dom.Element;

public class TransferFunctionStructuralRule extends AbstractTaintStructuralRule {

	public TransferFunctionStructuralRule(Element element) {
		super(element);

	}

	/**
	 * Stays null until setTransferFunctionMatch is called; the constructor leaves it unset.
	 */
	private TransferFunctionMatch transferFunctionMatch;

	public TransferFunctionMatch getTransferFunctionMatch() {
		return transferFunctionMatch;
	}

	public void setTransferFunctionMatch(TransferFunctionMatch transferFunctionMatch) {
		this.transferFunctionMatch = transferFunctionMatch;
	}

}
