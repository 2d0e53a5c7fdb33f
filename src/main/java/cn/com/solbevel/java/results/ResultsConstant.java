/*
 * Shared key names for trace-information type and description, and for confidence.
 */
package cn.com.solbevel.java.results;

public interface ResultsConstant {
	public static final String TRACEINFOTYPE = "type";
	public static final String TRACEINFODESCRIPTION = "keyName";
	
	public static final String CONFIDENCE = "confidence";
	
}
