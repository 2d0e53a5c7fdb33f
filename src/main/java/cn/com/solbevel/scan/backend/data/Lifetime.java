package cn.com.solbevel.scan.backend.data;

/**
 * Describes the different lifetimes of program model data.
 */
public enum Lifetime {
	// 变换
	NST_TRANSFORM,
	PHASE_ZERO,
	// 配置分析
	CONFIG_ANALYSIS,
	CONTENT_ANALYSIS,

	SEMANTIC_ANALYSIS,

	STRUCTURAL_ANALYSIS,

	TRACER_ANALYSIS,

	NULL_PTR_ANALYSIS,

	CONTROL_FLOW_ANALYSIS,

	BUFFER_ANALYSIS,

	TAINT_ANALYSIS_VISITS,

	ISSUE_CALCULATION,

	FINDBUGS_ANALYSIS,

	PHASE_ONE,

	PHASE_FOUR,

	/**
	 * Expiring a lifetime discards only keys with exactly that value; the order of constants here
	 * is never consulted.
	 */
	FOREVER
}
