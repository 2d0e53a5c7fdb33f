/*
 * Taint rule that carries Signs flags from its base and a WriteStructuralMatch that callers set
 * after construction.
 */
package cn.com.solbevel.java.rules.structural;

import cn.com.solbevel.java.taint.WriteStructuralMatch;

import org.w3c.dom.Element;

public class WriteStructuralRule extends AbstractTaintStructuralRule  {

	public WriteStructuralRule(Element element) {
		super(element);
	}

	/**
	 * Stays null until setWriteStructuralMatch is called; the constructor leaves it unset.
	 */
	private WriteStructuralMatch writeStructuralMatch;

	public WriteStructuralMatch getWriteStructuralMatch() {
		return writeStructuralMatch;
	}

	public void setWriteStructuralMatch(WriteStructuralMatch writeStructuralMatch) {
		this.writeStructuralMatch = writeStructuralMatch;
	}

}
