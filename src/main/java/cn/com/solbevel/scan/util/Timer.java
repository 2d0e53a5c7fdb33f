package cn.com.solbevel.scan.util;

import cn.com.solbevel.messaging.MessageManager;
import cn.com.solbevel.scan.analyzer.Analyzer;
import cn.com.solbevel.scan.backend.BackEnd;
import cn.com.solbevel.scan.ir.nodes.IRCompilationUnit;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.NameTable;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.util.collections.IdentityHashSet;
import cn.com.solbevel.util.StringBuilderWriter;
import cn.com.solbevel.util.StringUtil;
import cn.com.solbevel.util.SystemUtil;
import cn.com.solbevel.util.VmMonitor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.ref.PhantomReference;
import java.lang.ref.ReferenceQueue;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A process-wide singleton. Timers nest per thread on a stack, and only the top one accrues active
 * time. Stack time covers the whole span a handle is anywhere on its thread's stack.
 */
public class Timer implements Serializable {
    /**
     * The singleton instance.
     */
    private static final Timer INSTANCE = new Timer();

    /**
     * A list of objects to notify just before printing timers or counters.
     */
    private static Collection<Runnable> plugins = new ArrayList<Runnable>();

    /**
     * Are timers are enabled?
     */
    private static boolean enabled = false;

    /**
     * True if we are tracking the number of object allocations.
     */
    private static boolean memEnabled = false;

    /**
     * The start time for this set of timers.
     */
    private long startTime = System.currentTimeMillis();

    /**
     * Has the auto log thread been turned on?
     */
    private static boolean autoLogThreadStarted = false;

    private static final TopTaskList TOP_TASKS = new TopTaskList();

    /**
     * Maps each enabled thread's id to its ForThread instance.
     */
    private final ConcurrentHashMap<Long, ForThread> threadMap = new ConcurrentHashMap<Long, ForThread>();

    private static final Object TIMER_LIST_LOCK = new Object();

    /** The width of the name column when printing profile data */
    private static final int COLS_NAME = 45;
    /** The width of the active time column when printing profile data */
    private static final int COLS_ACTIVE = 20;

    private static boolean DEBUG_INCLUDE_PS = false;

    /** The MXBean types printed by printStats */
    private static final EnumSet<VmMonitor.MXBeanType> PRINT_BEANS =
        EnumSet.complementOf(EnumSet.of(VmMonitor.MXBeanType.MEMORY_MANAGER, VmMonitor.MXBeanType.RUNTIME));

    /**
     * Named counters.
     */
    private final ConcurrentHashMap<String, AtomicLong> counters =
            new ConcurrentHashMap<String, AtomicLong>();

    /** Reference queue for the object tracking PhantomReferences. */
    private static final ReferenceQueue REF_QUEUE = new ReferenceQueue();

    /**
     * Holds all the tracking PhantomReferences used by the object tracker.
     */
    private static final ConcurrentHashMap<TrackerReference, TrackerReference> REFERENCES =
            new ConcurrentHashMap<TrackerReference, TrackerReference>();

    /**
     * A PhantomReference paired with the class name whose live counter is decremented once the referent is collected.
     */
    private static class TrackerReference extends PhantomReference {
        public final String className;
        public TrackerReference(Object referent, ReferenceQueue q, String className) {
            super(referent, q);
            this.className = className;
        }
    }

    /**
     * Info for each thread
     */
    private static class ForThread implements Serializable {
        /** The stack of currently active timers for this thread */
        private Handle timerStack[] = new Handle[8];

        /** The position in the stack of the currently running timer */
        private int timerStackPos = -1;

        /** The system time the active timer was last updated */
        private long lastTime;

        /** Maps timer name to Handle instance. */
        private final ConcurrentHashMap<String, Handle> timerMap = new ConcurrentHashMap<String, Handle>();

        /** List of all timers. All access must be synchronized on TIMER_LIST_LOCK */
        private final ArrayList<Handle> timerList = new ArrayList<Handle>();
    }

    /**
     * Permit access to individual timers.
     */
    public final class Handle implements Serializable, AutoCloseable {
        /** The name of this timer */
        public final String name;

        /**
         * Elapsed active time (ms) for the thread that created this timer.
         * All access must be synchronized on the Handle.
         */
        private long activeTime;

