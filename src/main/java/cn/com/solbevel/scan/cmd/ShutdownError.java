package cn.com.solbevel.scan.cmd;

import org.jetbrains.annotations.NotNull;

/**
 * An error which is thrown by an innermost function when a controlled shutdown
 * is requested. Code should catch this exception and clean up any irregular
 * state, then usually exit cleanly.
 *
 */
public class ShutdownError extends Error {
	public ShutdownError() {
		super();
		// Sets the interrupt flag, so code further up still sees the shutdown request after this
		// error is caught.
		Thread.currentThread().interrupt();
	}

	public ShutdownError(@NotNull InterruptedException ie) {
		super(ie);
		// Throwing the InterruptedException cleared the flag, so it is set again here for outer
		// code.
		Thread.currentThread().interrupt();
	}
}
