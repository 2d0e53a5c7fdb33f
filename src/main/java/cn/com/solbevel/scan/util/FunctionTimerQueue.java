package cn.com.solbevel.scan.util;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

public class FunctionTimerQueue extends PQueue<Pair<String,Integer>> {
    public FunctionTimerQueue(int size) {
        super(size);
    }

    public void add(String fname, int timer) {
        add(Pair.of(fname, timer));
    }

    /**
     * Pair orders by name first, then timer, and entries come out largest first. iter.remove()
     * only empties the copy made by getIterator, so the queue keeps its entries.
     */
    public List<Pair<String,Integer>> getSlowest() {
        List<Pair<String,Integer>> lst = new LinkedList<Pair<String,Integer>>();
        Iterator<Pair<String,Integer>> iter = getIterator();
        while (iter.hasNext()) {
            Pair<String,Integer> p = iter.next();
            iter.remove();
            lst.add(p);
        }

        return lst;
    }
}
