/*
 * Set backed by an IdentityHashMap whose values are only markers, so two equal but distinct
 * objects count as two elements.
 */
package cn.com.solbevel.scan.util.collections;

import java.util.AbstractSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A set that compares its elements by reference (==), not by equals.
 */
public class IdentityHashSet<T> extends AbstractSet<T> {

    /**
     * Every value is Boolean.TRUE; only the keys carry data.
     */
    private final Map<T, Boolean> map = new IdentityHashMap<T, Boolean>();

    @Override
    public boolean add(T element) {
        // put returns null only for a new key, so this is true on the first insert of an object
        // and false on a repeat.
        return map.put(element, Boolean.TRUE) == null;
    }

    @Override
    public boolean contains(Object element) {
        return map.containsKey(element);
    }

    @Override
    public boolean remove(Object element) {
        // A present key always maps to TRUE, so a non-null result means the element was there.
        return map.remove(element) != null;
    }

    @Override
    public void clear() {
        map.clear();
    }

    @Override
    public Iterator<T> iterator() {
        // The order is IdentityHashMap's and is unspecified; removing through this iterator
        // changes the set.
        return map.keySet().iterator();
    }

    @Override
    public int size() {
        return map.size();
    }
}
