/*
 * Shared rule constants: a marker string, finding category names and predefined taint flags.
 */
package cn.com.solbevel.java.rules;

import cn.com.solbevel.java.rules.flags.TaintFlag;

/**
 * 规则中一些标识常量
 */
public interface RuleConstants {
	public static final String SKY_NON_EXISTANT = "SKY_NON_EXISTANT";// 不存在的规则标志
	public static final String CATEGORY_BUFFER_OVERFLOW = "Buffer Overflow";
	public static final String CATEGORY_NULL_DEREF = "Null Dereference";
	/**
	 * Each TaintFlag here is created once when the interface is initialised, so all users share
	 * the same instance instead of building a new flag.
	 */
	public static final TaintFlag TAINT_FLAG_NOT_NULL_TERMINATED = new TaintFlag("NOT_NULL_TERMINATED");
	public static final TaintFlag TAINT_FLAG_NOT_NULL_TERM_TRUNCATE = new TaintFlag("NOT_NULL_TERM_TRUNCATE");
	public static final TaintFlag TAINT_FLAG_NULL_TERMINATED = new TaintFlag("NULL_TERMINATED");

	public static final TaintFlag NUMERIC_TAINT_FLAG = new TaintFlag("number");
	public static final TaintFlag XSS_TAINT_FLAG = new TaintFlag("xss");
	public static final TaintFlag COMPARISON_FLAG = new TaintFlag("comparison");
	public static final TaintFlag LOOP_BOUND_FLAG = new TaintFlag("loopBound");
}
