/*
 * Four named levels, NOTHING through WARNINGS, with no values or behavior attached.
 */
package cn.com.solbevel.scan.cmd;

public enum SCAExitCodeLevel {
	NOTHING,
	NO_OUTPUT_FILE,
	ERRORS,
	WARNINGS
}
