/*
 * Lets several threads take elements from one iterator. Because next is synchronized, the hasNext
 * check and the fetch happen as one step. Exhaustion throws NoSuchElementException.
 */
package cn.com.solbevel.scan.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class SharedIterator<T> {

    private final Iterator<T> i;


    public SharedIterator (final Iterator<T> i) {
        this.i = i;
    }


    public SharedIterator (final Iterable<T> collection) {
        this.i = collection.iterator();
    }


    public synchronized T next () throws NoSuchElementException {
        if (this.i.hasNext()) {
            return this.i.next();
        }
        throw new NoSuchElementException();
    }

}
