/*
 * Divides and rounds doubles through BigDecimal.valueOf, which uses each double's decimal string
 * form, so round(2.675, 2) gives 2.68; dividing by zero throws ArithmeticException.
 */
package cn.com.solbevel.java.progress;

import java.math.BigDecimal;

public class Sky_Compute {
	/**
	 * <p>double的相除</p>
	 */
	public static double divide(double v1, double v2, int scale, int roundMode) {
		BigDecimal	b1 = BigDecimal.valueOf(v1);
		BigDecimal	b2 = BigDecimal.valueOf(v2);
		return b1.divide(b2, scale, roundMode).doubleValue();
	}

	public static double round(double d, int scale) {
		BigDecimal b = BigDecimal.valueOf(d);
		return b.setScale(scale, BigDecimal.ROUND_HALF_UP).doubleValue();
	}
}
