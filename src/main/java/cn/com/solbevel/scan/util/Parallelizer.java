/*
 * Runs work on thread pools and blocks until that work is done. The list-based methods wrap each
 * input in a Runnable, submit them all through a completion service and wait for every one. If a
 * task ends with an Error or a RuntimeException, the wait rethrows it. multithreadRQ works in
 * rounds instead: it starts up to width items from a WorkQueue, never one that is already running,
 * waits for one to finish and puts the items that task returns back into the queue. Pools are
 * AutoCloseable, and close() calls shutdownNow, so each pool should be used in try-with-resources.
 */
package cn.com.solbevel.scan.util;

import cn.com.solbevel.java.common.SkyCSharpConfig;
import cn.com.solbevel.messaging.MessageManager;
import cn.com.solbevel.scan.analyzer.Analyzer;
import cn.com.solbevel.scan.backend.BackEnd;
import cn.com.solbevel.scan.cmd.ShutdownError;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

// helpers to run work on thread pools; calls block until all work is done
public class Parallelizer {
    /**
     * Runs the action for one input; any Exception it throws is passed to the ExceptionHandler.
     */
    @FunctionalInterface
    public interface UnaryExecutor<P> {
        void execute(P p) throws Exception;
    }

    /**
     * Returns the items to put back into the work queue after p is processed.
     */
    @FunctionalInterface
    public interface UnaryComputer<P> {
        Set<P> compute(P p);
    }

    /**
     * Receives the failure and the input that caused it, and runs on the worker thread.
     */
    @FunctionalInterface
    public interface ExceptionHandler<I> {
        void handle(Throwable t, I input);
    }


    /**
     * One static lock serves every progress counter, so reports from all callers run one at a
     * time.
     */
    private static Lock progressLock = new ReentrantLock();


    /*
     * Counts a completed item and logs the progress each time it passes the next hurdle
     */
    public static void reportProgress(final String prefix, AtomicInteger completed, final String suffix,
                                      AtomicInteger nextHurdle, int stepSize) {
        // we want to get the result as an atomic operation
        // otherwise, there could be race conditions whereby the nextHurdle gets updates multiple times
        progressLock.lock();
        try {
            // The increment and the hurdle check happen under the lock, so only one thread sees
            // the crossing. With nextHurdle 100 and stepSize 100, the 101st completion logs and
            // moves the hurdle to 200.
            int progress = completed.incrementAndGet();
            if (progress > nextHurdle.get()) {
                MessageManager.logStatus(prefix + progress + suffix);
                nextHurdle.addAndGet(stepSize);
            }
        } finally {
            progressLock.unlock();
        }
    }


    public static int getNumberThreads(String width) {
        // 9999999 acts as no cap, so the configured thread count is used unchanged.
        return getNumberThreads(width, 9999999);
    }
    public static int getNumberThreads(String width, int maxDefault) {
        // With a configured count of 8 and maxDefault 4, this gives 4. "NameTableLoading" forces
        // one thread, and Math.max keeps the result at least 1 even if the configured count is 0
        // or negative.
        int defaultCount = Math.min(SkyCSharpConfig.getThreadCount(), maxDefault);
        if ("NameTableLoading".equals(width)) {
            defaultCount = 1;
        }
        return Math.max(1, defaultCount);
    }
    public static <P> void multithreadP1(String prefix, String width, Iterable<P> inputs, UnaryExecutor<P> action, ExceptionHandler<P> handler) {
        // When Analyzer.MULTITHREADED is false, this variant runs on a single thread;
        // multithreadP0 ignores that flag.
        int threadCount = Analyzer.MULTITHREADED ? getNumberThreads(width) : 1;
        multithread(prefix, threadCount, inputs, action, handler);
    }
    public static <P> void multithreadP0(String prefix, String width, Iterable<P> inputs, UnaryExecutor<P> action, ExceptionHandler<P> handler) {
        int threadCount = getNumberThreads(width);
        multithread(prefix, threadCount, inputs, action, handler);
    }
    public static <R extends Runnable> void multithreadWorkers(String prefix, String width, Supplier<R> inputs, ExceptionHandler<R> handler) {
        multithreadWorkers(prefix, getNumberThreads(width), inputs, handler);
    }
    public static <R extends Runnable> void multithreadWorkers(String prefix, int threadCount, Supplier<R> inputs, ExceptionHandler<R> handler) {
        if (threadCount < 1) {
            threadCount = 1;
        }
        // Leaving the outer try closes the pool with shutdownNow, after every task has been waited
        // for. The timer is nested inside, so it covers only the work.
        try (SCAThreadPool executor = new SCAFixedThreadPool(threadCount, prefix)) {
            try (Timer.Handle threadPoolTimer = Timer.push("ThreadPool." + prefix)) {
                Collection<R> c = new ArrayList<>(threadCount);
                // Makes exactly threadCount runnables from the supplier, one per thread, and runs
                // each as one task.
                for (int i = 0; i < threadCount; i++) {
                    c.add(inputs.get());
                }
                // Runnable::run as the action makes each worker's own run() the task.
                multithread(executor, c, Runnable::run, handler);
            }
        }
    }

