/*
 * Read-only iterator over an array that walks elements in index order from zero. Removal is
 * unsupported.
 */
package cn.com.solbevel.scan.analyzer.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class ArrayIterator<T> implements Iterator<T> {
  public ArrayIterator(T[] data) {
    this.data = data;
    next = 0;
  }

  public boolean hasNext() {
    if (next < data.length)
      return true;
    return false;
  }

  /**
   * Reading past the end turns the index exception into NoSuchElementException. next still
   * advances, and hasNext stays false.
   */
  public T next() {
    try {
      return data[next++];
    } catch (ArrayIndexOutOfBoundsException e) {
      throw new NoSuchElementException();
    }
  }

  public void remove() {
    throw new UnsupportedOperationException();
  }

  private final T[] data;
  private int next;
}
