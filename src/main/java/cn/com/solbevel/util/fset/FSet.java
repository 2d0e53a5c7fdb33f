/*
 * Extends Set with change methods that return new sets. isSubset and arb use only methods of Set
 * and Collection, so every implementation gets them as they are.
 */
package cn.com.solbevel.util.fset;

import java.io.Serializable;
import java.util.Collection;
import java.util.Set;

/**
 * A persistent set: with, less, union, intersection and difference return a new set and leave
 * this one as it was. The mutators of java.util.Set throw UnsupportedOperationException.
 */
public interface FSet<T> extends Set<T>, Serializable {
    FSet<T> with(T elem);

    FSet<T> less(T elem);

    FSet<T> union(Collection<? extends T> other);

    FSet<T> intersection(Collection<?> other);

    FSet<T> difference(Collection<?> other);

    /** True when every element of this set is in other. */
    default boolean isSubset(Collection<?> other) {
        // Asks other rather than this set, so other may be any collection; an empty set is a
        // subset of everything, since containsAll of nothing is true.
        return other.containsAll(this);
    }

    /** Some element of this set; NoSuchElementException when it is empty. */
    default T arb() {
        return iterator().next();
    }
}
