package cn.com.solbevel.messaging;

/**
 * A generic class allowing unencoded extraction of the underlying message from an artifact.
 *
 *
 */
public interface SkyMessageHolder {
	/**
	 * Retrieve the underlying simple message.
	 *
	 * @return the underlying simple message.
	 */
	Message getSkyMessage();
}
