package cn.com.solbevel.scan.util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Holder class to have canonical instances, i.e. you get unique instances
 * from {@link #get(Object)}.
 */
public final class Canonicalizer<T> {

    /**
     * @param threadSafe Set to <code>true</code> if you don't know whether
     *                   the {@link #get(Object)} method will be called from
     *                   different threads.
     */
    public Canonicalizer(final boolean threadSafe) {
        this.threadSafe = threadSafe;
        // Concurrent map when requested; otherwise a plain HashMap for use from a single thread.
        this.instances = threadSafe ? new ConcurrentHashMap<T, T>() : new HashMap<T, T>();
    }

    /**
     * Thread-safe create of instance holder.
     */
    public Canonicalizer() {
        this(true);
    }

    /**
     * Retrieves the canonicalized instance of this object -- this method is
     * safe to be called from different threads if and only if this object
     * was constructed with <code>threadSafe = true</code>.
     *
     * @param instance The key under which to store the canonical instance,
     *                 or to retrieve it if already registered.
     */
    @SuppressWarnings("unchecked")
    public <R extends T> R get(final R instance) {
        // Null is never stored; it simply comes back as null.
        if (instance == null)
            return null;
        if (this.threadSafe)
            return (R) Parallelizer.competitiveCacheStore(
                    (ConcurrentMap) this.instances, instance, instance);
        else {
            // The get and the put here are not atomic, which is why this path is for a single
            // thread only.
            @SuppressWarnings("unchecked")
            final R ex = (R) this.instances.get(instance);
            // The first instance registered wins, and later equal instances receive it instead of
            // themselves.
            if (ex != null)
                return ex;
            this.instances.put(instance, instance);
            return instance;
            }
    }

    /**
     * Returns the number of distinct canonical instances stored
     */
    public int size() {
        return this.instances.size();
    }

    private final Map<T, T> instances;
    private final boolean threadSafe;
}
