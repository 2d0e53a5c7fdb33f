/*
 * Holds the logic every persistent set shares. Each change method first decides whether the result
 * would differ, and returns this very instance when it would not. Otherwise it gets a fresh
 * mutable set from copy, applies the change to that copy and passes it to wrap, which builds a new
 * instance of the concrete class S. Reads go straight to elems.
 */
package cn.com.solbevel.util.fset;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

/**
 * The copy-on-write base of the persistent sets: every change copies the elements into a new
 * java.util set of the same kind and wraps it; a wrapped set is never changed afterwards.
 * S is the concrete class, so that its changes return that class.
 */
abstract class AbstractFSet<T, S extends AbstractFSet<T, S>> extends AbstractSet<T> implements FSet<T> {
    /**
     * Owned by this instance alone once wrapped; the change methods only ever modify a copy of it.
     */
    final Set<T> elems;

    AbstractFSet(Set<T> elems) {
        this.elems = elems;
    }

    /** A new mutable set of this kind holding the same elements. */
    abstract Set<T> copy();

    abstract S wrap(Set<T> elems);

    @SuppressWarnings("unchecked")
    private S self() {
        return (S) this;
    }

    @Override
    public S with(T elem) {
        if (elems.contains(elem)) {
            return self();
        }
        Set<T> result = copy();
        result.add(elem);
        return wrap(result);
    }

    @Override
    public S less(T elem) {
        if (!elems.contains(elem)) {
            return self();
        }
        Set<T> result = copy();
        result.remove(elem);
        return wrap(result);
    }

    @Override
    public S union(Collection<? extends T> other) {
        // Checking containsAll first means a union that adds nothing, such as {1,2} with [2],
        // returns this set without copying.
        if (elems.containsAll(other)) {
            return self();
        }
        Set<T> result = copy();
        result.addAll(other);
        return wrap(result);
    }

    @Override
    public S intersection(Collection<?> other) {
        // retainAll reports whether anything was dropped; when nothing was, the copy is discarded
        // and this set comes back, so {1,2} intersected with [1,2,3] gives the same instance.
        Set<T> result = copy();
        return result.retainAll(other) ? wrap(result) : self();
    }

    @Override
    public S difference(Collection<?> other) {
        Set<T> result = copy();
        return result.removeAll(other) ? wrap(result) : self();
    }

    @Override
    public Iterator<T> iterator() {
        // Wrapped so that the iterator's remove throws UnsupportedOperationException instead of
        // changing elems.
        return Collections.unmodifiableSet(elems).iterator();
    }

    @Override
    public int size() {
        return elems.size();
    }

    @Override
    public boolean contains(Object o) {
        return elems.contains(o);
    }
}
