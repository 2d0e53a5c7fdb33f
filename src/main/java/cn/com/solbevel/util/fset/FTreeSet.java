/*
 * Binds the copy-on-write set base to TreeSet and makes sets comparable with each other. The
 * comparator lives only inside the TreeSet. comparator() reads it back for copies and comparisons,
 * so every set derived from one keeps the same order.
 */
package cn.com.solbevel.util.fset;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/**
 * A persistent set kept sorted, by the natural order of its elements (null first) or by a given
 * comparator. Sets are compared element by element in that order; a prefix sorts first.
 */
public class FTreeSet<T> extends AbstractFSet<T, FTreeSet<T>> implements Comparable<FTreeSet<T>> {
    /** Natural order with null first; also the key order of FTreeMap. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static final Comparator NATURAL = Comparator.nullsFirst(Comparator.naturalOrder());

    private static final FTreeSet<Object> EMPTY = new FTreeSet<>();

    @SuppressWarnings("unchecked")
    public static <T> FTreeSet<T> emptySet() {
        return (FTreeSet<T>) EMPTY;
    }

    @SuppressWarnings("unchecked")
    public FTreeSet() {
        this(new TreeSet<T>(NATURAL));
    }

    public FTreeSet(Comparator<? super T> comparator) {
        this(new TreeSet<T>(comparator));
    }

    @SafeVarargs
    public FTreeSet(T... elems) {
        this(Arrays.asList(elems));
    }

    @SuppressWarnings("unchecked")
    public FTreeSet(Collection<? extends T> elems) {
        // Always orders by NATURAL, whatever order the given collection had; the elements are
        // added after the super constructor runs, into the TreeSet just made.
        this(new TreeSet<T>(NATURAL));
        this.elems.addAll(elems);
    }

    /** Takes the set as it is, without copying. */
    private FTreeSet(TreeSet<T> elems) {
        super(elems);
    }

    private Comparator<? super T> comparator() {
        return ((TreeSet<T>) elems).comparator();
    }

    @Override
    Set<T> copy() {
        // Built from comparator() and then filled, so a set made with a custom comparator keeps
        // that comparator in every copy.
        TreeSet<T> result = new TreeSet<>(comparator());
        result.addAll(elems);
        return result;
    }

    @Override
    FTreeSet<T> wrap(Set<T> elems) {
        return new FTreeSet<>((TreeSet<T>) elems);
    }

    @Override
    public int compareTo(FTreeSet<T> other) {
        Iterator<T> mine = iterator();
        Iterator<T> theirs = other.iterator();
        while (mine.hasNext() && theirs.hasNext()) {
            // Pairs are compared with this set's comparator in iteration order: {1,3} against
            // {1,2} stops at 3 against 2 and returns a positive value.
            int cmp = comparator().compare(mine.next(), theirs.next());
            if (cmp != 0) {
                return cmp;
            }
        }
        // When one set runs out first it sorts first: {1} against {1,2} gives
        // Boolean.compare(false, true), which is negative, and equal sets give 0.
        return Boolean.compare(mine.hasNext(), theirs.hasNext());
    }
}