        /**
         * Elapsed time (ms) spent on the timer stack for the thread that created this timer.
         * All access must be synchronized on the Handle.
         */
        private long stackTime;

        /**
         * The system time (ms) since which stack time has not yet been accounted for.
         * If pushTime < 0, then the timer was not pushed.  All access must be synchronized on the Handle.
         */
        private long pushTime;

        /** The info for the thread that created this timer */
        private final ForThread thread;

        /** True if this timer is currently running */
        private volatile boolean currentlyActive;

        /**
         * pushTime -1 means the handle is not on its thread's stack.
         */
        private Handle(String name, ForThread thread) {
            this.thread = thread;
            this.name = name;
            this.activeTime = 0;
            this.stackTime = 0;
            this.pushTime = -1;
            this.currentlyActive = false;
        }

        /**
         * Push this timer.
         */
        public Handle push() {
            if (enabled) {
                pushHandle(this);
            }
            return this;
        }

        /**
         * Pop this timer.
         */
        public void pop() {
            if (!enabled) {
                return;
            }
            popHandle(this);
        }

        @Override
        public void close() {
            pop();
        }

        /**
         * Includes the running interval when this handle is the top of its thread's stack.
         */
        public long getActiveTime() {
            long v;
            synchronized (this) {
                v = activeTime;
                if (currentlyActive) {
                  v += (System.currentTimeMillis() - thread.lastTime);
                }
            }
            return v;
        }

        /**
         * While the handle is on its thread's stack, the time since pushTime is included.
         */
        public long getStackTime() {
            long v;
            synchronized (this) {
                v = stackTime;
                if (pushTime >= 0) {
                    v += (System.currentTimeMillis() - pushTime);
                }
            }
            return v;
        }

        @Override
        public String toString() {
            return name;
        }

        /**
         * Merge this Handle with the Handle instance in otherHandle, which must have the same name.
         * @param prevHandle the Handle with the previous set of data for the same name.  Can be null
         * to merge in data that has not been merged yet.
         */
        public void merge(Handle otherHandle, Handle prevHandle) {
            assert this.name.equals(otherHandle.name);
            synchronized(this) {
                long update = otherHandle.activeTime;
                if (prevHandle != null) {
                    update -= prevHandle.activeTime;
                }

                this.activeTime += (update);

                update = otherHandle.stackTime;
                if (prevHandle != null) {
                    update -= prevHandle.stackTime;
                }

                this.stackTime += (update);
            }
        }


        /**
         * The caller must hold this handle's lock. Moving thread.lastTime to now lets the next
         * update count only the time after now.
         */
        private void updateActiveTime(long now) {
            if (currentlyActive) {
                this.activeTime += (now - thread.lastTime);
                thread.lastTime = (now);
            }
        }

        private void updateStackTime(long now) {
          if (pushTime >= 0) {
              stackTime += (now - pushTime);
              pushTime = now;
          }
        }
    }

    /*
     * Public interface for everything.
     */

    /**
     * Bring the times of all timers up to date and return the singleton instance.
     */
    public static Timer getSnapshot() {
      INSTANCE.prepareSnapshot(System.currentTimeMillis());
      return INSTANCE;
    }

    /* Update the active and stack times of all timers to the given time so they can be read. */
    private void prepareSnapshot(long now) {
        // iterate through all Timers in this Timer instance currently
        for (ForThread forThread : threadMap.values()) {
            synchronized (TIMER_LIST_LOCK) {
                for (Handle t : forThread.timerList) {
                    synchronized (t) {
                        t.updateActiveTime(now);
                        t.updateStackTime(now);
                    }
                }
            }
        }
    }

    /**
     * Add a plugin that will be called whenever printStats is called.
     */
    public static void addPlugin(Runnable r) {
        plugins.add(r);
    }

    /**
     * Enable or disable timers for the system as a whole.
     */
    public static void setEnabled(boolean e) {
        enabled = e;
    }

    /**
     * Is the timer system enabled?
     */
    public static boolean isEnabled() {
        return enabled;
    }

    public static void setMemEnabled(boolean e) {
        memEnabled = e;
    }

