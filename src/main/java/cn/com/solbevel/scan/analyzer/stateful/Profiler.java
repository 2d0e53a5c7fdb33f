package cn.com.solbevel.scan.analyzer.stateful;

/**
 * Process-wide switches held in plain static fields. A setter call therefore affects every caller
 * in the JVM, not just one analysis.
 */
@SuppressWarnings({"unused"})
public class Profiler {

	// Timeouts are on by default. Every other switch starts off.
	private static boolean enableTimeOut = true;

	private static boolean enableMergingProfiling = false;

	private static boolean enableFineGrainedMergingProfiling = false;

	private static boolean enableMachineProfiling = false;
	// This is a final null, so getEnableruleids always returns null and no rule is enabled by ID
	// here.
	private static final String ENABLE_RULE_IDS = null;
	// This is a final null, so getDisableruleids always returns null and no rule is disabled by ID
	// here.
	private static final String DISABLE_RULE_IDS = null;
	// This is a compile-time false, so isDebug always returns false and code guarded by it is
	// never reached.
	private static final boolean DEBUG = false;
	private static boolean logStateSetMergeState = false;
	// Unlike the profiling switches, this flag selects an analysis mode rather than measurement.
	private static boolean isNullPtrAnalysis = false;

	/**
	 * @return the enableTimeOut
	 */
	public static boolean isEnableTimeOut() {
		return enableTimeOut;
	}


	/**
	 * @param enableTimeOut
	 *            the enableTimeOut to set
	 */
	public static void setEnableTimeOut(boolean enableTimeOut) {
		Profiler.enableTimeOut = enableTimeOut;
	}

	/**
	 * @return the enableMergingProfiling
	 */
	public static boolean isEnableMergingProfiling() {
		return enableMergingProfiling;
	}

	/**
	 * @param enableMergingProfiling
	 *            the enableMergingProfiling to set
	 */
	public static void setEnableMergingProfiling(boolean enableMergingProfiling) {
		Profiler.enableMergingProfiling = enableMergingProfiling;
	}

	/**
	 * @return the enableFineGrainedMergingProfiling
	 */
	public static boolean isEnableFineGrainedMergingProfiling() {
		return enableFineGrainedMergingProfiling;
	}

	/**
	 * @param enableFineGrainedMergingProfiling
	 *            the enableFineGrainedMergingProfiling to set
	 */
	public static void setEnableFineGrainedMergingProfiling(
			boolean enableFineGrainedMergingProfiling) {
		Profiler.enableFineGrainedMergingProfiling = enableFineGrainedMergingProfiling;
	}

	/**
	 * @return the enableMachineProfiling
	 */
	public static boolean isEnableMachineProfiling() {
		return enableMachineProfiling;
	}

	/**
	 * @param enableMachineProfiling
	 *            the enableMachineProfiling to set
	 */
	public static void setEnableMachineProfiling(boolean enableMachineProfiling) {
		Profiler.enableMachineProfiling = enableMachineProfiling;
	}

	/**
	 * Get rule ids to enable
	 * 
	 * @return null if no rules to enable; otherwise a string of rule IDs
	 *         seperated by comma.
	 */
	public static String getEnableruleids() {
		return ENABLE_RULE_IDS;
	}

	/**
	 * Get rule ids to disable
	 * 
	 * @return null if no rules to disable; otherwise a string of rule IDs
	 *         seperated by comma.
	 */
	public static String getDisableruleids() {
		return DISABLE_RULE_IDS;
	}

	/**
	 * @return the logStateSetMergeState
	 */
	public static boolean isLogStateSetMergeState() {
		return logStateSetMergeState;
	}

	/**
	 * @param logStateSetMergeState
	 *            the logStateSetMergeState to set
	 */
	public static void setLogStateSetMergeState(boolean logStateSetMergeState) {
		Profiler.logStateSetMergeState = logStateSetMergeState;
	}
	
	/**
	 * @return the isNullPtrAnalysis
	 */
	public static boolean isNullPtrAnalysis() {
		return isNullPtrAnalysis;
	}
	
	/**
	 * @param isNullPtrAnalysis
	 *            the isNullPtrAnalysis to set
	 */
	public static void setNullPtrAnalysis(boolean isNullPtrAnalysis) {
		Profiler.isNullPtrAnalysis = isNullPtrAnalysis;
	}

	/**
	 * @return {@link #DEBUG}
	 */
	public static boolean isDebug() {
		return DEBUG;
	}

}
