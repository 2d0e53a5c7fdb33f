package cn.com.solbevel.scan.util;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

// size-bounded queue: once full, each addition evicts the smallest element.
// the added element is always inserted, regardless of what else exists in the set

public class PQueue<T> extends TreeMap<T, Boolean> {
    public final TreeMap<T,Boolean> map = new TreeMap<T,Boolean>();
    public final int size;

    public PQueue(int size) {
        // no reason to make a pqueue with size <= 0
        assert size > 0;
        this.size = size;
    }


    public void add(T t) {
        if (map.size() < size) {
            // A key comparing equal to one already held replaces it without growing the map.
            map.put(t, null);
        } else {
            // The smallest key is evicted even when t is smaller still, so t may become the new
            // smallest.
            T t2 = map.firstKey();
            map.remove(t2);
            map.put(t, null);
        }
    }

    /**
     * Iterates a copy; removing through it leaves the map unchanged.
     */
    public Iterator getIterator() {
        LinkedList<T> lst = new LinkedList<T>();
        for (Map.Entry<T,Boolean> e : map.entrySet()) {
            // these are pushed onto the front of lst
            // so lst runs from the largest to the smallest element
            lst.addFirst(e.getKey());
        }
        return lst.iterator();
    }
}