    public static String getThreadDumps() {
        final StringBuilder sb = new StringBuilder();
        /* get all thread status information */
        final ThreadMXBean bean = ManagementFactory.getThreadMXBean();
        final long[] toQuery = bean.getAllThreadIds();
        // Integer.MAX_VALUE requests every stack frame rather than a truncated trace.
        final ThreadInfo[] threadInfo = bean.getThreadInfo(toQuery, Integer.MAX_VALUE);
        for (ThreadInfo thread : threadInfo) {
            // ThreadInfo will be null for a Thread that just exited (or otherwise terminates).
            if (thread == null) {
                continue;
            }
            /* dump the current thread status information */
            sb.append(MessageFormat.format("Thread {0} status: {1}\n",
                                           thread.getThreadName(), thread.getThreadState()));
            final StackTraceElement[] stackTrace = thread.getStackTrace();
            for (StackTraceElement element : stackTrace) {
                sb.append(MessageFormat.format("\tat {0}\n", element.toString()));
            }
            sb.append("\n");
        }
        return sb.toString();
    }

    /*
     * Code related to managing the Timers themselves.
     */

    /**
     * Looks up the proper ForThread instance for the current thread.
     */
    private ForThread getForCurrentThread() {
        // putIfAbsent builds a ForThread on every call even when one exists. Entries are keyed by
        // thread id and never removed from threadMap.
        Long threadKey = Thread.currentThread().getId();
        threadMap.putIfAbsent(threadKey, new ForThread());
        return threadMap.get(threadKey);
    }

    /**
     * Lookup a timer. If there is no timer with the given name, then return a new timer object.
     * @param name The name of the Timer to return. Must not be null.
     */
    public static Handle get(String name) {
            return INSTANCE.getHandle(name);
    }

    /**
     * Two threads never share a handle, because the map lookup goes through the calling thread's
     * ForThread. Only the putIfAbsent winner is added to timerList, so each handle appears in the
     * list exactly once.
     */
    public Handle getHandle(String name) {
        // Use local variable in method for faster access
        ForThread info = getForCurrentThread();
        ConcurrentHashMap<String, Handle> timerMap = info.timerMap;
        List<Handle> timerList = info.timerList;
        Handle t = timerMap.get(name);
        if (t == null) {
            t = new Handle(name, info);
            Handle existing = timerMap.putIfAbsent(name, t);
            if (existing != null) {
                t = existing;
            } else {
                synchronized (TIMER_LIST_LOCK) {
                    timerList.add(t);
                }
            }
        }
        return t;
    }

    /**
     * Return a Map of timer names to a Pair<Long, Long> of <activeTime, stackTime> instances for all underlying timers.
     */
    public Map<String, Pair<Long, Long>> getAllTimers() {
        synchronized (TIMER_LIST_LOCK) {
            Map<String, Pair<Long, Long>> result = new HashMap<String, Pair<Long, Long>>();
            for (ForThread info : threadMap.values()) {
                for (Timer.Handle handle : info.timerList) {
                    Pair<Long, Long> times = result.get(handle.name);
                    if (times == null) {
                        times = Pair.of(0L, 0L);
                    }
                    result.put(handle.name, Pair.of(times.getLeft() + handle.getActiveTime(),
                                                    times.getRight() + handle.getStackTime()));
                }
            }
            return result;
        }
    }

    /**
     * Return a ConcurrentHashMap of counter names to atomic longs.
     */
    public ConcurrentHashMap<String, AtomicLong> getCounters() {
        return counters;
    }

    /*
     * Code related to snapshotting the state of the counters.
     */

    /**
     * Create a snapshot of the current counter values.
     */
    public static Map<String, Long> snapshotCounters() {
        Map<String, Long> snap = new HashMap<String, Long>();
        for (String name : INSTANCE.counters.keySet()) {
            Long val = INSTANCE.counters.get(name).get();
            snap.put(name, val);
        }
        return snap;
    }

    /*
     * Code related to reporting the times of known timers.
     */

    /**
     * Print the current tree and times
     */
    public static void times(StringBuilder b) {
        times(b, INSTANCE);
    }

