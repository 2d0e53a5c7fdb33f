package cn.com.solbevel.scan.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Implementation-wise, we represent the pool as a queue of resources.  Borrowing
 * a resource is a simple queue dequeue, and returning is a queue insert.
 * Importantly, this ensures that borrowing is only a single interlocked queue
 * operation (removal) regardless of the number of borrowers.
 */
public class FixedResourcePool<R> implements ResourcePool<R> {
    private BlockingQueue<Handle<R>> queue;


    /**
     * Every resource gets exactly one Handle and the queue capacity equals the resource count, so
     * re-adding a released handle can never overflow the queue.
     */
    public FixedResourcePool(final Collection<? extends R> resources) {
        if (resources == null) {
            throw new NullPointerException("resources");
        }
        // An empty collection gives capacity 0, which ArrayBlockingQueue rejects with
        // IllegalArgumentException. The fair queue serves blocked acquirers in arrival order.
        final int configuredSize = resources.size();

        // we have a fixed-size resource pool, so we will be usin an array-backed
        // queue.
        queue = new ArrayBlockingQueue<Handle<R>>(configuredSize, true);

        // this is a light dependency on the structure of the collection and
        // an iterator.  The benefit is that we can certify that the resources
        // given to the queue match the initial configured sizing of it.
        Iterator<? extends R> iter = resources.iterator();
        // Counting against size() instead of just iterating catches a collection whose iterator
        // yields fewer or more elements than it reported.
        for (int i = 0; i < configuredSize; ++i) {
            if (!iter.hasNext()) {
                throw new IllegalArgumentException("Size of 'resources' collection is inconsistent." +
                    "  Initial size: " + configuredSize + ", iterator size: " + i);
            } else {
                R r = iter.next();
                boolean add = queue.add(new Handle<R>(r));

                // because we carefully control the size of the queue's underlying
                // data structure
                assert add;
            }
        }
        if (iter.hasNext()) {
            throw new IllegalArgumentException("Size of 'resources' collection is inconsistent." +
                "  Initial size: " + configuredSize + ", iterator size: greater than " + configuredSize);
        }

    }

    @Override
    public ResourceHandle<R> acquire() throws InterruptedException {
        // Blocks until a resource is returned; an interrupt surfaces as InterruptedException.
        Handle<R> h = queue.take();

        // the code explicitly does not allow for a null resource handle to be
        // placed in the queue.
        assert h != null;

        // A set owner marks the handle as checked out; release() depends on it.
        h.setOwner(this);
        return h;
    }

    @Override
    public ResourceHandle<R> tryAcquire() {
        // Returns null at once when every resource is borrowed.
        Handle<R> h = queue.poll();
        if (h == null) {
            return null;
        } else {
            h.setOwner(this);
            return h;
        }
    }

    @Override
    public ResourceHandle<R> tryAcquire(long timeoutMs) throws InterruptedException {
        // A timeout of zero or less behaves like the non-blocking poll.
        Handle<R> h = queue.poll(timeoutMs, TimeUnit.MILLISECONDS);
        if (h == null) {
            return null;
        } else {
            h.setOwner(this);
            return h;
        }
    }


    private void release(Handle<R> handle) {
        assert handle.getOwner() == this;
        // Clearing the owner before re-queueing makes a second release() on the same handle throw
        // instead of adding a duplicate.
        handle.setOwner(null);
        boolean result = queue.add(handle);

        // this shouldn't happen, since the queue's capacity equals the number
        // of resources in the pool
        assert result : "Queue couldn't re-add a released resource";
    }

    /**
     * Handles are created once and reused for every borrow of their resource. A null resource is
     * accepted, since the handle itself is never null.
     */
    private static final class Handle<R> implements ResourceHandle<R> {
        private final R resource;
        private FixedResourcePool<R> owner;

        public Handle(final R resource) {
            this.resource = resource;
            owner = null;
        }

        public R get() {
            return resource;
        }

        public void release() {
            if (owner == null) {
                throw new IllegalStateException("Attempt to release resource that has already been released.");
            } else {
                owner.release(this);
            }
        }

        public R getResource() {
            return resource;
        }

        public FixedResourcePool<R> getOwner() {
            return owner;
        }

        public void setOwner(FixedResourcePool<R> owner) {
            this.owner = owner;
        }
    }
}
