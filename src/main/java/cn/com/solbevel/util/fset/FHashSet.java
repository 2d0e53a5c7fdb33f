/*
 * Binds the copy-on-write set base to HashSet, with public constructors that copy the given
 * elements and a private one that takes a HashSet as it is.
 */
package cn.com.solbevel.util.fset;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/** A persistent set in no particular order. */
public class FHashSet<T> extends AbstractFSet<T, FHashSet<T>> {
    /**
     * One empty instance, cast to each element type by emptySet; its changes return new sets and
     * leave it empty.
     */
    private static final FHashSet<Object> EMPTY = new FHashSet<>();

    @SuppressWarnings("unchecked")
    public static <T> FHashSet<T> emptySet() {
        return (FHashSet<T>) EMPTY;
    }

    public FHashSet() {
        this(new HashSet<T>());
    }

    @SafeVarargs
    public FHashSet(T... elems) {
        this(Arrays.asList(elems));
    }

    public FHashSet(Collection<? extends T> elems) {
        this(new HashSet<T>(elems));
    }

    /** Takes the set as it is, without copying. */
    private FHashSet(HashSet<T> elems) {
        super(elems);
    }

    @Override
    Set<T> copy() {
        return new HashSet<>(elems);
    }

    @Override
    FHashSet<T> wrap(Set<T> elems) {
        // The cast holds because copy always yields a HashSet.
        return new FHashSet<>((HashSet<T>) elems);
    }
}
