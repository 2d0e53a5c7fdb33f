package cn.com.solbevel.messaging;

/**
 * Only RuntimeExceptions implementing this escape; any other Throwable implementing it is still
 * dropped.
 */
public interface MessageManagerEscapeException {
// this is a marker interface
	// if any RuntimeException which is derived from this interface is thrown in the MessageManager
	// it is rethrown, i.e. it escapes.
	// all other exceptions are caught by the MessageManager.
}
