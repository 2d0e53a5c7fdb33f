package cn.com.solbevel.scan.util.collections;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Maintains a map from K to a consecutive sequence of integer indices base, base + 1, .....
 */
public class IndexMap<K> implements Iterable<Pair<K, Integer>>, Serializable {

    private final Map<K, Integer> map = new HashMap<>();
    private final List<K> list = new ArrayList<>();
    /**
     * Keys get indices base, base+1, and so on in insertion order. Example: with base 10 the third
     * key gets 12.
     */
    private final int base;

    public IndexMap() {
        this(0);
    }

    public IndexMap(int base) {
            this.base = base;
        }

    public synchronized Integer get(K key) {
        return map.get(key);
    }

    public synchronized boolean containsKey(K key) {
        return map.containsKey(key);
    }

    /** Get the unique index, or add. */
    public synchronized Integer getOrAdd(K key) {
        Integer result = map.get(key);
        if (result != null)
            return result;

        return put(key);
    }

    public void clear() {
        map.clear();
        list.clear();
    }

    public synchronized int size() {
        assert map.size() == list.size();
        return map.size();
    }

    /**
     * The caller must ensure the key is absent, as getOrAdd does. The index is the count of keys
     * so far plus base. Example: 3 keys and base 10 give 13.
     */
    public Integer put(K key) {
        // NOTE: Base already added
        Integer index = map.size() + base;
        map.put(key, index);
        list.add(key);
        return index;
    }

    /** 
     * Get the key corresponding to an index, or null if the index is past the end.
     */
    public synchronized K getKey(int index) {
        // The index is shifted by base to a list position, the reverse of put.
        return (index - base) < list.size() ? list.get(index - base) : null;
    }

    /**
     * An iterator which returns a sequence of k -> v bindings in ascending
     * index order. The iterator has a trivial remove (it throws UnsupportedOperationException).
     */
    @Override
	public Iterator<Pair<K, Integer>> iterator() {
        return new Iterator<Pair<K, Integer>>() {
            private int next = 0;

            @Override
			public boolean hasNext() {
                if (next < list.size()) {
                    return true;
                }
                return false;
            }

            @Override
            public Pair<K, Integer> next() {
                // next is advanced before the lookup. Running off the end is turned into
                // NoSuchElementException, as the Iterator contract requires.
                int i = next++;
                try {
                    // List position i corresponds to index i+base, matching put.
                    return Pair.of(list.get(i), i + base);
                }
                catch (IndexOutOfBoundsException e) {
                    throw new NoSuchElementException();
                }
            }

            @Override
			public void remove() {
            	throw new UnsupportedOperationException();
            }
        };
    }


}
