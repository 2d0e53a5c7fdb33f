package cn.com.solbevel.scan.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;

public class ScaThreadFactory implements ThreadFactory {

	private final ThreadGroup group;
	/**
	 * Numbering starts at 1, so prefix "scan" names the first thread "scan-thread-1". The atomic
	 * counter keeps names distinct across threads.
	 */
	private final AtomicInteger threadNumber = new AtomicInteger(1);
	private final String namePrefix;
	
	/**
	 * Creates a new ScaThreadFactory.
	 * 
	 * @param prefix An arbitrary-length prefix to be attached to the threads that are created.
	 */
	public ScaThreadFactory(String prefix)
	{
		// A null prefix becomes the group name "null" and the thread prefix "null-thread-".
		group = new ThreadGroup(String.valueOf(prefix));
		namePrefix = prefix + "-thread-";
	}
	
	@Override
	public Thread newThread(@NotNull Runnable r) {
		// A stack size of 0 means no explicit stack size is requested.
		Thread t = new Thread(group, r, namePrefix + threadNumber.getAndIncrement(), 0);
		return t;
	}

}
