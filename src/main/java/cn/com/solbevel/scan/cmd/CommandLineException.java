/*
 * Checked exception for command-line failures; the two-argument constructor records a command's
 * status, while the others leave getReturnCode at zero.
 */
package cn.com.solbevel.scan.cmd;

public class CommandLineException extends Exception {
	private int returnCode = 0;

	public CommandLineException() {
		super();
	}

	public CommandLineException(String s) {
		super(s);
	}

	public CommandLineException(String cmd, int returnCode) {
		super("Command '" + cmd + "' returned status " + returnCode);
		this.returnCode = returnCode;
	}

	public int getReturnCode() {
		return returnCode;
	}
}
