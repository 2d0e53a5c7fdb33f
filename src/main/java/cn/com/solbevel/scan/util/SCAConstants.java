package cn.com.solbevel.scan.util;

/**
 * Additional internal constants pertaining to SCA
 */
public class SCAConstants {
	
	/**
	 * Internal upper bound of the confidence level.
	 */
	public static final float CONFIDENCE_MAX = 5.0f;
	
	/**
	 * Internal lower bound of the confidence level.
	 */	
	public static final float CONFIDENCE_MIN = 1.0f;
	
}
