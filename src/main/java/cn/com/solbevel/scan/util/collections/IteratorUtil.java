/*
 * Static helpers that hand iterator building to Guava's Iterators.
 */
package cn.com.solbevel.scan.util.collections;

import com.google.common.collect.Iterators;

import java.util.Iterator;

public final class IteratorUtil {

    private IteratorUtil() {
    }

    /** Runs through each iterator in turn. */
    @SafeVarargs
    public static <T> Iterator<T> concatIterator(Iterator<? extends T>... iterators) {
        // Guava reads the iterators lazily and moves to the next one when the current one is used
        // up.
        return Iterators.concat(iterators);
    }

    /**
     * An iterator that returns the one element and is then exhausted.
     */
    public static <T> Iterator<T> singletonIterator(T element) {
        return Iterators.singletonIterator(element);
    }
}
