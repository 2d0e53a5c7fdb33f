/*
 * Enum of terminal text-colour escape sequences; getCode and toString both return the stored
 * sequence, so a constant can be concatenated straight into output.
 */
package cn.com.solbevel.scan.analyzer.stateful;

/**
 * ANSI code for text color
 */

public enum ANSICodes
{
	RS("\033[31;1m"), GS("\033[32;1m"), YS("\033[33;1m"), BS("\033[34;1m"), MS("\033[35;1m"), CS("\033[36;1m"), E("\033[0m");

	private String code;

	ANSICodes(String code)
	{
		this.code = code;
	}

	public String getCode()
	{
		return code;
	}

	@Override
	public String toString()
	{
		return code;
	}
}
