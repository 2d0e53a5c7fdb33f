/*
 * Binds the copy-on-write map base to LinkedHashMap, so copies keep the key order and a new key
 * goes to the end; emptyMap shares one empty instance cast to the wanted types.
 */
package cn.com.solbevel.util.fset;

import java.util.LinkedHashMap;
import java.util.Map;

/** A persistent map that iterates in the order its keys were first added. */
public class FLinkedHashMap<K, V> extends AbstractFMap<K, V, FLinkedHashMap<K, V>> {
    private static final FLinkedHashMap<Object, Object> EMPTY = new FLinkedHashMap<>(new LinkedHashMap<>());

    @SuppressWarnings("unchecked")
    public static <K, V> FLinkedHashMap<K, V> emptyMap() {
        return (FLinkedHashMap<K, V>) EMPTY;
    }

    private FLinkedHashMap(Map<K, V> elems) {
        super(elems);
    }

    @Override
    Map<K, V> copy() {
        // The copy constructor keeps the insertion order of elems, so a changed map iterates old
        // keys first.
        return new LinkedHashMap<>(elems);
    }

    @Override
    FLinkedHashMap<K, V> wrap(Map<K, V> elems) {
        return new FLinkedHashMap<>(elems);
    }
}
