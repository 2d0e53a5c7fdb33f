/*
 * Runs a daemon thread that wakes once a minute and makes three checks. It measures how much
 * recent wall time went to old-generation collection. It reports and interrupts threads caught in
 * a monitor deadlock. When no thread named sourceanalyzer exists, it interrupts every other
 * non-daemon thread. Findings go to MessageManager as numbered messages plus log lines.
 */
package cn.com.solbevel.scan.util;

import cn.com.solbevel.java.util.LoggerUtil;
import cn.com.solbevel.messaging.MessageManager;
import cn.com.solbevel.util.VmMonitor;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.List;

public class ScanMonitor extends Thread {

	private final ThreadMXBean mx;
	/**
	 * Ring buffers holding the last five samples of cumulative old-generation GC time and of
	 * wall-clock time. Each head points at the oldest slot, which the next sample overwrites.
	 */
	private final long[] gcTimeWindow;
	private final long[] elapsedTimeWindow;
	private int gcWindowHead;
	private int elapsedWindowHead;
	private static final int MEMORY_WINDOW_SIZE = 5; // Minutes


	/**
	 * Does nothing when VmMonitor.disableMxData() is true, and each other call starts a separate
	 * monitor thread.
	 */
	public static void startMonitor () {
		if (VmMonitor.disableMxData()) {
			return;
		}
		final ScanMonitor monitor = new ScanMonitor();
		monitor.start();
	}


	private ScanMonitor () {
		super("ScanMonitor");
		this.setDaemon(true);
		this.mx = ManagementFactory.getThreadMXBean();
		this.gcTimeWindow = new long[ScanMonitor.MEMORY_WINDOW_SIZE];
		this.elapsedTimeWindow = new long[ScanMonitor.MEMORY_WINDOW_SIZE];
		this.gcWindowHead = 0;
		this.elapsedWindowHead = 0;
	}


	@Override
	public void run () {
		while (!Thread.currentThread().isInterrupted()) {
			try {
				Thread.sleep(60 * 1000);	//we want to check every minute
			} catch (final InterruptedException ie) {
				// Restores the interrupt flag and returns, so an interrupt during the sleep stops
				// the monitor.
				Thread.currentThread().interrupt();
				return;
			}
			try {
				this.checkMemory();
				this.checkDeadlock();
				this.checkZombies();
			} catch (final OutOfMemoryError oom) {
				MessageManager.warning(1105, new Object[0]);
			}
		}
	}


	private void checkMemory () {
		final List<GarbageCollectorMXBean> gcBeans = ManagementFactory.getGarbageCollectorMXBeans();
		if (gcBeans == null) {
			return;
		}
		long gctotal = 0;
		for (final GarbageCollectorMXBean gc : gcBeans) {
			for (final String pool : gc.getMemoryPoolNames()) {
				// A collector counts only if one of its pools is named with Old Gen or Tenured.
				// The break adds its time once even when several pools match.
				if (pool.contains("Old Gen") || (pool.contains("Tenured"))) {
					final long t = gc.getCollectionTime();
					if (t > 0) {
						gctotal += t;
					}
					break;
				}
			}
		}
		// The slot read here was written five ticks ago, so the difference spans about five
		// minutes. During the first five ticks the old slots are zero, which makes elapsedDiff the
		// whole epoch time and the ratio near zero.
		final long oldGCtime = this.gcTimeWindow[this.gcWindowHead];
		this.gcTimeWindow[this.gcWindowHead] = gctotal;
		this.gcWindowHead = (this.gcWindowHead + 1) % ScanMonitor.MEMORY_WINDOW_SIZE;
		{
			final long gcdiff = (gctotal - oldGCtime);
			final long currentTime = System.currentTimeMillis();
			final long oldTime = this.elapsedTimeWindow[this.elapsedWindowHead];
			this.elapsedTimeWindow[this.elapsedWindowHead] = currentTime;
			this.elapsedWindowHead = (this.elapsedWindowHead + 1) % ScanMonitor.MEMORY_WINDOW_SIZE;
			final long elapsedDiff = currentTime - oldTime;
			if (elapsedDiff == 0) {
				return;
			}
			// Example: gcdiff 150000 ms over elapsedDiff 300000 ms gives 0.5, which is not above
			// 0.5, so warning 1127 is issued.
			final float ratio = (float)gcdiff / (float)elapsedDiff;
			if (ratio > 0.5) {
				MessageManager.error(1105, new Object[0]);
					MessageManager.log("Elapsed: " + elapsedDiff + ", GC: " + gcdiff + ", Ratio: " + ratio);
			} else if (ratio > 0.3) {
				MessageManager.warning(1127, new Object[0]);
				MessageManager.log("Elapsed: " + elapsedDiff + ", GC: " + gcdiff + ", Ratio: " + ratio);
			} else if (ratio > 0.2) {
				MessageManager.warning(1124, new Object[0]);
				MessageManager.log("Elapsed: " + elapsedDiff + ", GC: " + gcdiff + ", Ratio: " + ratio);
			}
		}
	}


	private void checkDeadlock () {
		final long[] deadlockedTIDs = this.mx.findMonitorDeadlockedThreads();
		if (deadlockedTIDs == null) {
			return;
		}
		MessageManager.error(1043, new Object[0]);
		MessageManager.log("Deadlocked thread information dumps follow");
		// Each dump holds at most 25 stack frames per deadlocked thread.
		final ThreadInfo[] data = this.mx.getThreadInfo(deadlockedTIDs, 25);
		for (int i = 0; i < data.length; i++) {
			MessageManager.log(data[i].toString());
		}
		// Ten spare slots, because Thread.enumerate drops threads that do not fit. The loops stop
		// at the first null slot.
		final Thread[] allThreads = new Thread[this.mx.getThreadCount() + 10];
		Thread.enumerate(allThreads);
		for (int j = 0; j < deadlockedTIDs.length; j++) {
			for (int k = 0; k < allThreads.length && allThreads[k] != null; k++) {
				if (deadlockedTIDs[j] == allThreads[k].getId()) {
					allThreads[k].interrupt();
				}
			}
		}
	}


	private void checkZombies () {
		// if we're no longer in the 'main' JVM, no possibility for zombies
		final long[] allTIDs = this.mx.getAllThreadIds();
		if (allTIDs == null) {
			return;
		}
		final ThreadInfo[] data = this.mx.getThreadInfo(allTIDs);
		if (data == null) {
			return;
		}
		for (int i = 0; i < data.length; i++) {
			if (data[i] != null) {
				final String tname = data[i].getThreadName();
				// Finding a thread with this exact name ends the check with no interrupts.
				if (tname != null && "sourceanalyzer".equals(tname)) {
					return;
				}
			}
		}
		final Thread[] allThreads = new Thread[this.mx.getThreadCount() + 10];
		Thread.enumerate(allThreads);
		for (int j = 0; j < allThreads.length && allThreads[j] != null; j++) {
			// Skips the monitor itself and all daemon threads.
			if (allThreads[j] != this && !allThreads[j].isDaemon()) {
				LoggerUtil.getLogger().error("Thread " + allThreads[j].getName() + " may be hung. Sending interrupt.");
				allThreads[j].interrupt();
			}
		}
	}
}
