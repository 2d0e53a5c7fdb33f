/*
 * Extends Map with with and less, and makes the map iterable over its entries. arb takes the first
 * entry of that iterator, so which entry it gives depends on the iteration order of the
 * implementation.
 */
package cn.com.solbevel.util.fset;

import java.io.Serializable;
import java.util.Map;

/**
 * A persistent map: with and less return a new map and leave this one as it was. The mutators of
 * java.util.Map throw UnsupportedOperationException. It iterates over its entries.
 */
public interface FMap<K, V> extends Map<K, V>, Iterable<Map.Entry<K, V>>, Serializable {
    /** Maps key to value, replacing any value the key had. */
    FMap<K, V> with(K key, V value);

    FMap<K, V> less(K key);

    /** Some entry of this map; NoSuchElementException when it is empty. */
    default Map.Entry<K, V> arb() {
        return iterator().next();
    }
}
