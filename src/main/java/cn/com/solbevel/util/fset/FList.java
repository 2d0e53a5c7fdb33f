/*
 * Extends List with change methods that each return a new FList, and requires lists to be
 * Serializable. first is the one method given a body here, and it is built on get.
 */
package cn.com.solbevel.util.fset;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

/**
 * A persistent list: the with, less, concat, prefix and suffix methods return a new list and leave
 * this one as it was. The mutators of java.util.List throw UnsupportedOperationException.
 */
public interface FList<T> extends List<T>, Serializable {
    FList<T> withFirst(T elem);

    FList<T> withLast(T elem);

    FList<T> withInserted(int index, T elem);

    /** Replaces the element at index; an index equal to the size appends. */
    FList<T> with(int index, T elem);

    /** Drops the element at index. */
    FList<T> less(int index);

    FList<T> concat(Collection<? extends T> other);

    /** The first length elements. */
    FList<T> prefix(int length);

    /** The elements from index start on. */
    FList<T> suffix(int start);

    /**
     * Index 0 of get, so on an empty list it throws whatever get throws for that index.
     */
    default T first() {
        return get(0);
    }
}