    /**
     * Entries are sorted by name, and ones with zero active and zero stack time are skipped. Each
     * line pads the name to 45 columns and the active time to 20, then adds the stack time, for
     * example "parse:" followed by 39 spaces, "01:05 [65000]", padding, "00:40 [40000]".
     */
    private static void times(StringBuilder buf, Timer timer) {
        if (!enabled) {
            return;
        }
        // grab the times of all timers once at the top.
        Map<String, Pair<Long, Long>> allTimers = timer.getAllTimers();
        List<String> timerNames = new ArrayList<String>(allTimers.keySet());
        Collections.sort(timerNames);

        int l = 0;

        for (String handleName : timerNames) {
            Pair<Long, Long> times = allTimers.get(handleName);

            l = buf.length();

            long v  = times.getLeft();
            long tv = times.getRight();

            // skip entries that have zeroes for active and stack time
            if ((v == 0) && (tv == 0)) {
                continue;
            }

            buf.append(handleName);
            buf.append(":");

            for (int x = buf.length() - l; x < COLS_NAME; ++x) {
                buf.append(' ');
            }

            l = buf.length();
            msToHMS(v, buf);
            buf.append(" [");
            buf.append(v);
            buf.append("]");

            for (int x = buf.length() - l; x < COLS_ACTIVE; ++x) {
                buf.append(' ');
            }

            msToHMS(tv, buf);
            buf.append(" [");
            buf.append(tv);
            buf.append("]");
            buf.append(StringUtil.LINE_SEP);
        }
    }

    /**
     * Print the elapsed time.
     */
    public static void elapsed(StringBuilder b) {
        msToHMS(elapsedMS(), b);
    }

    /**
     * Returns the elapsed time in milliseconds since the timer was created.
     */
    public static long elapsedMS() {
        return System.currentTimeMillis() - INSTANCE.startTime;
    }

    /**
     * Format the given number of milliseconds.
     */
    public static void msToHMS(long ms, StringBuilder b) {
        long hours = (ms / (60 * 60 * 1000));
        long minutes = (ms / (60 * 1000)) % 60;
        long seconds = (ms / 1000) % 60;

        if (hours > 0) {
            if (hours < 10) {
                b.append('0');
            }
            b.append(hours).append(':');
        }

        if (minutes < 10) {
            b.append('0');
        }
        b.append(minutes).append(':');

        if (seconds < 10) {
            b.append('0');
        }
        b.append(seconds);
    }

    /*
     * Code related to updating the timer objects.
     */

    private void pushHandle(Handle handle) {
        ForThread info = handle.thread;

        long now = System.currentTimeMillis();

        if (info.timerStackPos >= 0) {
            Handle top = info.timerStack[info.timerStackPos];
            // update this timer's active time by subtracting
            // the last update time from the current time.
            deactivate(top, now);

            // The stack doubles when full (8, 16, 32, ...), so nesting depth has no fixed limit.
            if ((info.timerStackPos + 1) >= info.timerStack.length) {
                Handle[] newStack = new Handle[info.timerStack.length * 2];
                System.arraycopy(info.timerStack, 0, newStack, 0, info.timerStack.length);
                info.timerStack = newStack;

                // Re-reading the clock after growing the stack means the copy time is charged to
                // neither the old top nor the new one.
                now = System.currentTimeMillis();
            }
        }

        info.timerStackPos++;
        info.timerStack[info.timerStackPos] = handle;

        // Reset the accumulator for the pushTime if we haven't already
        if (handle.pushTime < 0) {
            handle.pushTime = now;
        }

        // now make the timer current
        activate(handle, now);
    }

    /**
     * Pops only when the given handle is on top of its own thread's stack. With assertions off, an
     * underflow or a mismatched pop is ignored and leaves the stack unchanged. Stack time is
     * closed only when no deeper copy of the same handle remains. Example: push A at 0, push A at
     * 10, pop at 20, pop at 40 gives A 40 ms active and 40 ms stack time, counted once rather than
     * 10 + 40.
     */
    private void popHandle(Handle expected) {
        ForThread info = expected.thread;

        if (info.timerStackPos < 0) {
            assert false : "Timer stack underflow.";
            return;
        }

        Handle top = info.timerStack[info.timerStackPos];
        if (top != expected) {
            assert false : "Attempting to pop wrong timer.  " +
            "Attempted to pop: \"" + expected.name + "\", " +
            "Actual top of stack: \"" + top.name + "\"";
            return;
        }

        // this timer is already current.
        long now = System.currentTimeMillis();
        deactivate(top, now);
        boolean noMoreOnStack = true;
        for (int i = 0; i < info.timerStackPos; i++) {
            if (info.timerStack[i] == top) {
                noMoreOnStack = false;
                break;
            }
        }

        if (noMoreOnStack) {
            top.updateStackTime(now);
            top.pushTime = -1;
        }

        info.timerStackPos--;

        if (info.timerStackPos >= 0) {
            activate(info.timerStack[info.timerStackPos], now);
        }
    }

