/*
 * Wraps parameter type text in a new IdentifierImpl.ParamType33.
 */
package cn.com.solbevel.java.rules;

public class ParamTypeUtil {
	public static IdentifierImpl.ParamType33 paramType(String paramTypeText){
		return new IdentifierImpl.ParamType33(paramTypeText);
	}

}
