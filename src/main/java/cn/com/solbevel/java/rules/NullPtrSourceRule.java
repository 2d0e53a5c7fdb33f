/*
 * Null-pointer source rule with no fields beyond the inherited method identifier.
 */
package cn.com.solbevel.java.rules;

import org.w3c.dom.Element;

public class NullPtrSourceRule extends NullPtrRule {

	public NullPtrSourceRule(Element element) {
		super(element);
	}
}