    /**
     * lastTime is kept per thread rather than per handle. That works because at most one handle
     * per thread is active at a time: the top of that thread's stack.
     */
    private void activate(Handle t, long now) {
        assert !t.currentlyActive;
        t.thread.lastTime = now;
        t.currentlyActive = true;
    }

    /**
     * Holding the handle's lock here keeps getActiveTime, prepareSnapshot and merge on other
     * threads from reading activeTime and currentlyActive while only one of them has been updated.
     */
    private void deactivate(Handle t, long now) {
        assert(t.currentlyActive);

        // need a synchronized to get around the race condition on getActiveTime.
        synchronized (t) {
            t.updateActiveTime(now);
            t.currentlyActive = false;
        }
    }


    /*
     * Internal code for running timers.
     */

    /**
     * Push this timer onto the current thread's stack. Returns the timer that was pushed.
     * If timers are disabled, then push does nothing and returns null.
     * @param timerName The name of the Timer whose Handle should be pushed. Must not be null.
     */
    @Nullable
    public static Handle push(String timerName) {
        if (!enabled) {
            return null;
        }
        Handle h = get(timerName);
        INSTANCE.pushHandle(h);
        return h;
    }

    /**
     * Pop the top element from the stack.
     */
    public static void pop() {
        if (!enabled) {
            return;
        }
        ForThread info = INSTANCE.getForCurrentThread();
        final Handle[] timerStack = info.timerStack;

        if (info.timerStackPos >= 0) {
            Handle top = timerStack[info.timerStackPos];
            INSTANCE.popHandle(top);
            return;
        }

        assert false : "Timer stack underflow.";
    }

    /**
     * Start the autolog thread to periodically call printStats.
     */
    public static synchronized void autoLog() {
        if (autoLogThreadStarted) {
            MessageManager.warnInternal(20651);
            return;
        }

        final int rate = 60 * 1000;     // log every 60 seconds.
        final long interval = rate;

        final Thread t = new Thread("Timer") {
            @Override
            public void run() {
                final StringBuilder buf = new StringBuilder();

                try (StringBuilderWriter bufw = new StringBuilderWriter(buf)) {
                    boolean go = true;

                    while (go) {
                        try {
                            Thread.sleep(interval);
                        } catch (InterruptedException ie) {
                            Thread.currentThread().interrupt();
                            break;
                        }

                        try {
                            buf.setLength(0);   // clear the string
                            printStats(buf, bufw);
                            MessageManager.log(buf.toString());
                            // The thread stops after the first report made while timers are
                            // disabled or the thread is interrupted. An OutOfMemoryError skips
                            // that round, and any other Throwable ends the thread with a warning.
                            go = enabled && !isInterrupted();
                        } catch (OutOfMemoryError e) {
                            // Ignore the problem and try again next time.
                        }
                    }
                } catch (Throwable th) {
                    MessageManager.warnInternal(20652, th);
                }
            }
        };

        t.setDaemon(true);    // if the VM is shutting down, we can exit.
        t.start();

        autoLogThreadStarted = true;
    }

    /**
     * Print timing & count information to the given StringBuilder. Call each of the plugins once, and print the time
     * information to the given appendable.
     */
    public static void printStats(StringBuilder buf) {
        printStats(buf, new StringBuilderWriter(buf));
    }

