/*
 * Runs serialization in the background. Each serialize call queues the content together with its
 * stream factory and submits a task. That task takes one queued item and writes it through
 * BasicSerializer. A shared done flag stops new and pending work once finish is called, and finish
 * then waits for the executor to terminate. On OutOfMemoryError the pool is shrunk to one thread
 * and the item is queued again with a new task.
 */
package cn.com.solbevel.scan.util.serialization;

import cn.com.solbevel.messaging.MessageManager;
import cn.com.solbevel.scan.cmd.ShutdownError;
import cn.com.solbevel.scan.util.Parallelizer;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;

public class AsynchronousSerializer extends BasicSerializer
{
    /**
     * Pending items, each paired with its stream factory; a task takes whichever item is at the
     * head, not necessarily the one it was submitted with.
     */
    private final LinkedBlockingQueue<Pair<List<? extends Serializable>, OOSFactory>> queue;
    private final ExecutorService executor;
    /**
     * Set by finish; serialize and every queued task check it and drop their work once it is true.
     */
    private final AtomicBoolean done=new AtomicBoolean();

    public AsynchronousSerializer(@NotNull final String name)
    {
        super(name);
        this.serializerName="AsynchronousSerializer for "+name;
        this.queue=new LinkedBlockingQueue<Pair<List<? extends Serializable>, OOSFactory>>();
        this.executor=Parallelizer.getExecutor(serializerName, "AsynchronousSerializer");
    }

    @Override
    public void serialize(final List<? extends Serializable> content, final OOSFactory oosFactory)
    {
        // After finish, new content is dropped without being queued.
        if(done.get()) return;
        makeTask(content, oosFactory);
    }

    private void makeTask(final List<? extends Serializable> content, final OOSFactory oosFactory)
    {
        queue.add(Pair.of(content, oosFactory));
        executor.submit(() -> {
            if(done.get()) return;
            if(queue.isEmpty()) return;
            final Pair<List<? extends Serializable>, OOSFactory> item;
            try
            {
                // take blocks while the queue is empty; an interruption while waiting is turned
                // into a ShutdownError.
                item=queue.take();
            }
            catch (final InterruptedException ie)
            {
                throw new ShutdownError(ie);
            }
            if(done.get()) return;
            try
            {
                processItem(item);
            }
            catch(final OutOfMemoryError oom) //retry with a single worker thread to reduce memory use
            {
                ((ThreadPoolExecutor)executor).setCorePoolSize(1);
                ((ThreadPoolExecutor)executor).setMaximumPoolSize(1);
                // The item goes back on the queue with a new task, which now runs on the single
                // remaining thread.
                makeTask(item.getLeft(), item.getRight());
                MessageManager.warnInternal(20701);
            }
            catch (final Exception e)
            {
                handleException("exception in AsynchronousSerializer", e);
            }
        });
    }

    @Override
    public void finish()
    {
        done.set(true);
        try
        {
            // shutdown still lets tasks that were already submitted run; awaiting Long.MAX_VALUE
            // seconds amounts to waiting without a limit.
            executor.shutdown();
            executor.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
        }
        catch (final InterruptedException ie)
        {
            throw new ShutdownError(ie);
        }
    }

    private void processItem(final Pair<List<? extends Serializable>, OOSFactory> item)
    {
        super.serialize(item.getLeft(), item.getRight());
    }
}
