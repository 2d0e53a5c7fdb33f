package cn.com.solbevel.scan.util;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

public class FunctionTimerQueue extends PQueue<Pair<String,Integer>> {
    public FunctionTimerQueue(int size) {
        super(size);
    }

    public void add(String fname, int timer) {
        // Ranked by timer, then by name, so a full queue evicts its fastest entry.
        add(new ImmutablePair<String,Integer>(fname, timer) {
            public int compareTo(Pair<String,Integer> other) {
                int byTimer = getRight().compareTo(other.getRight());
                return byTimer != 0 ? byTimer : getLeft().compareTo(other.getLeft());
            }
        });
    }

    /**
     * Entries order by timer, then name, and come out slowest first. iter.remove()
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