    /**
     * Plugins run first so that anything they record appears in the timers and counters printed
     * below.
     */
    private static void printStats(StringBuilder buf, StringBuilderWriter bufw) {
        NumberFormat numberFormat = NumberFormat.getNumberInstance();
        numberFormat.setGroupingUsed(true);

        // Run each plugin under a run-guard.
        for (Runnable r : plugins) {
            BackEnd.runGuarded(4, 1, r);
        }

        buf.append("Timers: (elapsed ");
        Timer.elapsed(buf);
        buf.append(")");
        buf.append(SystemUtil.LINE_SEP);
        Timer.times(buf);
        buf.append(SystemUtil.LINE_SEP);

        buf.append("Counters:");
        buf.append(SystemUtil.LINE_SEP);
        Timer.counters(buf);
        buf.append(SystemUtil.LINE_SEP);

        buf.append("Heap: [free:] ").append(numberFormat.format(Runtime.getRuntime().freeMemory()));
        buf.append(" [max:] ").append(numberFormat.format(Runtime.getRuntime().maxMemory()));
        buf.append(" [total:] ").append(numberFormat.format(Runtime.getRuntime().totalMemory()));
        buf.append(SystemUtil.LINE_SEP);

        IRCompilationUnit.printMemoryInfo(buf);
        buf.append(SystemUtil.LINE_SEP);

        // Print info on the top tasks being executed
        TOP_TASKS.emitStats(buf);
        buf.append(SystemUtil.LINE_SEP);

        buf.append("MxInfo:");
        buf.append(SystemUtil.LINE_SEP);
        VmMonitor.printMXBeans(PRINT_BEANS, bufw);

        if (DEBUG_INCLUDE_PS && !SystemUtil.isWindows()) {
            buf.append(SystemUtil.LINE_SEP);
            buf.append("Process Information (by %cpu):");
            buf.append(SystemUtil.LINE_SEP);
            psCpu(buf);
            buf.append(SystemUtil.LINE_SEP);
            buf.append("Process Information (by %mem):");
            buf.append(SystemUtil.LINE_SEP);
            psMem(buf);
            buf.append(SystemUtil.LINE_SEP);
        }
    }

    /**
     * Sets a flag that controls the inclusion of process stats from "PS" for printStats output
     */
    public static void setDebugIncludePS(boolean val) {
        DEBUG_INCLUDE_PS = val;
    }

    /** Print out the top 10 processors by cpu usage ( and memory usage, cpu time, virtual size, residency )*/
    private static void psCpu(StringBuilder buf) {
        if (SystemUtil.isWindows()) {
            psWindows(buf, "");
        } else if (SystemUtil.isLinux()) {
            psUnix(buf, "--sort=-pcpu");
        } else {
            psUnix(buf, "-r");
        }
    }

    /** Print out the top 10 processes by memory consumed ( and maybe cpu usage, cpu time, virtual size, residency ) */
    private static void psMem(StringBuilder buf) {
        if (SystemUtil.isWindows()) {
            psWindows(buf, "");
        } else if (SystemUtil.isLinux()) {
            psUnix(buf, "--sort=-pmem");
        } else {
            psUnix(buf, "-m");
        }
    }

    /** Print out up to the top 10 processes from the output of tasklist, sorted based on the given option */
    private static void psWindows(StringBuilder buf, String option) {
        ps(buf, System.getenv("windir") + "\\system32\\tasklist.exe /v " + option);
    }

    /** Print out up to the top 10 processes from the output of ps, sorted based on the given option */
    private static void psUnix(StringBuilder buf, String option) {
        // ps -e lists every process. The option picks the sort: GNU --sort keys on Linux, -r (cpu)
        // or -m (memory) elsewhere.
        ps(buf, "ps -o pcpu,pmem,cputime,rss,vsz,args -e " + option);
    }

