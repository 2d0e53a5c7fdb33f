/*
 * Looks up message text by key ahead of bundles; null falls through.
 */
package cn.com.solbevel.messaging;

public interface LocalizationDelegate {
	String getMessage(String s);
}
