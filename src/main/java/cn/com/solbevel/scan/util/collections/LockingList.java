/*
 * Wraps an FList held in a volatile field: reads, iteration and sub-lists go straight to the
 * current reference without locking, while each mutator is synchronized and assigns the list
 * returned by withLast, withInserted, concat, with or less. indexOf and lastIndexOf always throw,
 * although remove and removeAll call the held list's own indexOf.
 */
package cn.com.solbevel.scan.util.collections;

import cn.com.solbevel.util.fset.FList;
import cn.com.solbevel.util.fset.FTreeList;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.jetbrains.annotations.NotNull;

/**
 * A slightly under-specified list. Currently <code>indexOf</code> and <code>lastIndexOf</code> are not
 * supported, and will cause an exception if called. The backing data structure is
 * a TreeList, so add (-at location) is relatively efficient for large lists.
 */
public class LockingList<E> implements java.util.List<E>, Serializable {
    private volatile FList<E> list;

    public LockingList() {
        this.list = FTreeList.emptyList();
    }

   @Override
@NotNull
    public Iterator<E> iterator() {
       return list.iterator();
    }

    @Override
	@NotNull
    public ListIterator<E> listIterator() {
       return list.listIterator();
    }

    @Override
	@NotNull
    public ListIterator<E> listIterator(int index) {
       return list.listIterator(index);
    }

    @Override
	public E get(int index) {
        return list.get(index);
    }

    @Override
	public boolean contains(Object o) {
        return list.contains(o);
    }

    @Override
	public boolean containsAll(@NotNull Collection<?> c) {
        return list.containsAll(c);
    }

    @Override
	public int size() {
        return list.size();
    }

    @Override
	public boolean isEmpty() {
        return list.isEmpty();
    }

    @NotNull
    @Override
	public List<E> subList(int from, int to) {
        return list.subList(from, to);
    }

    @Override
	@NotNull
    public Object[] toArray() {
       return list.toArray();
    }

    @Override
	@NotNull
    public <T> T[] toArray(@NotNull T[] arr) {
       return list.toArray(arr);
    }

    @Override
	@Deprecated
    public int indexOf(Object o) {
        throw new UnsupportedOperationException();
    }

    @Override
	@Deprecated
    public int lastIndexOf(Object o) {
       throw new UnsupportedOperationException();
    }

    @NotNull
    public FList<E> immutableView() {
        return list;
    }

    @Override
	public synchronized boolean add(E obj) {
        // Always reports a change, as java.util.List requires of add.
        this.list = list.withLast(obj);
        return true;
    }

    @Override
	public synchronized void add(int index, E element) {
        this.list = list.withInserted(index, element);
    }

    @Override
	public synchronized boolean addAll(@NotNull Collection<? extends E> c) {
        // Returns true whenever c has elements, without comparing sizes.
        this.list = list.concat(new FTreeList<E>(c));
        return !c.isEmpty();
    }

    @Override
	public synchronized boolean addAll(int index, @NotNull Collection<? extends E> c) {
        // Splits at index and rejoins: for [a, b, c], index 1 and c = [x], prefix gives [a],
        // suffix gives [b, c], and the result is [a, x, b, c].
        this.list = list.prefix(index).concat(new FTreeList<E>(c)).concat(list.suffix(index));
        return !c.isEmpty();
    }

    @Override
	public synchronized E set(int index, E element) {
        E prev = null;
        // When index is at or past the current size there is no element to read, so null is
        // returned as the previous value.
        if (index < list.size()) {
            prev = list.get(index);
        }
        this.list = list.with(index, element);
        return prev;
    }

    @Override
	public synchronized E remove(int index) {
       // The old element is read before less replaces the list, so it is what gets returned.
       E prev = list.get(index);
       list = list.less(index);
       return prev;
    }

    @Override
	public synchronized boolean remove(@NotNull Object o) {
       // Only the first match is removed; the held list's indexOf is used here, not this class's,
       // which throws.
       int index = list.indexOf(o);
       if (index != -1) {
            list = list.less(index);
            return true;
       }
       return false;
    }

    @Override
	public synchronized boolean removeAll(@NotNull Collection<?> kill) {
        boolean changed = false;
        for (Object o : kill) {
            int i;
            // Repeats the lookup after each removal so every occurrence of o goes, not just the
            // first; for [a, b, a] and kill [a] the result is [b].
            while ((i = list.indexOf(o)) != -1) {
               list = list.less(i);
               changed = true;
            }
        }
        return changed;
    }

    @Override
	public synchronized boolean retainAll(@NotNull Collection<?> keep) {
       boolean changed = false;
       // Rebuilt in the existing order; the field is replaced only if at least one element was
       // left out.
       FList<E> newList = FTreeList.emptyList();
       for (E e : list) {
          if (keep.contains(e)) {
             newList = newList.withLast(e);
          }
          else {
             changed = true;
          }
       }
       if (changed) {
          this.list = newList;
       }
       return changed;
    }
    @Override
	public synchronized void clear() {
        this.list = FTreeList.emptyList();
    }


}
