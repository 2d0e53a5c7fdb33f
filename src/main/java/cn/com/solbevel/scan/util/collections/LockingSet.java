/*
 * Holds an FSet in a volatile field that contains, size, iteration and toArray read without
 * locking, while each update is synchronized and stores the set produced by with, union, less,
 * difference or intersection. Most updates report a change by comparing the size before and after.
 */
package cn.com.solbevel.scan.util.collections;

import cn.com.solbevel.util.fset.FHashSet;
import cn.com.solbevel.util.fset.FSet;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

/**
 * A simple set implementation whose update operations can be locking (though the internal Fset impl is opaque)
 * Always use <code>immutableView</code> for bulk iteration because snapshotting makes these operations fast.
 */
public class LockingSet<E> implements Set<E>, Serializable {

    private volatile FSet<E> set;

    public LockingSet() {
        this.set = FHashSet.emptySet();
    }


   /**
    * Returns the held set reference itself, with no copy made, for bulk iteration.
    */
   @NotNull
public FSet<E> immutableView() {
        return set;
    }

    @Override
	public boolean contains(Object o) {
        return set.contains(o);
    }

    @Override
	public boolean containsAll(@NotNull Collection<?> coll) {
        return set.containsAll(coll);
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
	public int size() {
        return set.size();
    }

    @NotNull
    @Override
	public Object[] toArray() {
        return set.toArray();
    }

    @NotNull
    @Override
	public <T> T[] toArray(@NotNull T[] arr) {
        return set.toArray(arr);
    }

    @Override
	public synchronized boolean add(@NotNull E e) {
       // true only if the size grew.
       int oldSize = set.size();
       this.set = set.with(e);
       if (set.size() != oldSize) {
           return true;
       }
       return false;
    }

    @Override
	public synchronized boolean addAll(@NotNull Collection<? extends E> coll) {
        int oldSize = set.size();
        this.set = set.union(coll);
        if (set.size() != oldSize) {
            return true;
        }
        return false;
    }

    @Override
	public synchronized void clear() {
       set = FHashSet.emptySet();
    }

    @Override
	@SuppressWarnings("unchecked")
    public synchronized boolean remove(Object o) {
        int oldSize = set.size();
        this.set = set.less((E)o);
        if (set.size() != oldSize) {
            return true;
        }
        return false;
    }

    @Override
	@SuppressWarnings("unchecked")
    public synchronized boolean removeAll(@NotNull Collection<?> toDel) {
        int oldSize = set.size();
        // The unchecked cast only satisfies the compiler; the elements of toDel are handed to
        // difference as they are.
        this.set = set.difference((Collection<? extends E>) toDel);
        if (set.size() != oldSize) {
            return true;
        }
        return false;
    }

    @Override
	public synchronized boolean removeIf(Predicate<? super E> filter) {
        boolean changed = false;
        // The iterator is taken from the set held when the loop starts, while each removal assigns
        // a new reference to the field.
        for (E element : this) {
            if (filter.test(element)) {
                this.set = set.less(element);
                // changed is set on any match, whether or not less shrank the set.
                changed = true;
            }
        }
        return changed;
    }

    @Override
	@SuppressWarnings("unchecked")
    public synchronized boolean retainAll(@NotNull Collection<?> toKeep) {
       int oldSize = set.size();
       // Keeps only elements also in toKeep; a drop in size means something was removed.
       this.set = set.intersection((Collection<? extends E>) toKeep);
       if (set.size() != oldSize) {
           return true;
       }
       return false;
    }

}
