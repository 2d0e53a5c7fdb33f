/*
 * A runtime exception that carries a Message instead of a fixed string. getMessage and
 * getLocalizedMessage both return the message's localized text, and receivers can reach the
 * Message itself through SkyMessageHolder.
 */
package cn.com.solbevel.java.common;

import cn.com.solbevel.messaging.Message;
import cn.com.solbevel.messaging.SkyMessageHolder;

/**
 * 通过Message封装错误信息，方便国际化
 * 
 */
public class SkyException extends RuntimeException implements SkyMessageHolder {
    private static final long serialVersionUID = 1L;
    /**
     * Kept here rather than passed to the superclass, and getCause returns this field, so the
     * superclass's initCause does not change what getCause reports.
     */
    protected Throwable cause = null;
    protected Message message = null;

    public SkyException(Message msg) {
        this.message = msg;
    }

    public SkyException(Message msg, Throwable cause) {
        this.cause = cause;
        this.message = msg;
    }

    @Override
    public Throwable getCause() {
        return this.cause;
    }

    @Override
    public String getLocalizedMessage() {
        // A null Message yields an empty string rather than null.
        if (message == null) {
            return "";
        }
        return message.getLocalizedMessage();
    }

    @Override
    public String getMessage() {
        return getLocalizedMessage();
    }

    public void setMessage(Message msg) {
        this.message = msg;
    }

    @Override
    public Message getSkyMessage() {
        return this.message;
    }
}
