/*
 * Taint rule that carries Signs flags from its base and a TransferStructuralMatch that callers set
 * after construction.
 */
package cn.com.solbevel.java.rules.structural;

import cn.com.solbevel.java.taint.TransferStructuralMatch;

import org.w3c.dom.Element;

public class TransferStructuralRule extends AbstractTaintStructuralRule {

	public TransferStructuralRule(Element element) {
		super(element);

	}

	/**
	 * Stays null until setTransferStructuralMatch is called; the constructor leaves it unset.
	 */
	private TransferStructuralMatch transferStructuralMatch;

	public TransferStructuralMatch getTransferStructuralMatch() {
		return transferStructuralMatch;
	}

	public void setTransferStructuralMatch(TransferStructuralMatch transferStructuralMatch) {
		this.transferStructuralMatch = transferStructuralMatch;
	}

}
