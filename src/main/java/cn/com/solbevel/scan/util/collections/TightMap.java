/*
 * Stores a map's pairs in a flat array while it is small and switches to a real Map once it grows
 * past a fixed size. In the array, each key sits at an even index with its value right after it.
 * Every public method first asks isSmall() and then either scans the array or hands off to the
 * Map. A map appears only when put adds a key that would push the array past THRESHOLD pairs.
 * After that, only clear brings back the array form. The Linked subclass swaps in a LinkedHashMap,
 * so insertion order is kept in both forms.
 */
package cn.com.solbevel.scan.util.collections;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

public class TightMap<K,V> implements Map<K,V>, Serializable, Cloneable {

	private static final int THRESHOLD = 15;  // maximum number of key/value pairs kept in the array

	/**
	 * Either an Object[] of alternating key and value slots, or the Map that mkBigData builds;
	 * isSmall tells the two apart by type.
	 */
	private Object data;

	public TightMap() {
		data = new Object[] {};
	}


	/**
	 * A fresh view is made on every entrySet() call, and its iterator picks array or map form by
	 * the state at the moment it is created.
	 */
	private class EntrySet extends AbstractSet<Map.Entry<K,V>> {

		private class SmallIterator implements Iterator<Map.Entry<K,V>> {

			int next = 0;
			/**
			 * next always points at a key slot and the array length is always even, so next <
			 * length means a whole pair is left.
			 */
			public boolean hasNext() {
				if(next < smallData().length) { // room for two
					return true;
				}

				return false;
			}


			public Map.Entry<K, V> next() {
				if(!hasNext()) {
					throw new NoSuchElementException();
				}

				// Entries are new objects built from the two slots, not views into the array; a
				// write goes back to the map only through TightMapEntry.setValue.
				TightMapEntry result = new TightMapEntry((K) smallData()[next], (V) smallData()[next+1]);
				next += 2;
				return result;
			}

			public void remove() {
				if(next-2 < 0) {
					throw new IllegalStateException();
				}

				// Steps back to the key just returned. Removing the pair shifts the later pairs
				// left, so next now points at the pair that came after it.
				next -= 2;
				TightMap.this.remove(smallData()[next]);
			}

		}

		public Iterator<Map.Entry<K, V>> iterator() {
			if(isSmall()) {
				return new SmallIterator();
			} else {
				// Once in map form, iteration and its remove are the backing map's own.
				return bigData().entrySet().iterator();
			}
		}

		public int size() {
			return TightMap.this.size();
		}



	}

	public int size() {
		// Each pair uses two array slots, so six slots mean three entries.
		return isSmall() ? smallData().length/2 : bigData().size();
	}

	public boolean isEmpty() {
		return isSmall() ? smallData().length == 0 : bigData().isEmpty();
	}

	/**
	 * Scans only the even (key) slots; a null key matches only a null stored key.
	 */
	public boolean containsKey(Object key) {
		if(isSmall()) {
			Object[] data = smallData();
			for(int i=0; i < data.length; i+= 2) {
				if(data[i] == null) { // FIXME: use Util.eq()
					if(key == null) {
						return true;
					}
				} else if(data[i].equals(key)) {
					return true;
				}
			}
			return false;
		} else {
			return bigData().containsKey(key);
		}
	}

	public boolean containsValue(Object value) {
		if(isSmall()) {
			Object[] data = smallData();
			// Starts at 1 so that only the value slots are checked.
			for(int i=1; i < data.length; i+= 2) {
				if(data[i] == null) {
					if(value == null) {
						return true;
					}
				} else if(data[i].equals(value)) {
					return true;
				}
			}
			return false;
		} else {
			return bigData().containsValue(value);
		}

	}


