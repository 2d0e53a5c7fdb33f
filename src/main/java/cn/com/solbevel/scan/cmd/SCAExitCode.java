/*
 * Named exit statuses, each bound to an integer value from zero to six.
 */
package cn.com.solbevel.scan.cmd;

public enum SCAExitCode {
	OK(0),
	GENERIC_FAILURE(1),
	NO_INPUT_FILES(2),
	TIMEDOUT(3),
	SCAN_WARNINGS(4),
	SCAN_ERRORS(5),
	NO_OUTPUT(6);
	public final int value;
	SCAExitCode(int value) {
		this.value = value;
	}
}
