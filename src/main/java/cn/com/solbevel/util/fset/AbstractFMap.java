/*
 * Persistent maps built by copying: with and less copy the entries into a fresh map through copy,
 * change the copy and wrap it with wrap, leaving the original as it was. Reads go straight to
 * elems. Each change costs a full copy, linear in the size of the map.
 */
package cn.com.solbevel.util.fset;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * The copy-on-write base of the persistent maps: every change copies the entries into a new
 * java.util map of the same kind and wraps it; a wrapped map is never changed afterwards.
 * M is the concrete class, so that its changes return that class.
 */
abstract class AbstractFMap<K, V, M extends AbstractFMap<K, V, M>> extends AbstractMap<K, V> implements FMap<K, V> {
    /**
     * Owned by this instance and never changed after construction; subclasses must hand over a map
     * that nobody else keeps changing.
     */
    final Map<K, V> elems;

    AbstractFMap(Map<K, V> elems) {
        this.elems = elems;
    }

    /** A new mutable map of this kind holding the same entries. */
    abstract Map<K, V> copy();

    abstract M wrap(Map<K, V> elems);

    @Override
    public M with(K key, V value) {
        // Always copies, even when the key already holds an equal value.
        Map<K, V> result = copy();
        result.put(key, value);
        return wrap(result);
    }

    @Override
    @SuppressWarnings("unchecked")
    public M less(K key) {
        // An absent key returns this same instance with no copy.
        if (!elems.containsKey(key)) {
            return (M) this;
        }
        Map<K, V> result = copy();
        result.remove(key);
        return wrap(result);
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        // The read-only view makes removal or Entry.setValue throw UnsupportedOperationException,
        // so the wrapped map stays unchanged.
        return Collections.unmodifiableMap(elems).entrySet();
    }

    @Override
    public Iterator<Map.Entry<K, V>> iterator() {
        return entrySet().iterator();
    }

    @Override
    public V get(Object key) {
        return elems.get(key);
    }

    @Override
    public boolean containsKey(Object key) {
        return elems.containsKey(key);
    }

    @Override
    public int size() {
        return elems.size();
    }
}
