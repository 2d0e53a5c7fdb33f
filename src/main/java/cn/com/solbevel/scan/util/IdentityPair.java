package cn.com.solbevel.scan.util;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;

/**
 * A read-only pair structure using reference equality and identity hash codes instead of
 * the standard Object equality/hash contracts.
 *
 * This is useful in Maps with a key or value that may itself be a map, collection, etc, and
 * the user of the Map does not want N^2 (or N^3) performance for insertion/removal/lookup
 *
 * We use public final fields.
 */
public final class IdentityPair<A, B> implements Serializable {
    /**
     * Comparison uses the member references only. After serialization the restored members are new
     * objects, so a copy does not equal the pair it came from.
     */
    public final A first;
    public final B second;


    /**
     * Creates a new pair instance with the given members.
     * @param first The first member of the pair
     * @param second The second member of the pair
     */
    public IdentityPair(A first, B second) {
        this.first = first;
        this.second = second;
    }


    /**
     * Creates a new instance with the two members of the map.  The member
     * key and value are the same as their respective map members.
     * @param entry A map entry.
     */
    public IdentityPair(Map.Entry<? extends A, ? extends B> entry) {
        // A null entry throws NullPointerException here.
        this(entry.getKey(), entry.getValue());
    }


    public static <A, B> IdentityPair<A, B> mk(A a, B b) {
        return new IdentityPair<A, B>(a, b);
    }


    @Override
    public String toString() {
        return new StringBuilder("(").append(first).append(", ").append(second).append(")").toString();
    }


    @Override
    public boolean equals(final Object other) {
        // Generic arguments are erased, so any IdentityPair passes this check. null fails
        // instanceof and returns false.
        if (other instanceof IdentityPair && equals((IdentityPair<A, B>) other)) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Compares both members by reference.
     */
    public boolean equals(final IdentityPair<A, B> other) {
        // Passing null directly to this overload throws NullPointerException.
        if (this.first == other.first && this.second == other.second) {
            return true;
        }
        return false;
    }


    @Override
    public int hashCode() {
        // XOR makes the hash order-blind: (a, b) and (b, a) hash alike, and (a, a) gives 0. equals
        // still tells these apart.
        int hashCode = 0;
        if (first != null) {
            hashCode ^= System.identityHashCode(first);
        }
        if (second != null) {
            hashCode ^= System.identityHashCode(second);
        }
        return hashCode;
    }


    /**
     * Iterates over the first members of the given pairs.
     */
    public static <A, B> Iterator<A> firstIterator(final Iterator<IdentityPair<A, B>> it) {
        return new Iterator<A>() {
            public boolean hasNext() {
                return it.hasNext();
            }

            public A next() {
                return it.next().first;
            }

            // Removal goes to the underlying pair iterator, so the whole pair is dropped.
            public void remove() {
                it.remove();
            }
        };
    }


    /**
     * Iterates over the second members of the given pairs.
     */
    public static <A, B> Iterator<B> secondIterator(final Iterator<IdentityPair<A, B>> it) {
        return new Iterator<B>() {
            public boolean hasNext() {
                return it.hasNext();
            }

            public B next() {
                return it.next().second;
            }

            public void remove() {
                it.remove();
            }
        };
    }
}
