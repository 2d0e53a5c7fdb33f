/*
 * Writes a list of objects to an ObjectOutputStream supplied by a factory, timing the work under a
 * named timer and reporting I/O errors as internal warnings instead of throwing them.
 */
package cn.com.solbevel.scan.util.serialization;

import cn.com.solbevel.messaging.MessageManager;
import cn.com.solbevel.scan.util.Timer;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class BasicSerializer implements Serializer
{
    @NotNull private final String timerName;
    // used only for error messages/warnings
    protected String serializerName;

    public BasicSerializer(@NotNull final String timerName)
    {
        this.timerName=timerName;
        this.serializerName="BasicSerializer";
    }

    @Override
    public void serialize(final List<? extends Serializable> content, final OOSFactory oosFactory)
    {
        // Try-with-resources closes both the timer handle and the stream; the factory's finish
        // runs after that, even on an error or an early return.
        try(@SuppressWarnings("unused") final Timer.Handle th=Timer.push(timerName);
            final ObjectOutputStream oos=oosFactory.create())
        {
            for(final Serializable x : content)
            {
                // An interrupted thread stops writing before the next object, but the stream is
                // still closed and finish is still called.
                if(Thread.currentThread().isInterrupted()) return;
                oos.writeObject(x);
            }
        }
        catch(final IOException e)
        {
            handleException("exception in "+serializerName, e);
        }
        finally
        {
            oosFactory.finish();
        }
    }

    protected void handleException(final String warningMsg, final Throwable e)
    {
        MessageManager.warnInternal(warningMsg, e);
    }

    @Override
    public void finish() {/*no-op*/}
}
