/*
 * Presents a java.util.Map over an FMap kept in a volatile field: lookups, views and size read the
 * current reference without a lock, and updates are synchronized and store the map returned by
 * with or less. computeIfAbsent tries an unlocked read first and locks only on a miss; merge and
 * mergeB do the read, the merger call and the write while holding the lock.
 */
package cn.com.solbevel.scan.util.collections;

import cn.com.solbevel.util.fset.FHashMap;
import cn.com.solbevel.util.fset.FMap;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A wrapper around FHashMap that defines its methods to be synchronized.
 * Note that multi-op operations (e.g., <code>mergeB</code>) are performed
 * by the holder of the lock, so they appear atomic.
 */
public class LockingMap<K, V> implements Map<K, V>, Serializable {

    private volatile FMap<K,V> map;

    public LockingMap() {
        this.map = FHashMap.emptyMap();
    }

    public LockingMap(FMap<K,V> map) {
        this.map = map;
    }

    @Override
    public boolean containsKey(Object k) {
        return map.containsKey(k);
    }

    @Override
    public boolean containsValue(Object v) {
        return map.containsValue(v);
    }

    @NotNull
    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        return map.entrySet();
    }

    @Nullable
    @Override
    public V get(Object k) {
        return map.get(k);
    }

    @NotNull
    @Override
    public Set<K> keySet() {
        return map.keySet();
    }

    @NotNull
    public FMap<K, V> immutableView() {
        return map;
    }

    @Override
    public boolean isEmpty() {
        return map.isEmpty();
    }

    @Override
    public int size() {
        return map.size();
    }

    @NotNull
    @Override
    public Collection<V> values() {
        return map.values();
    }

    @Override
    public synchronized void clear() {
        map = FHashMap.emptyMap();
    }

    @Override
	public V computeIfAbsent(K k, @NotNull Function<? super K, ? extends V> maker) {
        V val = map.get(k);
        if (val != null) return val;
        synchronized (this) {
           // Read again under the lock, since another thread may have added k after the unlocked
           // read; this keeps two racing callers from both running maker and overwriting each
           // other.
           val = map.get(k);
           if (val == null) {
               val = maker.apply(k);
              // A null result from maker is returned but not stored, so the key stays absent.
              if (val != null) {
                  this.map = map.with(k, val);
              }
           }
           return val;
        }
    }

    @Nullable
    @Override
	public synchronized V merge(K k, V v, BiFunction<? super V, ? super V, ? extends V> merger) {
        V prev = map.get(k);
        // A missing key simply takes v, without calling merger.
        if (prev == null) {
            this.map = map.with(k, v);
            return v;
        }
        this.map = map.less(k);
        V res = merger.apply(prev, v);
        // A null from merger leaves k removed, since less already ran above.
        if (res != null) {
            this.map = map.with(k, res);
        }
        return res;
    }

    public synchronized boolean mergeB(K k, V v, BiFunction<? super V, ? super V, ? extends V> merger) {
       V prev = map.get(k);
       // Returns whether the map changed: no entry and a null v change nothing; a new key is
       // added; a null merge result deletes k; otherwise k is rewritten only if the result differs
       // from prev by equals, so prev 3, v 0 and a summing merger give 3 and return false.
       if (prev == null && v == null) return false;
       if (prev == null) {
            this.map = map.with(k, v);
            return true;
       }
       V res = merger.apply(prev, v);
       if (res == null) {
           this.map = map.less(k);
           return true;
       }
       if (!prev.equals(res)) {
           this.map = map.less(k).with(k, res);
           return true;
       }
       else {
           return false;
       }
    }

    @Nullable
    @Override
    public synchronized V put(K k, V v) {
        V prev = map.get(k);
        putI(k, v);
        return prev;
    }

    @Override
    public synchronized void putAll(@NotNull Map<? extends K, ? extends V> o) {
        o.forEach(this::putI);
    }

    @Nullable
	@Override
	@SuppressWarnings("unchecked")
    public synchronized V remove(Object k) {
        V prev = map.get(k);
        this.map = map.less((K) k);
        return prev;
    }

    @Override
	public int hashCode() {
        return map.hashCode();
    }

	@Override
	public boolean equals(Object o) {
        // Equality is decided by the other object's equals against the held map.
        if (this == o || (o != null && o.equals(this.map))) {
           return true;
        }
        return false;
    }

    private void putI(K k, V v) {
        // Every write from put and putAll comes through here, removing any old binding for k
        // before adding the new one.
        this.map = map.less(k).with(k, v);
    }

    @Override
    public String toString() {
        return map.toString();
    }
}
