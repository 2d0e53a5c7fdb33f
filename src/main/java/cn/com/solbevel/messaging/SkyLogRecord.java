package cn.com.solbevel.messaging;

import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * A LogRecord form of SkyMessage, with the additional capabilities of encapsulating
 * the message core and preserving the core's severity.  The raw message
 * may be obtained via {@link #getSkyMessage()}.
 *
 *
 */
public class SkyLogRecord extends LogRecord {
    /**
     * The underlying message.
     */
    protected final Message message;

    /**
     * Create a log record out of a message.
     *
     * @param level   the corresponding log level
     * @param message the underlying message object
     */
    public SkyLogRecord(Level level, Message message) {
        // The text is localized and parameterized once here, so a later setParameter does not
        // change the record's message, though getSkyMessage still reflects it.
        super(level, message.getLocalizedMessage());
        this.message = message;
    }

    /**
     * Retrieve the underlying simple message.
     *
     * @return the underlying simple message.
     */
    public Message getSkyMessage() {
        return message;
    }
}
