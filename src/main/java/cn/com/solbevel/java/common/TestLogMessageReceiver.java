/*
 * Routes messages from the messaging layer to the logger: plain messages as info with their
 * localized text, and exceptions or message-with-cause pairs as errors with an empty text plus the
 * throwable's stack trace.
 */
package cn.com.solbevel.java.common;

import cn.com.solbevel.java.util.LoggerUtil;
import cn.com.solbevel.messaging.Message;
import cn.com.solbevel.messaging.MessageReceiver;

public class TestLogMessageReceiver implements MessageReceiver{
    @Override
    public void receive(Message message) {    
        LoggerUtil.getLogger().info(message.getLocalizedMessage());
        
    }

    @Override
    public void receive(SkyException exception) {
        LoggerUtil.getLogger().error("",exception);
        
    }

    @Override
    public void receive(Message message, Throwable cause) {
        // Only the cause is logged here; the message argument is not written.
        LoggerUtil.getLogger().error("",cause);
        
    }

}
