/*
 * Narrows lambda-call structural rules to those that must also report a target method signature.
 */
package cn.com.solbevel.java.lambda;

public abstract class LambdaCallsMethodStructuralMatch
		extends LambdaCallStructuralMatch {

	public abstract String getMethodSignature();

}
