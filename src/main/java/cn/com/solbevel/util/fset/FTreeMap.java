/*
 * Binds the copy-on-write map base to a TreeMap ordered by FTreeSet.NATURAL, so keys sort with
 * null first. It also carries a default value, which wrap passes on to every map derived from this
 * one. get is overridden so that a key the map does not hold yields that default instead of null.
 */
package cn.com.solbevel.util.fset;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * A persistent map kept sorted by the natural order of its keys, null first. A map made by
 * withDefault answers get for a key it does not hold with the default value instead of null.
 */
public class FTreeMap<K, V> extends AbstractFMap<K, V, FTreeMap<K, V>> {
    /**
     * The plain empty map is the one whose default is null, so its get answers like an ordinary
     * map.
     */
    private static final FTreeMap<Object, Object> EMPTY = withDefault(null);

    private final V defaultValue;

    @SuppressWarnings("unchecked")
    public static <K, V> FTreeMap<K, V> emptyMap() {
        return (FTreeMap<K, V>) EMPTY;
    }

    @SuppressWarnings("unchecked")
    public static <K, V> FTreeMap<K, V> withDefault(V defaultValue) {
        return new FTreeMap<>(new TreeMap<K, V>(FTreeSet.NATURAL), defaultValue);
    }

    private FTreeMap(Map<K, V> elems, V defaultValue) {
        super(elems);
        this.defaultValue = defaultValue;
    }

    @Override
    Map<K, V> copy() {
        // TreeMap's SortedMap constructor keeps the comparator of elems, so copies stay in NATURAL
        // order.
        return new TreeMap<>((SortedMap<K, V>) elems);
    }

    @Override
    FTreeMap<K, V> wrap(Map<K, V> elems) {
        return new FTreeMap<>(elems, defaultValue);
    }

    @Override
    public V get(Object key) {
        V value = elems.get(key);
        // containsKey tells a key mapped to null apart from a missing one: with default 0, a key
        // stored with null gives null and an absent key gives 0.
        return value != null || elems.containsKey(key) ? value : defaultValue;
    }
}