	/**
	 * Returns null both for a missing key and for a key mapped to null; containsKey tells these
	 * apart.
	 */
	public V get(Object key) {
		if(isSmall()) {
			Object[] data = smallData();
			for(int i=0; i < data.length; i+= 2) {
				if(data[i] == null) { // FIXME: use Util.eq()
					if(key == null) {
						return (V) data[i+1];
					}
				} else if(data[i].equals(key)) {
					return (V) data[i+1];
				}
			}
			return null;
		} else {
			return bigData().get(key);
		}
	}

	public V put(K key, V value) {
		if(!isSmall()) {
			return bigData().put(key, value);
		}

		Object [] d = smallData();

		for(int i=0; i < d.length; i+= 2) {
			// An existing key has its value replaced inside the current array, with no new array
			// made.
			if(key == null ? d[i] == null : key.equals(d[i])) {
				V result = (V) d[i+1];
				d[i+1] = value;
				return result;
			}
		}


		/*
		 * OK, not found. Add a row. Check to see if we've hit the size limit.
		 */

		if(d.length + 1 > 2*THRESHOLD) {
			// Reached only when the array already holds THRESHOLD pairs. With 14 pairs, 28 + 1 >
			// 30 is false and the array grows to 30 slots. With 15 pairs, 31 > 30, so all pairs
			// are copied in order and a 16th is added to the new map.
			Map<K,V> newData = mkBigData();

			for(int i=0; i < d.length; i+= 2) {
				newData.put((K)d[i], (V) d[i+1]);
			}
			// The key was not found above, so this returns null unless mkBigData hands back a map
			// that already has entries.
			V result = newData.put(key, value);

			data = newData;

			return result;
		}

		/*
		 * Nope, we're still good. Make the new data.
		 */
		data = new Object[d.length+2];
		// Each new pair goes on the end of a new array two slots longer, so the array keeps
		// insertion order.
		System.arraycopy(d, 0, data, 0, d.length);
		((Object[])data)[d.length] = key;
		((Object[])data)[d.length+1] = value;
		return null;


	}

	/**
	 * Hook that picks the map type used after conversion; Linked overrides it to keep ordering.
	 */
	protected Map<K,V> mkBigData() {
		return new HashMap<K,V>();
	}

	protected Object cloneBigData() {
		return ((HashMap)bigData()).clone();
	}

	/**
	 * In map form, removal only hands off, so the map never shrinks back to an array.
	 */
	public V remove(Object key) {
		if(!isSmall()) {
			return bigData().remove(key);
		}

		Object [] d = smallData();

		int location = -1;
		Object removed = null;

		for(int i=0; i < d.length; i+= 2) {
			if(key == null ? d[i] == null : key.equals(d[i])) {
				location = i;
				removed = d[i+1];
				break;
			}
		}

		// removed is still null here, so a missing key returns null.
		if(location < 0) {
			/* 
			 * Fast path: not present
			 */
			return (V) removed;
		}

		// Builds an array two slots shorter, skipping the found key and its value, so the order of
		// the other pairs is kept.
		Object[] newData = new Object[d.length-2];
		int j=0;
		for(int k=0; k < d.length; k++) {
			if(k == location || k == location+1) { continue; }
			newData[j++] = d[k];
		}
		data = newData;
		return (V) removed;
	}


	/**
	 * In array form, each entry goes through put, so the switch to a map can happen partway
	 * through the loop; later puts in the loop then go straight to the map.
	 */
	public void putAll(Map<? extends K,? extends V> t) {
		if(isSmall()) {
			for(Map.Entry<? extends K, ? extends V> entry : t.entrySet()) {
				put(entry.getKey(), entry.getValue());
			}
		} else {
			bigData().putAll(t);
		}
	}

	/**
	 * In array form this returns a read-only ordered copy made now, while in map form it returns
	 * the map's live key view.
	 */
	public Set<K> keySet() {
		if(isSmall()) {
			Object[] data = smallData();
			Set<K> result = new LinkedHashSet<K>(data.length/2);
			for(int i=0; i < data.length; i+=2) {
				result.add((K) data[i]);
			}
			return Collections.unmodifiableSet(result);
		}
		else {
			return bigData().keySet();
		}
	}

