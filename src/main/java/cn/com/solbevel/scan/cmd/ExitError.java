/*
 * Unchecked error carrying a process exit code, given either directly or as an SCAExitCode's
 * value.
 */
package cn.com.solbevel.scan.cmd;

public class ExitError extends Error {
	private final int exitCode;
	public ExitError(int code) {
		exitCode = code;
	}
	public ExitError(SCAExitCode code) { exitCode = code.value; }
	public int getCode() {
		return exitCode;
	}
}