    private static <P> void multithread(String prefix, int threadCount, Iterable<P> inputs, UnaryExecutor<P> action, ExceptionHandler<P> handler) {
        if (threadCount < 1) {
            threadCount = 1;
        }
        try (SCAThreadPool executor = new SCAFixedThreadPool(threadCount, prefix)) {
            try (Timer.Handle threadPoolTimer = Timer.push("ThreadPool." + prefix)) {
                multithread(executor, inputs, action, handler);
            }
        }
    }
    /**
     * Uses a pool the caller supplies and does not close it, so the caller owns that pool.
     */
    public static <P> void multithread(SCAThreadPool executor, Iterable<P> inputs, UnaryExecutor<P> action, ExceptionHandler<P> handler) {
        Collection<Runnable> runners= new ArrayList<>();
        for (P input : inputs) {
            // OutOfMemoryError is reported to the back end, and StackOverflowError is logged as an
            // error. Exceptions and AssertionErrors go to the handler. Any other Error, or
            // anything the handler throws, fails the task and reaches the waiting loop below.
            class Runner implements Runnable {
                private final P obj;

                Runner(P obj) {
                    this.obj = obj;
                }

                @Override
                public void run() {
                    try {
                        action.execute(obj);
                    }
                    catch (OutOfMemoryError e) {
                        BackEnd.getInstance().gotOutOfMemoryError(e);
                    } catch (StackOverflowError e) {
                        MessageManager.error(1141, e, new Object[0]);
                    } catch (Exception | AssertionError e) {
                        handler.handle(e, obj);
                    }
                }
            }
            runners.add(new Runner(input));
        }


        // Tasks are submitted with a null result, and take() hands back the futures in the order
        // they finish.
        CompletionService<Void> service = new ExecutorCompletionService<Void>(executor);
        for (Runnable r : runners) {
            service.submit(r, null);
        }
        int jobcount = runners.size();
        // Takes exactly runners.size() results, so the method returns only after every task has
        // finished, unless a failure is rethrown first.
        for (int i = 0; i < jobcount; i++) {
            Future<Void> result;
            try {
                result = service.take();
                result.get();
            }
            catch (InterruptedException e) {
                throw new ShutdownError(e);
            }
            catch (CancellationException e) { }
            catch (ExecutionException e) {
                // Errors and RuntimeExceptions are rethrown at once and the remaining waits are
                // skipped. A cause of any other type is ignored.
                Throwable t = e.getCause();

                // keep an eye out for Errors. If they ever happen, e.g., Out of memory,
                // then pull analysis down
                if (t instanceof Error) {
                    throw (Error) t;
                }
                if (t instanceof RuntimeException) {
                    throw (RuntimeException) t;
                }
            }
        }
    }


    /**
     * pollExcluding returns the next item that is not in the given collection, or null; add merges
     * the items a finished task returned.
     */
    public interface WorkQueue<P> {
        void add(Set<P> set);

        @Nullable P pollExcluding(Collection<P> collection);

        int size();
    }

