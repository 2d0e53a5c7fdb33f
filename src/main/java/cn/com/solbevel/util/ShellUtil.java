/*
 * Reads the LOCALAPPDATA environment variable once at class load on Windows; on other systems
 * getLocalAppdataPath returns null.
 */
package cn.com.solbevel.util;

public final class ShellUtil {
	private static String appLocalName=null;
	static{
		if (SystemUtil.isWindows()) appLocalName = System.getenv("LOCALAPPDATA");
	}
	public static String getLocalAppdataPath(){
		return appLocalName;
	}
}
