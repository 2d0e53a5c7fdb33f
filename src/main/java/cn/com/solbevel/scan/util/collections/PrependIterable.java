/*
 * Yields the prepend elements in array order, then the elements of the wrapped iterable, through
 * an iterator that does not support remove.
 */
package cn.com.solbevel.scan.util.collections;

import java.util.Iterator;

/**
 * Wrap an iterable by prepending some elements in front of the iterable's elements.
 *
 */
public class PrependIterable<T> implements Iterable<T> {
    private Iterable<T> childIterable;
    private T[] prepend;

    public PrependIterable(Iterable<T> child, T... prepend) {
        this.prepend = prepend;
        this.childIterable = child;
    }

    @Override
	public Iterator<T> iterator() {
        return new Iterator<T>() {
            private int prependIndex = 0;
            // Taken once for each call to iterator(), when the wrapping iterator is created.
            private final Iterator<T> child = childIterable.iterator();

            @Override
			public boolean hasNext() {
                if (prependIndex < prepend.length) {
                    return true;
                }
                if (child.hasNext()) {
                    return true;
                }
                return false;
            }

            @Override
			public T next() {
                if (prependIndex < prepend.length) {
                    return prepend[prependIndex++];
                }
                // Once prepend is used up, calls go to the child, which decides what happens past
                // its end.
                return child.next();
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

 
}
