package cn.com.solbevel.util;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MultiSetMap<K, V> {

	private final Map<K, Set<V>> fInternalMap = new ConcurrentHashMap<K, Set<V>>();

	/**
	 * Makes get-or-create atomic, so two threads adding under a new key share one set instead of
	 * one replacing the other.
	 */
	private final Object fLock = new Object();//lock for entry creation
	/**
	 * Puts an element.
	 *
	 * @param key Key
	 * @param value Value
	 */
	public void putIntoList(K key, V value) {
		internalGetSet(key).add(value);
	}

	/**
	 * Puts all element.
	 *
	 * @param key Key
	 * @param values Values
	 */
	public void putAllIntoSet(K key, Collection<V> values) {
		internalGetSet(key).addAll(values);
	}

	/**
	 * Returns null for a key that was never added; otherwise returns the live set.
	 */
	public Set<V> getSet(K key) {
		return fInternalMap.get(key);
	}

	/**
	 * @return a removable key set.
	 */
	public Set<K> keySet() {
		return fInternalMap.keySet();
	}


	public Collection<Set<V>> values() {
		return fInternalMap.values();
	}

	// gets or creates the set
	private Set<V> internalGetSet(K key) {
		synchronized (fLock) {
			Set<V> set = fInternalMap.get(key);
			if (set == null) {
				// Synchronized, because values are added to the set outside the lock.
				set = Collections.synchronizedSet(new HashSet<V>());
				fInternalMap.put(key, set);
			}
			return set;
		}
	}

}
