package cn.com.solbevel.scan.util.collections;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Can store multiple (different) objects of a type. <br>
 * 
 * Bag<E> is a multiset of E: a set where you can have multiple copies <br>
 * of an object, and the count of each element is kept track of. <br>
 * 
 * 注意：该方法是并发安全的
 * 
 */
public class Bag<E> implements Serializable {
	/**
	 * An element stays a key after its count falls to zero or below through a negative add.
	 * contains() remains true until removeAll.
	 */
	private final ConcurrentMap<E, AtomicInteger> map;

	/**
	 * 用一个 ConcurrentMap来初始化
	 */
	public Bag(ConcurrentMap<E, AtomicInteger> map) {
		this.map = map;
	}

	/**
	 * 用ConcurrentHashMap来初始化
	 */
	public Bag() {
		this(new ConcurrentHashMap<E, AtomicInteger>());
	}

	/**
	 * Adds an element to the bag n times, and returns the new count.
	 */
	public int add(E element, int count) {
		// putIfAbsent keeps the first counter installed, so concurrent first adds share one
		// AtomicInteger instead of overwriting each other's. Any extra counter is discarded.
		AtomicInteger counter = new AtomicInteger(0);
		AtomicInteger existing = map.putIfAbsent(element, counter);
		// The counter obtained here is used directly, so a concurrent removeAll cannot leave it null.
		return (existing != null ? existing : counter).addAndGet(count);
	}

	/**
	 * Adds an element to the bag once, and returns the new count.
	 */
	public int add(E element) {
		return add(element, 1);
	}

	/**
	 * Removes an element and all of its counts.
	 */
	public void removeAll(E element) {
		map.remove(element);
	}

	/**
	 * Returns true if the element is in the Bag.
	 */
	public boolean contains(E element) {
		return map.containsKey(element);
	}

	/**
	 * Returns the count of the given element in the bag.
	 */
	public int count(E element) {
		AtomicInteger counter = map.get(element);
		if (counter == null)
			return 0;
		return counter.get();
	}

	@Override
	public String toString() {
		return map.toString();
	}

	/**
	 * Returns an iterator over this bag, repeating elements that are in the bag
	 * more than once. Remove is not implemented.
	 */
	public Iterator<E> iterator() {
		return iterator(false);
	}

	/**
	 * Returns an iterator over this bag; if iterateDistinctElements is true,
	 * each element is returned only once regardless of its count.
	 */
	public Iterator<E> iterator(boolean iterateDistinctElements) {
		// Iterates the backing map's entry set. A count is read only when its element is reached,
		// so later changes to that element are not seen.
		return new MyIterator<E>(map.entrySet().iterator(),
				iterateDistinctElements);

	}

	/**
	 * Returns the set of items in this bag. The counts are not included.
	 */
	public Set<E> items() {
		// This is the map's live key set, not a copy.
		return map.keySet();
	}

	/**
	 * Returns the number of distinct elements in the bag.
	 */
	public int size() {
		return map.size();
	}

	private static final class MyIterator<E> implements Iterator<E> {
		private final Iterator<Map.Entry<E, AtomicInteger>> mi;
		private E current;
		private final AtomicInteger currentCount = new AtomicInteger();
		private final boolean iterateDistinctElements;

		public MyIterator(Iterator<Map.Entry<E, AtomicInteger>> mi,
				boolean iterateDistinctElements) {
			this.mi = mi;
			this.iterateDistinctElements = iterateDistinctElements;
			prepareNext();
		}

		private void prepareNext() {
			while (mi.hasNext()) {
				Map.Entry<E, AtomicInteger> entry = mi.next();
				current = entry.getKey();
				// In distinct mode each element is given count 1, so it is returned once.
				currentCount.set(iterateDistinctElements ? 1 : entry.getValue()
						.get());
				if (currentCount.get() > 0)
					return;
			}
			currentCount.set(0);
		}

		@Override
		public boolean hasNext() {
			if (currentCount.get() > 0)
				return true;
			return false;
		}

		@Override
		public E next() throws NoSuchElementException {
			if (!hasNext())
				throw new NoSuchElementException();
			E ret = current;
			// Counts down copies of the current element and moves to the next entry only on its
			// last copy.
			if (currentCount.get() > 1)
				currentCount.decrementAndGet();
			else
				prepareNext();
			return ret;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException("Bag.remove called");
		}
	}
}
