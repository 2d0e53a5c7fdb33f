/*
 * Keeps the elements in an ArrayList and makes every change through edit. edit copies the list,
 * applies the change to the copy and wraps the copy with no second copy, while reads go to the
 * list directly. Extending AbstractList means equality, hashing and iteration come from get and
 * size. The inherited add, set and remove throw UnsupportedOperationException, and RandomAccess
 * marks get as constant time.
 */
package cn.com.solbevel.util.fset;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.RandomAccess;
import java.util.function.Consumer;

/** The persistent list: each change copies the elements into a new list. */
public class FTreeList<T> extends AbstractList<T> implements FList<T>, RandomAccess {
    private static final FTreeList<Object> EMPTY = new FTreeList<>();

    @SuppressWarnings("unchecked")
    public static <T> FTreeList<T> emptyList() {
        return (FTreeList<T>) EMPTY;
    }

    /** Never changed once the list is built. */
    private final ArrayList<T> elems;

    public FTreeList() {
        this(new ArrayList<T>());
    }

    @SafeVarargs
    public FTreeList(T... elems) {
        this(Arrays.asList(elems));
    }

    public FTreeList(Collection<? extends T> elems) {
        // Copies the given elements, so later changes to that collection do not reach this list.
        this(new ArrayList<T>(elems));
    }

    /** Takes the list as it is, without copying. */
    private FTreeList(ArrayList<T> elems) {
        this.elems = elems;
    }

    /**
     * Every change method goes through here, so the receiver's list is never touched; an exception
     * thrown by change, such as IndexOutOfBoundsException, escapes before any new list is made.
     */
    private FTreeList<T> edit(Consumer<ArrayList<T>> change) {
        ArrayList<T> result = new ArrayList<>(elems);
        change.accept(result);
        return new FTreeList<>(result);
    }

    @Override
    public FTreeList<T> withFirst(T elem) {
        return edit(list -> list.add(0, elem));
    }

    @Override
    public FTreeList<T> withLast(T elem) {
        return edit(list -> list.add(elem));
    }

    @Override
    public FTreeList<T> withInserted(int index, T elem) {
        return edit(list -> list.add(index, elem));
    }

    @Override
    public FTreeList<T> with(int index, T elem) {
        return edit(list -> {
            // An index equal to the size appends, since ArrayList.set would throw there: for a
            // list of 3, with(3, x) gives a list of 4 while with(1, x) replaces the second
            // element.
            if (index == list.size()) {
                list.add(elem);
            } else {
                list.set(index, elem);
            }
        });
    }

    @Override
    public FTreeList<T> less(int index) {
        return edit(list -> list.remove(index));
    }

    @Override
    public FTreeList<T> concat(Collection<? extends T> other) {
        // An empty other returns this list with no copy.
        return other.isEmpty() ? this : edit(list -> list.addAll(other));
    }

    @Override
    public FTreeList<T> prefix(int length) {
        // subList throws IndexOutOfBoundsException when length is negative or past the size;
        // prefix(0) gives an empty list.
        return new FTreeList<>(elems.subList(0, length));
    }

    @Override
    public FTreeList<T> suffix(int start) {
        // start equal to the size gives an empty list; a start past it makes subList throw.
        return new FTreeList<>(elems.subList(start, elems.size()));
    }

    @Override
    public T get(int index) {
        return elems.get(index);
    }

    @Override
    public int size() {
        return elems.size();
    }
}
