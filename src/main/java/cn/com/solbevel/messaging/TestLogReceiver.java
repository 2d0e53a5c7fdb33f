/*
 * Forwards each received message to the LoggerUtil logger at info level, whatever severity the
 * message carries.
 */
package cn.com.solbevel.messaging;

import cn.com.solbevel.java.common.SkyException;
import cn.com.solbevel.java.util.LoggerUtil;

public class TestLogReceiver implements MessageReceiver {

	/**
	 * {@inheritDoc}
	 *
	 * @see MessageReceiver#receive(Message)
	 */
	public void receive(Message message) {
		// getSkyMessage returns this same Message, so the object itself is logged.
		LoggerUtil.getLogger().info(message.getSkyMessage());
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see MessageReceiver#receive(SkyException)
	 */
	public void receive(SkyException exception) {
		LoggerUtil.getLogger().info("异常", exception);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see MessageReceiver#receive(Message, Throwable)
	 */
	public void receive(Message message, Throwable cause) {
		// Passes the cause beside the message, unlike the single-argument overload.
		LoggerUtil.getLogger().info(message.getSkyMessage(), cause);
	}
}
