/*
 * Lambda call rule that adds only a LambdaCallStructuralMatch slot. The element goes to the parent
 * constructor, and callers set the match after construction.
 */
package cn.com.solbevel.java.rules.structural;

import cn.com.solbevel.java.lambda.LambdaCallStructuralMatch;
import cn.com.solbevel.java.rules.AbstractLambdaCallRule;

import org.w3c.dom.Element;

public class LambdaCallStructuralRule extends AbstractLambdaCallRule {

	/**
	 * Stays null until setLambdaCallStructuralMatch is called; the constructor leaves it unset.
	 */
	private LambdaCallStructuralMatch lambdaCallStructuralMatch;

	public LambdaCallStructuralRule(Element element) {
		super(element);
	}

	public LambdaCallStructuralMatch getLambdaCallStructuralMatch() {
		return lambdaCallStructuralMatch;
	}

	public void setLambdaCallStructuralMatch(LambdaCallStructuralMatch lambdaCallStructuralMatch) {
		this.lambdaCallStructuralMatch = lambdaCallStructuralMatch;
	}

}
