/*
 * A rule holding only an ID and an optional label.
 */
package cn.com.solbevel.java.rules;

public class LabelRule extends AbstractRule {

	public LabelRule(String ruleID) {
		this(ruleID, null);
	}

	public LabelRule(String ruleID, String label) {
		super(ruleID, label);
	}

}