	public Collection<V> values() {

		if(isSmall()) {
			Object[] data = smallData();
			ArrayList<V> result = new ArrayList<V>(data.length/2);
			for(int i=1; i < data.length; i+=2) {
				result.add((V) data[i]);
			}
			return Collections.unmodifiableList(result);
		}
		else {
			return bigData().values();
		}

	}

	public Set<Map.Entry<K,V>> entrySet() {
		return new EntrySet();
	}


	/**
	 * Goes back to an empty array even if the map form was in use.
	 */
	public void clear() {
		data = new Object[] {};
	}


	// methods to make it slightly more straightforward to use
	protected boolean isSmall() {
		return !(data instanceof Map);
	}

	protected Map<K,V> bigData() {
		return (Map<K,V>) data;
	}

	protected Object[] smallData() {
		return (Object[]) data;
	}


	public Object clone() {
		// Linked instances get a Linked copy, so later conversions keep ordering.
		TightMap<K,V> ns = this instanceof Linked ? new Linked<K,V>() : new TightMap<K,V>();

		if(isSmall()) {
			// The array must be copied, because put writes values into it in place and would
			// otherwise change both maps.
			ns.data = smallData().clone();
		} else {
			ns.data = cloneBigData();
		}

		return ns;
	}


	public boolean equals(Object o) {
		if(this == o) {
			return true;
		}
		if(!(o instanceof Map)) {
			return false;
		}
		Map map = (Map)o;

		if(isSmall()) {
			// In array form, equality is checked through the entry sets, using the key/value
			// equality of TightMapEntry.
			return entrySet().equals(map.entrySet());
		}

		return bigData().equals(map);
	}

	public int hashCode() {
		if(isSmall()) {
			int result = 0;
			// Sums the entry hashes (key XOR value), so an array-form map and a map-form map with
			// the same entries hash alike.
			for(Map.Entry<K,V> entry : entrySet()) {
				result += entry.hashCode();
			}
			return result;
		}

		return bigData().hashCode();
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("{\n");
		// Prints one "key -> value" line per key, in keySet order.
		for(K key : keySet()) {
			sb.append(key + " -> " + get(key) + "\n");
		}
		sb.append("}");

		return sb.toString();
	}


	/*
	 * Implementaton of the map entry which has both a getKey() and getValue() function
	 * which returns the correct pair.
	 */
	private class TightMapEntry implements Map.Entry<K,V> {
		private final K key;
		private V value;

		public TightMapEntry(K key, V value) {
			this.key = key;
			this.value = value;
		}

		public K getKey() {
			return key;
		}

		public V getValue() {
			return value;
		}

		/**
		 * Updates this entry object and then writes the value into the map through put, returning
		 * what put returns.
		 */
		public V setValue(V value) {
			this.value = value;
			return TightMap.this.put(key, value);
		}

		public boolean equals(Object o) {
			if(this == o) {
				return true;
			}

			if(!(o instanceof Map.Entry)) {
				return false;
			}

			Map.Entry that = (Map.Entry) o;
			if(key == null ? that.getKey() == null : key.equals(that.getKey())) {
				if(value == null) {
					return that.getValue() == null;
				}
				return value.equals(that.getValue());
			}
			return false;
		}


		public int hashCode() {
			int kh = key == null ? 0 : key.hashCode();
			int vh = value == null ? 0 : value.hashCode();
			// XOR of the key and value hashes, with null counted as 0.
			return kh ^ vh;
		}
	}


	public static class Linked<K,V> extends TightMap<K,V> {
		protected Map<K,V> mkBigData() {
			return new LinkedHashMap<K,V>();
		}

		protected Object cloneBigData() {
			return ((LinkedHashMap)bigData()).clone();

		}
	}

}
