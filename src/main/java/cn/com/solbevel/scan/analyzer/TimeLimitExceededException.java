package cn.com.solbevel.scan.analyzer;

import cn.com.solbevel.java.common.SkyException;
import cn.com.solbevel.messaging.Message;

/**
 * Used to terminate function analyses that are running for too long.
 */
public class TimeLimitExceededException extends SkyException
{

    /**
     * The Message is passed straight to SkyException.
     */
    public TimeLimitExceededException(Message eMessage) {
        super(eMessage);
    }

    public TimeLimitExceededException(Message eMessage, java.lang.Throwable cause)
    {
        super(eMessage, cause);
    }
}
