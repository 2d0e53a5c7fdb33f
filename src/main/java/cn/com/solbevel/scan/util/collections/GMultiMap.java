package cn.com.solbevel.scan.util.collections;

import cn.com.solbevel.messaging.MessageManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A multi-map implementation, represented internally by a map from a key to a Collection of values.
 * Clients may specify the type of collection to use.
 * There are two main ways to specialize this class:
 * Use Linked.* to specialize the map to LinkedHashMap,
 * Use Concurrent.* to specialize the map to ConcurrentHashMap,
 *
 */
public class GMultiMap<K, V> implements Serializable {

    /**
     * Must name a class with an accessible no-arg constructor, because getNewCollectionInstance
     * creates one instance of it by reflection for each new key.
     */
    protected final Class<? extends Collection> collClass; // the class whose instances we will use for new value collections
    protected final Map<K,Collection<V>> map; // the basic map object from which we are built

    public GMultiMap() {
        // Each key gets an ArrayList, so duplicate values under one key are all kept.
        this(ArrayList.class);
    }

    @SuppressWarnings({"unchecked"})
    public GMultiMap(Class<? extends Collection> collType) {
        this(collType, new HashMap<K, Collection<V>>());
    }

    /**
     * Subclasses choose the map type here. The map is stored as given, and all later operations
     * act on it.
     */
    protected GMultiMap(Class<? extends Collection> collClass,
                     Map<K, Collection<V>> map) {
        this.collClass = collClass;
        this.map = map;
    }



    /** Put a k-v pair into the multimap.  Returns true if this call actually modified the map. */
    public boolean putIntoList(K key, V value) { return putIntoCollection(key, value); }

    /**
     * Adds the value to the collection for the key, creating that collection
     * via getNewCollectionInstance if it does not exist yet.
     */
    public boolean putIntoCollection(K key, V value) {
        // The get followed by put is not atomic. Concurrent overrides this method with
        // putIfAbsent.
        Collection<V> coll = map.get(key);
        if (coll == null) {
            coll = getNewCollectionInstance();
            map.put(key, coll);
        }
        // The result is the collection's own add result. With a Set collection class, adding a
        // value already present returns false.
        return coll.add(value);
    }

    /**
     * Each value goes through putIntoList, and so through putIntoCollection, so subclass overrides
     * also apply here. Returns true if any single add changed a collection, and false for an empty
     * values.
     */
    public boolean putAll(K key, Collection<V> values) {
        boolean changed = false;
        for (V value : values) {
            changed |= putIntoList(key, value);
        }
        return changed;
    }

    /**
     * Returns *copy* of list (initial order does not imply order in Collection type).
     * non-mutable with respect to this collection.
     * Returns null if no value list for key.
     */
    public List<V> getList(K key) {
        Collection<V> stored = map.get(key);
        return stored != null ? new ArrayList<V>(stored) : null;
    }

    /** Remove key-value list binding. */
     public Collection<V> remove(K key) { return map.remove(key); }

    /** Directly return the current (mutable) list of values for a key. */
    public Collection<V> getCollection(K key) {  return map.get(key); }

    /** Empty the entire multimap map */
    public void clear() { map.clear(); }

    /**
     * Values from other are added to any existing values for the same key; nothing is replaced.
     */
    public void mergeFrom(GMultiMap<K, V> other) {
        Set<K> keys = other.keySet();
        if (keys != null) {
            for (K key : keys) {
                Collection<V> values = other.getCollection(key);
                putAll(key, values);
            }
        }
    }



    public boolean isEmpty() { return map.isEmpty(); }

    /** Returns a set view of the entries. */
    public Set<Map.Entry<K, Collection<V>>> entrySet() { return map.entrySet(); }

    /** Returns a set view of the keys. */
    public Set<K> keySet() { return map.keySet(); }

    /** Returns a collection view of the value mappings (mutable). */
    public Collection<Collection<V>> values() { return map.values(); }

    @Override
    public String toString() {
    	return map.toString();
    }

    /**
     * Requires the same runtime class, so a Linked and a plain GMultiMap with equal contents are
     * not equal.
     */
    @Override
	@SuppressWarnings("unchecked")
	public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GMultiMap that = (GMultiMap) o;
        return map.equals(that.map);
    }

    @Override
	public int hashCode() {
        return map.hashCode();
    }

    /**
     * Internal method which allocates a new collection of values for a
     * newly encountered key.
     */
    protected Collection<V> getNewCollectionInstance() {
        // A failed instantiation is logged and rethrown unchecked, so the put fails instead of
        // storing a null collection.
        try {
            return collClass.newInstance();
        } catch (Exception e) {
            MessageManager.warnInternal("Unable to instantiate collection " + collClass, e);
            throw new RuntimeException(e);
        }
    }


    /** Specialize to a linked map. */
    public static class Linked<K, V> extends GMultiMap<K, V> {
        public Linked() {
            // LinkedHashMap keeps keys in the order they were first added.
            super(ArrayList.class, new LinkedHashMap<K, Collection<V>>());
        }
        public Linked(Class<? extends Collection> collType) {
            super(collType, new LinkedHashMap<K, Collection<V>>());
        }
    }

    /** Specialize to a thread-safe map. */
    public static class Concurrent<K, V> extends GMultiMap<K, V> {

        public Concurrent(Class<? extends Collection> collType) {
            super(collType, new ConcurrentHashMap<K, Collection<V>>());
        }

        @Override
        public boolean putIntoCollection(K key, V value) {
            // If two threads race, putIfAbsent keeps the first collection and returns it, so no
            // value lands in a discarded collection, and a concurrent remove cannot leave it null.
            // A fresh collection is allocated on every call, even when the key already exists.
            Collection<V> coll = getNewCollectionInstance();
            Collection<V> existing = map.putIfAbsent(key, coll);
            return (existing != null ? existing : coll).add(value);
        }

        @Override
        @SuppressWarnings({"unchecked"})
        protected Collection<V> getNewCollectionInstance() {
            try {
                // Wrapped with a synchronized view of the matching type so that concurrent adds
                // to one key's collection are serialized.
                Collection<V> coll = collClass.newInstance();
                if (coll instanceof List) return Collections.synchronizedList((List<V>) coll);
                if (coll instanceof Set) return Collections.synchronizedSet((Set<V>) coll);
                return Collections.synchronizedCollection(coll);
            } catch (Exception e) {
                MessageManager.warnInternal("Unable to instantiate collection " + collClass, e);
                throw new RuntimeException(e);
            }
        }
    }

   
}