    public static <P> void multithreadRQ(String prefix, int width, WorkQueue<P> workqueue, UnaryComputer<P> action, ExceptionHandler<P> handler) {
        if (width < 1) {
            width = 1;
        }
        // No core threads, no thread limit and a SynchronousQueue mean every submit gets its own
        // thread. width is what limits how many tasks run at once.
        try (SCAThreadPool executor = new SCADynamicThreadPool(prefix)) {
            CompletionService<Set<P>> service = new ExecutorCompletionService<>(executor);
            // Futures are keyed by identity, and the values are the items now running, which
            // pollExcluding skips so no item runs twice at the same time.
            Map<Future<Set<P>>,P> active = new IdentityHashMap<>(width);

            for (;;) {
                // first schedule new work, then wait for a result, then get new work

                // If not already too full, schedule more
                for (;;) {
                    // With width 4, no more than 4 tasks run at once; when the 5th would be
                    // started, the loop stops scheduling.
                    if (active.size() >= width) {
                        break;
                    }
                    P obj = workqueue.pollExcluding(active.values());
                    if (obj == null) {
                        break;
                    }

                    // by this point we have obj which we haven't queued yet

                    class Runner implements Callable<Set<P>> {
                        /**
                         * The lambda parameter obj is captured as the item this task works on.
                         * When a failure is caught here, the task returns an empty set, so nothing
                         * is requeued.
                         */
                        @Override
                        public Set<P> call() {
                            try {
                                return action.compute(obj);
                            }
                            catch (OutOfMemoryError e) {
                                BackEnd.getInstance().gotOutOfMemoryError(e);
                            } catch (StackOverflowError e) {
                                MessageManager.error(1141, e, new Object[0]);
                            } catch (Exception | AssertionError e) {
                                handler.handle(e, obj);
                            }
                            return Collections.emptySet();
                        }
                    }

                    Future<Set<P>> future = service.submit(new Runner());
                    active.put(future, obj);
                }

                // Counters are refreshed after each scheduling round.
                Timer.setCounter(prefix + ".QueuedTasks", workqueue.size());
                Timer.setCounter(prefix + ".RunningTasks", active.size());

                // Now either nothing more could be scheduled or there are "width" active tasks
                if (active.isEmpty()) {
                    // Nothing is running, and pollExcluding returned null with nothing excluded,
                    // so the work is finished.
                    return;
                }

                // Blocks until any running task finishes.
                Future<Set<P>> result = service.take();

                // Pull off an item to look at it
                P obj = active.remove(result);
                if (obj == null) {
                    // Every submitted future was put into active, so a missing key means the
                    // bookkeeping is broken.
                    throw new InternalError("Requeueing workqueue management error: " + prefix);
                }

                try {
                    // The returned items may include the one that just finished, which lets it run
                    // again in a later round.
                    Set<P> requeues = result.get();
                    workqueue.add(requeues);
                } catch (ExecutionException e) {
                    Throwable t = e.getCause();

                    // keep an eye out for Errors. If they ever happen, e.g., Out of memory,
                    // then pull analysis down.
                    if (t instanceof Error) {
                        throw (Error) t;
                    }
                    if (t instanceof RuntimeException) {
                        throw (RuntimeException) t;
                    }
                } catch (CancellationException e) { }
            }
        }
        catch (InterruptedException e) {
            // An interrupt while waiting turns into ShutdownError, after try-with-resources has
            // closed the pool.
            throw new ShutdownError(e);
        }
    }


    /**
     * The caller must close the returned pool.
     */
    public static SCAThreadPool getExecutor(String threadPrefix, String width) {
        int threadCount = getNumberThreads(width);
        return new SCAFixedThreadPool(threadCount, threadPrefix);
    }
    private static class SCAFixedThreadPool extends SCAThreadPool {
        private SCAFixedThreadPool(int threadCount, String prefix) {
            // The core and maximum sizes are both threadCount, and the queue is unbounded, so
            // extra tasks wait instead of adding threads.
            super(threadCount, threadCount, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), prefix);
        }
    }
    private static class SCADynamicThreadPool extends SCAThreadPool {
        private SCADynamicThreadPool(String prefix) {
            super(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue<>(), prefix);
        }
    }
    public static abstract class SCAThreadPool extends ThreadPoolExecutor implements AutoCloseable {
        public SCAThreadPool(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
                             BlockingQueue<Runnable> workQueue, String prefix) {
            super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, new ScaThreadFactory(prefix));
        }
        @Override
        public final void close() {
            // shutdownNow interrupts running tasks and drops queued ones, so close only after
            // every result has been taken.
            shutdownNow();
        }
    }

    /*
     * Thread-safe utility to store item in cache.  returns item actually put in cache.
     */
    public static <K, V> V competitiveCacheStore(ConcurrentMap<K, V> cache, K key, V attempt) {
        // putIfAbsent is atomic. If two threads store different values for the same key, both get
        // back the value that won, so both end up using the same cached object.
        V competing = cache.putIfAbsent(key, attempt);
        return competing != null ? competing : attempt;
    }
}
