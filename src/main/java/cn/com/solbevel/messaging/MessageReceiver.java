package cn.com.solbevel.messaging;

import cn.com.solbevel.java.common.SkyException;

/**
 * A target for messages handled by the MessageManager.
 *
 *
 */
public interface MessageReceiver {
	/**
	 * Process a single message of arbitrary import.
	 *
	 * @param message the message to receive
	 */
	void receive(Message message);

	/**
	 * Receive a Throwable from the MessageManager.
	 *
	 * @param exception an exception wrapping a message
	 */
	void receive(SkyException exception);

	/**
	 * Receive a Throwable from the MessageManager.
	 *
	 * @param message the message to be sent
	 * @param cause   an associated exception
	 */
	void receive(Message message, Throwable cause);
}
