/*
 * Rule with no fields of its own beyond what AbstractRule parses.
 */
package cn.com.solbevel.java.rules;

import org.w3c.dom.Element;

public class ObsoleteRule extends AbstractRule {

	public ObsoleteRule(Element element) {
		super(element);
	}
}
