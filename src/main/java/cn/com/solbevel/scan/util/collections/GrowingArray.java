package cn.com.solbevel.scan.util.collections;

import cn.com.solbevel.util.Util;

import java.lang.reflect.Array;

/**
 * A convenience wrapper around an array that automatically grows when it needs to.
 */
public final class GrowingArray<T> {

    private T[] elements;

    public GrowingArray(T[] initial) {
        assert initial != null;
        elements = initial;
    }

    /** Return the element at the specified position, or null if there is none. */
    public T get(int index) {
        // Reading past the end returns null instead of throwing. Slots inside the array that were
        // never written are also null.
        if (index >= elements.length) {
            return null; // not written yet
        }
        return elements[index];
    }

    public void put(int index, T value) {
        assert index >= 0: "index = " + index;
        if (index >= elements.length) {
        // Need to grow.  Compute max(index + 1, 2*length)
            int newSize = Math.max(elements.length*2, index+1);
            @SuppressWarnings({"unchecked"})
            T[] newArray = (T[]) Util.cast(Array.newInstance(elements.getClass().getComponentType(), newSize));
            System.arraycopy(elements, 0, newArray, 0, elements.length);
            elements = newArray;
        }
        elements[index] = value;
    }

    /** Return the length of the growing array. */
    public int length() { return elements.length; }

    public T[] getElements() {
        // This is the backing array itself, and its length can exceed the number of entries
        // written.
        return elements;
    }

    public void setElements(T[] elements) {
        this.elements = elements;
    }
}
