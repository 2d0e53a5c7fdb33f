/*
 * Holds an immutable set of elements as an FMap where each element is mapped to itself, so a
 * lookup by any equal object gives back the stored instance. Adding goes through with, which
 * builds a new cache around a new map and leaves the receiver as it was. Queries, size and
 * iteration read the map's keys or values directly, and the Collection mutators throw.
 */
package cn.com.solbevel.scan.util.collections;

import cn.com.solbevel.util.fset.FHashMap;
import cn.com.solbevel.util.fset.FMap;

import java.util.Collection;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FCache<E> implements Collection<E> {
    @NotNull
    @SuppressWarnings("unchecked")
    public static <T> FCache<T> empty() { return (FCache<T>) EMPTY; }

    private FCache() {
        map = FHashMap.emptyMap();
    }

    private FCache(@NotNull FMap<E, E> map) {
        super();
        this.map = map;
    }

    @Nullable
    public E get(@NotNull E key) {
        // Returns the stored element equal to key, which may be a different instance from key, or
        // null when none is stored.
        return map.get(key);
    }

    @NotNull
    public FCache<E> with(E e) {
        // Drops any entry for e before mapping e to itself, then wraps the result in a new cache.
        return new FCache<>(map.less(e).with(e, e));
    }

    @Override
    public boolean contains(Object e) {
        return map.containsKey(e);
    }

    @Override
    public boolean containsAll(@NotNull Collection<?> coll) {
        // Keys and values are the same elements, so checking the key set answers for the whole
        // collection.
        return map.keySet().containsAll(coll);
    }

    @Override public boolean    isEmpty() { return map.isEmpty(); }
    @Override public int         size() { return map.size();    }

    @Override @NotNull public Object[]           toArray() { return map.values().toArray();    }
    @Override @NotNull public <T> T[] toArray(@NotNull T[] in) { return map.values().toArray(in); }

    @Override
    @NotNull
    public Iterator<E>   iterator() {
        return map.values().iterator();
    }

    @NotNull
    public E arb() {
        return map.arb().getValue();
    }

    /**
     * Each mutator throws UnsupportedOperationException, because a cache changes only through
     * with.
     */
    @Override @Deprecated public boolean               add(E e) { throw new UnsupportedOperationException(); }
    @Override @Deprecated public boolean    addAll(@NotNull Collection<? extends E> coll) { throw new UnsupportedOperationException(); }
    @Override @Deprecated public boolean             remove(Object e) { throw new UnsupportedOperationException(); }
    @Override @Deprecated public boolean    removeAll(@NotNull Collection<?> other) { throw new UnsupportedOperationException(); }
    @Override @Deprecated public boolean    retainAll(@NotNull Collection<?> other) { throw new UnsupportedOperationException(); }
    @Override @Deprecated public void                 clear() { throw new UnsupportedOperationException(); }

    /**
     * One shared empty instance serves every element type; the unchecked cast in empty() is sound
     * because it holds no elements.
     */
    private static final FCache<?> EMPTY = new FCache<>();
    private final FMap<E, E> map;
}
