/*
 * Keeps an insertion-ordered set behind a volatile reference that readers use without locking,
 * while every mutator is synchronized and assigns the set returned by with, less, union or a
 * rebuilt one. Lookups, size and iteration read whichever reference was last stored, and an
 * iterator comes from the set held when iterator() was called. Change is detected either by
 * comparing references or by comparing sizes.
 */
package cn.com.solbevel.scan.util.collections;

import cn.com.solbevel.util.fset.FLinkedHashSet;
import cn.com.solbevel.util.fset.FSet;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Ordered collection allowing deletion and snapshot extraction.
 * Concurrent lookups are allowed.
 */
public class LockingLinkedHashSet<E> implements Set<E>, Serializable {
    /**
     * Volatile so that a replacement made under the lock is visible to the unsynchronized readers.
     */
    private volatile FLinkedHashSet<E> set;

    public LockingLinkedHashSet() {
        set = FLinkedHashSet.emptySet();
    }

    /**
     * Where you know what you're doing.
     *
     */
    @NotNull
    public FLinkedHashSet<E> immutableView() {
        return set;
    }

    @Override
	public synchronized boolean add(E obj) {
        // Change is judged by identity: true only when with returned a different object from the
        // one held before.
        FSet<E> orig = set;
        set = set.with(obj);
        if (orig != set) {
            return true;
        }
        return false;
    }

    @Override
	public synchronized boolean addAll(@NotNull Collection<? extends E> add) {
        // Here change is judged by size instead: if union grows the set by any element, the call
        // returns true.
        int origsize = set.size();
        set = set.union(add);
        if (origsize != set.size()) {
            return true;
        }
        return false;
    }

    @Override
	public synchronized void clear() {
        set = FLinkedHashSet.emptySet();
    }

    @Override
	public boolean contains(Object o) {
        return set.contains(o);
    }

    @Override
	public boolean containsAll(@NotNull Collection<?> c) {
        return set.containsAll(c);
    }


    @Override
	public boolean isEmpty() {
        return set.isEmpty();
    }

    @NotNull
    @Override
	public Iterator<E> iterator() {
        return set.iterator();
    }

    @Override
	@SuppressWarnings("unchecked")
    public synchronized boolean remove(Object o) {
        FSet<E> orig = set;
        try {
            // Because of erasure the cast checks nothing here, so a ClassCastException would come
            // from inside less; it is caught, set keeps its old reference and false is returned.
            set = set.less((E) o);
        }
        catch (ClassCastException e) {
            // type mismatch means not in there
        }
        if (orig != set) {
            return true;
        }
        return false;
    }

    @Override
	@SuppressWarnings("unchecked")
    public synchronized boolean removeAll(@NotNull Collection<?> kill) {
        // orig is compared with the final reference, so true means less returned a new object for
        // at least one element of kill.
        FSet<E> orig = set;
        for (Object o : kill) {
            try {
                set = set.less((E) o);

            }
            catch (ClassCastException e) {
                // type mismatch means not in there
                // ignore
            }
        }
        if (orig != set) {
            return true;
        }
        return false;
    }

    @Override
	@SuppressWarnings("unchecked")
    public synchronized boolean retainAll(@NotNull Collection<?> keep) {
        // The result is built while iterating the current set, so the existing order is kept.
        FLinkedHashSet<E> isection = FLinkedHashSet.emptySet();
        for (Object o : set) {
            try {
                E elem = (E) o;
                // Elements not in keep are skipped, so isection holds only members of set that
                // keep also contains.
                if (!keep.contains(elem)) {
                    continue;
                }
                isection = isection.with(elem);
            }
            catch (ClassCastException e) {
                // type mismatch means not in there
            }
        }
        // Since isection is built only from members of set, equal sizes mean nothing was dropped,
        // and the old reference is kept.
        if (isection.size() != set.size()) {
            this.set = isection;
            return true;
        }
        return false;
    }

    @Override
	public int size() {
        return set.size();
    }

    @Override
	@NotNull
    public Object[] toArray() {
       return set.toArray();
    }

    @Override
	@NotNull
    public <T> T[] toArray(@NotNull T[] arr) {
       return set.toArray(arr);
    }


}
