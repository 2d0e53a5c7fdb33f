package cn.com.solbevel.messaging;

import cn.com.solbevel.java.common.SkyException;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * A message receiving object that shunts messages to a particular java.util.logging.Logger.
 *
 *
 */
public class LogReceiver implements MessageReceiver {

    /**
     * The applicable logger.
     */
    protected final Logger logger;
    /**
     * flag indicating whether we should identify the originating caller.
     */
    protected boolean includeCaller;

    /**
     * Create a new receiver.
     *
     * @param logger the applicable logger
     */
    public LogReceiver(Logger logger) {
        this(logger, false);
    }

    /**
     * Create a new receiver.
     *
     * @param logger        the applicable logger
     * @param includeCaller flag to enable identification of the caller, which adds extra overhead
     */
    public LogReceiver(Logger logger, boolean includeCaller) {
        this.logger = logger;
        this.includeCaller = includeCaller;
    }

    /**
     * Configure whether we should identify the originating caller, which adds extra overhead.
     *
     * @param flag the flag indicating whether to identify the originating caller information
     */
    public void setIncludeCaller(boolean flag) {
        this.includeCaller = flag;
    }

    /**
     * Receive a message from the MessageManager.
     *
     * @param m The message to be received.
     */
    public void receive(Message m) {
        log(Level.parse(m.getLogLevel()), m, null);
    }

    /**
     * Receive a Throwable from the MessageManager.
     *
     * @param exception the wrapper for the message to be sent
     */
    public void receive(SkyException exception) {
        log(Level.parse(exception.getSkyMessage().getLogLevel()),
                exception.getSkyMessage(), exception);
    }

    /**
     * Receive a Throwable from the MessageManager.
     *
     * @param message the message to be sent
     * @param cause   an associated exception
     */
    public void receive(Message message, Throwable cause) {
        log(Level.parse(message.getLogLevel()), message, cause);
    }

    /**
     * Returns at once when the logger rejects the level, which also skips localizing the text and
     * walking the stack. Severity UNKNOWN maps to Level.ALL, the lowest level, so such a message
     * passes only a logger whose effective level is ALL.
     */
    private void log(Level level, Message message, Throwable cause) {
        if (!logger.isLoggable(level)) {
            return;
        }
        LogRecord r = new SkyLogRecord(level, message);

        if (cause != null) {
            r.setThrown(cause);
        }

        // clear the source; it is only filled in when the caller is to be identified
        r.setSourceClassName(null);
        r.setSourceMethodName(null);
        if (includeCaller) {
            // skip the frames before and inside the MessageManager:
            // the first frame after the MessageManager frames is the caller
            StackTraceElement[] trace = new Throwable().getStackTrace();
            boolean foundMM = false;
            int i;
            for (i = 0; i < trace.length; i++) {
                StackTraceElement traceNode = trace[i];
                if (traceNode.getClassName().equals(MSG_HANDLER_CLASSNAME)) {
                    foundMM = true;
                } else if (foundMM) {
                    if (!traceNode.getClassName().equals(MSG_HANDLER_CLASSNAME)) {
                        break;
                    }
                }
            }
            // Example: for the frames LogReceiver.log, LogReceiver.receive, MessageManager.send,
            // MessageManager.error, App.run, the loop stops at App.run. If no MessageManager frame
            // is present, as when receive is called directly, i ends at trace.length and the
            // source stays null.
            if (i < trace.length) {
                r.setSourceClassName(trace[i].getClassName());
                r.setSourceMethodName(trace[i].getMethodName());
            }
        }

        logger.log(r);
    }

    /**
     * Exact name match only, so frames of nested or anonymous classes of MessageManager count as
     * callers.
     */
    private final static String MSG_HANDLER_CLASSNAME = MessageManager.class.getName();
}
