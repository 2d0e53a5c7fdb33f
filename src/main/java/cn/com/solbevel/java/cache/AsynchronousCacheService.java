/*
 * Defers serialization of nodes: enqueue records each node in a map and a delay queue, and the
 * node becomes ready 250 ms after its latest enqueue. A daemon thread started by startup takes
 * ready nodes and passes them to the subclass's doSerialize. Once 190 or more nodes are waiting,
 * the enqueuing thread itself takes the queue head at once. A node whose serialization fails with
 * any error other than ConcurrentModificationException or OutOfMemoryError is pinned, and both
 * enqueue and serialize skip it from then on. The map and the pinned set rely on Node's equals and
 * hashCode.
 */
package cn.com.solbevel.java.cache;

import cn.com.solbevel.java.util.LoggerUtil;
import cn.com.solbevel.scan.backend.BackEnd;
import cn.com.solbevel.scan.util.collections.LockingSet;

import java.io.Serializable;
import java.util.ConcurrentModificationException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class AsynchronousCacheService<Node extends Serializable> implements Runnable {

	/**
	 * Each enqueue creates a new element, so a re-enqueued node gets a fresh timestamp and its 250
	 * ms delay restarts.
	 */
	private static class DelayedElement<Node extends Serializable> implements Delayed {
		private final long addTime;
		private final Node node;

		public Node getNode() {
			return node;
		}

		public DelayedElement(Node node) {
			this.node = node;
			this.addTime = System.nanoTime();
		}

		@Override
		public long getDelay(TimeUnit unit) {
			// Gives the remaining delay. For example, 100 ms after creation it returns 150 ms;
			// after 250 ms the value is negative, and DelayQueue treats the element as expired.
			return unit.convert((addTime + queueDelay) - System.nanoTime(), TimeUnit.NANOSECONDS);
		}

		@SuppressWarnings("unchecked")
		@Override
		public int compareTo(Delayed delayed) {
			// Elements of this class are ordered by creation time, earliest first, which is also
			// their expiry order because all of them share queueDelay.
			if (delayed == this) {
				return 0;
			}
			if (delayed instanceof DelayedElement) {
				DelayedElement<?> x = (DelayedElement<?>) delayed;
				long diff = addTime - x.addTime;
				if (diff < 0) {
					return -1;
				} else if (diff > 0) {
					return 1;
				} else {
					return 1;
				}
			}
			long d = getDelay(TimeUnit.NANOSECONDS) - delayed.getDelay(TimeUnit.NANOSECONDS);
			return (d == 0) ? 0 : ((d < 0) ? -1 : 1);
		}

	}

	/**
	 * Equals 250,000,000 nanoseconds; it serves both as each element's delay and as the longest
	 * time the run loop blocks per pass.
	 */
	private static final long queueDelay = TimeUnit.NANOSECONDS.convert(250, TimeUnit.MILLISECONDS);

	/**
	 * Once the queue holds this many elements, take removes the head without waiting for it to
	 * expire.
	 */
	private static final int capacity = 190;

	/**
	 * Maps each node to its current queue element. The initial table capacity is 512.
	 */
	private ConcurrentMap<Node, DelayedElement<Node>> concurrentMap = new ConcurrentHashMap<Node, DelayedElement<Node>>(
			512);

	private DelayQueue<DelayedElement<Node>> dirty = new DelayQueue<DelayedElement<Node>>();

	private Set<Node> pinned = new LockingSet<Node>();

	/**
	 * Volatile so that the run loop sees a shutdown made from another thread.
	 */
	private volatile boolean exit;

	public boolean isExit() {
		return exit;
	}

	private Thread thread;

	private String threadName;

	private AtomicInteger asynchronousAtomicInteger;

	private AtomicInteger synchronizationAtomicInteger;

	public AsynchronousCacheService(String threadName) {
		this.threadName = threadName;
		asynchronousAtomicInteger = new AtomicInteger();
		synchronizationAtomicInteger = new AtomicInteger();
	}

	public void startup() {
		// The last argument asks for a 16 MiB stack (16 * 1024 * 1024 bytes) for the thread that
		// runs doSerialize; the JVM may treat it only as a hint. Daemon status keeps the thread
		// from holding the JVM open.
		thread = new Thread(null, this, threadName, 16 * 1024 * 1024);
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * After this, enqueue does nothing, and the loop stops once its current poll or serialization
	 * returns.
	 */
	public void shutdown() {
		thread = null;
		exit = true;
	}

	@Override
	public void run() {
		// Each pass blocks for at most queueDelay, so exit is checked again roughly every 250 ms
		// plus the time doSerialize takes.
		while (!exit) {
			Node node = take(true);
			if (node != null) {
				serialize(node);
			}
		}
	}

	/**
	 * With wait false, this returns a node only when the queue is at or over capacity, and null
	 * otherwise.
	 */
	private Node take(boolean wait) {
		DelayedElement<Node> delayedElement = null;
		Node node = null;
		// DelayQueue.peek returns the head even if it has not expired. If another thread removes
		// that head first, remove fails and nothing is taken.
		if (dirty.size() >= capacity) {
			delayedElement = dirty.peek();
			if (!dirty.remove(delayedElement)) {
				delayedElement = null;
			}
		} else if (wait) {
			try {
				// Returns null if no element expires within 250 ms; an interrupt is logged and
				// also yields null.
				delayedElement = dirty.poll(queueDelay, TimeUnit.NANOSECONDS);
			} catch (InterruptedException e) {
				LoggerUtil.getLogger().info(new StringBuilder(String.valueOf(threadName)).append("缓存线程被中断").toString(), e);
			}
		}
		if (delayedElement != null) {
			node = delayedElement.getNode();
			// The two-argument remove drops the mapping only if it still points to this element,
			// so a newer element from a later enqueue stays mapped.
			concurrentMap.remove(node, delayedElement);
		}
		return node;
	}

	private void putWithEvict(final Node node) {
		// compute runs atomically per node. A queued element is removed and replaced by a fresh
		// one. If the mapped element is no longer in the queue, because take already holds it,
		// returning null drops the mapping, and this call queues nothing.
		concurrentMap.compute(node, (key, value) -> {
			final DelayedElement<Node> delayedElement;
			if (value != null) {
				boolean inDelayQueue = dirty.remove(value);
				if (!inDelayQueue) {
					return null;
				}
			}
			delayedElement = new DelayedElement<>(node);
			dirty.offer(delayedElement);
			return delayedElement;
		});
		// This bounds the queue on the caller's thread. For example, with 189 queued, an enqueue
		// makes 190, and take(false) then removes and serializes the head, leaving 189.
		Node evictNode = take(false);
		if (evictNode != null) {
			serialize(evictNode);
		}
	}

	/**
	 * May run on the cache thread and on threads calling enqueue at the same time, each with a
	 * different node.
	 */
	public abstract void doSerialize(Node node);

	private void serialize(Node node) {
		if (pinned.contains(node)) {
			return;
		}
		try {
			doSerialize(node);
			return;
		} catch (ConcurrentModificationException ignored) {
			LoggerUtil.getLogger().error(new StringBuilder(String.valueOf(threadName)).append("缓存序列化多线程异常").toString(), ignored);
			enqueue(node);
		} catch (RuntimeException exception) {
			LoggerUtil.getLogger().error(new StringBuilder(String.valueOf(threadName)).append("缓存序列化失败").toString(), exception);
			pin(node);
		} catch (java.lang.OutOfMemoryError oom) {
			LoggerUtil.getLogger().error(new StringBuilder(String.valueOf(threadName)).append("缓存序列化内存溢出").toString(), oom);
			enqueue(node);
			BackEnd.getInstance().gotOutOfMemoryError(oom);
		} catch (java.lang.StackOverflowError soe) {
			LoggerUtil.getLogger().error(new StringBuilder(String.valueOf(threadName)).append("缓存序列化堆栈溢出").toString(), soe);
			pin(node);
		} catch (Throwable t) {
			LoggerUtil.getLogger().error(new StringBuilder(String.valueOf(threadName)).append("缓存序列化堆栈异常").toString(), t);
			pin(node);
		}
	}

	/**
	 * Does nothing after shutdown or for a pinned node; otherwise the node is queued and the queue
	 * may be trimmed on this thread.
	 */
	public void enqueue(final Node node) {
		if (exit) {
			return;
		}
		if (pinned.contains(node)) {
			return;
		}
		putWithEvict(node);
	}

	private void pin(Node node) {
		pinned.add(node);
	}

}
