/*
 * Binds the copy-on-write map base to HashMap. copy makes a new HashMap of the entries, and wrap
 * puts a given map in a new instance without copying it. emptyMap hands out one shared empty
 * instance, cast to any key and value types.
 */
package cn.com.solbevel.util.fset;

import java.util.HashMap;
import java.util.Map;

/** A persistent map in no particular order. */
public class FHashMap<K, V> extends AbstractFMap<K, V, FHashMap<K, V>> {
    private static final FHashMap<Object, Object> EMPTY = new FHashMap<>(new HashMap<>());

    @SuppressWarnings("unchecked")
    public static <K, V> FHashMap<K, V> emptyMap() {
        return (FHashMap<K, V>) EMPTY;
    }

    private FHashMap(Map<K, V> elems) {
        super(elems);
    }

    @Override
    Map<K, V> copy() {
        return new HashMap<>(elems);
    }

    @Override
    FHashMap<K, V> wrap(Map<K, V> elems) {
        return new FHashMap<>(elems);
    }
}