    /**
     * Copies at most 11 lines, the header plus 10 processes, because the loop runs while i takes
     * the values 0 to 10. A failure to start the command or read its output is reported inline.
     */
    private static void ps(StringBuilder buf, String command) {
        BufferedReader stdout = null;
        try {
            Process ps = Runtime.getRuntime().exec(command);
            stdout = new BufferedReader(new InputStreamReader(ps.getInputStream()));
            int i = 0;
            String line;
            while (i++ < 11 && (line = stdout.readLine()) != null) {
                buf.append(line);
                buf.append(SystemUtil.LINE_SEP);
            }
        } catch (IOException e) {
            buf.append(" [Exception: Unable to complete list]");
            buf.append(SystemUtil.LINE_SEP);
        } finally {
            if (stdout != null) {
                try {
                    stdout.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /*
     * Code related to counter manipulation.
     */

    /**
     * Return the value of the given counter or 0.
     */
    public static long getCounter(String name) {
        return INSTANCE.getInstanceCounter(name);
    }

    /**
     * Returns 0 while disabled, even for a counter that already holds a value.
     */
    public long getInstanceCounter(String name) {
        if (!enabled) {
            return 0;
        }
        AtomicLong counter = counters.get(name);
        if (counter == null) {
            return 0;
        } else {
            return counter.get();
        }
    }

    /**
     * Modify the value for the given counter.
     */
    public static long changeCounter(String name, long delta) {
        return INSTANCE.changeInstanceCounter(name, delta);
    }

    /**
     * Returns 0 without creating the counter when timers are disabled. The putIfAbsent loser adds
     * delta to the winner's counter, so no increment is lost.
     */
    private long changeInstanceCounter(String name, long delta) {
        if (!enabled) {
            return 0;
        }
        AtomicLong counter = counters.get(name);
        if (counter != null) {
            return counter.addAndGet(delta);
        } else {
            // Another thread may have inserted the counter in the meantime.
            counter = new AtomicLong(delta);
            AtomicLong pcounter = counters.putIfAbsent(name, counter);
            if (pcounter != null) {
                return pcounter.addAndGet(delta);
            }
            return delta;
        }
    }

    /**
     * Set the value for the given counter.
     */
    public static long setCounter(String name, long value) {
        return INSTANCE.setInstanceCounter(name, value);
    }

    /**
     * Returns the previous value when the counter exists. Returns 0 without storing anything when
     * disabled.
     */
    private long setInstanceCounter(String name, long value) {
        if (!enabled) {
            return 0;
        }
        AtomicLong counter = counters.get(name);
        if (counter != null) {
            return counter.getAndSet(value);
        } else {
            // Another thread may have inserted the counter in the meantime.
            counter = counters.putIfAbsent(name, new AtomicLong(value));
            if (counter != null) {
                return counter.getAndSet(value);
            }
            return -1;
        }
    }

    /**
     * Increment the value of the given counter.
     */
    public static long incrementCounter(String name) {
        return changeCounter(name, 1);
    }

    /**
     * Decrement the value of the given counter.
     */
    public static long decrementCounter(String name) {
        return changeCounter(name, -1);
    }

    /**
     * Track the given object under the given class name.
     */
    public static void registerObject(Object o, String className) {
        if (enabled && memEnabled) {
            incrementCounter(className + ".Created");
            incrementCounter(className + ".Live");
            TrackerReference pr = new TrackerReference(o, REF_QUEUE, className);

            REFERENCES.putIfAbsent(pr, pr);
        }
    }

    /**
     * Clean up after GC'd items. Called when printing the counters.
     */
    public static void checkForCollected() {
        if (memEnabled) {
            TrackerReference pr;

            while ((pr = (TrackerReference) REF_QUEUE.poll()) != null) {
                REFERENCES.remove(pr);
                decrementCounter(pr.className + ".Live");
            }
        }
    }

    /**
     * Print the current counter values. May be called from plugins to print just counter values.
     */
    public static void counters(StringBuilder b) {
        NumberFormat numberFormat = NumberFormat.getNumberInstance();
        numberFormat.setGroupingUsed(true);

        if (!enabled) {
            return;
        }

        checkForCollected(); // update the counters for dead references.

        // sort keys put into keys
        ArrayList<String> keys = new ArrayList<String>(INSTANCE.counters.keySet());
        while (keys.remove(null)) {
            // remove all null entries
        }
        Collections.sort(keys);

        // write each of the keys and values to the stringbuffer.
        for (String key : keys) {
            Number value = INSTANCE.counters.get(key);
            if (value == null) {
                value = INSTANCE.counters.get(key);
            }
            b.append(key).append(": ")
            .append(numberFormat.format(value)).append(SystemUtil.LINE_SEP);
        }

        if (NameTable.getBACKEND() != null) {
            NameTable.getBACKEND().appendNameTableCounters(b, numberFormat);
        }
    }

    /** Tracks the active tasks and the longest completed ones */
    private static final class TopTaskList {

        private static final int NUMBER_TRACKED_TOP_TASKS = 15;

        /** Active TaskTimers, compared by identity */
        private final Set<TaskTimer> active = new IdentityHashSet<TaskTimer>();

        /** Up to the longest 15 completed task durations */
        private final List<CompletedTask> completed = new ArrayList<CompletedTask>(NUMBER_TRACKED_TOP_TASKS + 1);

        private long totalTaskTime = 0;
        private long totalTaskCount = 0;

        /** Add the given task to the list of active tasks to account for as results are emitted */
        private synchronized void addActiveTask(@NotNull TaskTimer task) {
            active.add(task);
        }

        /** Remove the given task from the active tasks list and factor its duration into the completed task list. */
        private synchronized void completeTask(@NotNull TaskTimer task) {
            final CompletedTask completedTask = new CompletedTask(task.text, System.currentTimeMillis() - task.startTime);
            totalTaskTime += completedTask.duration;
            totalTaskCount++;

            active.remove(task);
            completed.add(completedTask);
            Collections.sort(completed);
            if (completed.size() > NUMBER_TRACKED_TOP_TASKS) {
                completed.remove(NUMBER_TRACKED_TOP_TASKS);
            }
        }

        /** Emit information and statistics about the top tasks to the given StringBuilder */
        private synchronized void emitStats(@NotNull final StringBuilder sb) {
            final NumberFormat numberFormat = NumberFormat.getNumberInstance();
            numberFormat.setGroupingUsed(true);

            sb.append("Task information").append(SystemUtil.LINE_SEP);
            sb.append("  Completed count:     ").append(numberFormat.format(totalTaskCount)).append(SystemUtil.LINE_SEP);
            sb.append("  Completed time (ms): ").append(numberFormat.format(totalTaskTime)).append(SystemUtil.LINE_SEP);

            final List<CompletedTask> list = new ArrayList<CompletedTask>(completed.size() + active.size());
            list.addAll(completed);

            if (!active.isEmpty()) {
                final long now = System.currentTimeMillis();
                for (TaskTimer task : active) {
                    list.add(new CompletedTask("** running ** " + task.text, now - task.startTime));
                }
            }

            sb.append("Longest tasks (ms):").append(SystemUtil.LINE_SEP);
            Collections.sort(list);
            for (int idx = 0; (idx < list.size() && idx < NUMBER_TRACKED_TOP_TASKS); ++idx) {
                sb.append(list.get(idx).toString()).append(SystemUtil.LINE_SEP);
            }
        }
    }

    public static class TaskTimer implements AutoCloseable {

        private final String text;
        private final long startTime;
        private boolean closed = false;

        /** Create a new TaskTimer for the given function and analyzer. Automatically inserts into the active task list. */
        public TaskTimer(@NotNull final FunMeta fm, @NotNull final Analyzer analyzer) {
            this( '[' + analyzer.getName() + "]: " + fm.getUniqueName() );
        }

        public TaskTimer(@NotNull final TypeMeta tm, @NotNull final Analyzer analyzer) {
            this( '[' + analyzer.getName() + "]: " + tm.getUniqueName() );
        }

        /**
         * The task counts as running from construction, so creating one outside try-with-resources
         * leaves it in the active list until close is called.
         */
        private TaskTimer(@NotNull final String text) {
            this.text = text;
            this.startTime = System.currentTimeMillis();
            TOP_TASKS.addActiveTask(this);
        }

        /** Moves this task from the active list to the completed list; only the first call has an effect. */
        @Override
        public void close() {
            if (!closed) {
                closed = true;
                TOP_TASKS.completeTask(this);
            }
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * A completed task from the TopTasks class. Sortable with the longest tasks first.
     */
    private static final class CompletedTask implements Comparable<CompletedTask> {
        private final String text;
        private final long duration;

        private CompletedTask(@NotNull final String text, final long duration) {
            this.text = text;
            // A negative duration is stored as 0. Because every duration is then at least 0, the
            // subtraction in compareTo cannot overflow.
            this.duration = duration >= 0 ? duration : 0;
        }

        /** Sorts in opposite order of duration so that the longest one comes first */
        @Override
        public int compareTo(@NotNull final CompletedTask other) {
            final long reverseDiff = other.duration - this.duration;

            if (reverseDiff < 0) {
                return -1;
            } else if (reverseDiff > 0) {
                return 1;
            } else {
                return 0;   // equal
            }
        }

        @Override
        public String toString() {
            final NumberFormat numberFormat = NumberFormat.getNumberInstance();
            numberFormat.setGroupingUsed(true);
            return numberFormat.format(duration) + " : " + text;
        }
    }
}
