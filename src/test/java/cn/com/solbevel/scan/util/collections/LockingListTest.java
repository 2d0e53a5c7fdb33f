/*
 * Checks that each write to a LockingList gives the expected contents, while an immutableView and
 * an iterator taken before the writes still show a, b, c.
 */
package cn.com.solbevel.scan.util.collections;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.com.solbevel.util.fset.FList;

import java.util.Arrays;
import java.util.Iterator;

import org.junit.jupiter.api.Test;

public class LockingListTest {

    @Test
    public void writesLeaveEarlierViewsAndIteratorsUnchanged() {
        LockingList<String> list = new LockingList<>();
        list.addAll(Arrays.asList("a", "b", "c"));
        FList<String> view = list.immutableView();
        Iterator<String> iter = list.iterator();

        list.addAll(1, Arrays.asList("x"));
        assertEquals(Arrays.asList("a", "x", "b", "c"), list.immutableView());
        list.add(0, "first");
        // Trace: a, x, b, c becomes first, a, x, b, c after add(0), so index 3 holds b, which set
        // returns.
        assertEquals("b", list.set(3, "y"));
        assertEquals("first", list.remove(0));
        list.add("last");
        assertEquals(Arrays.asList("a", "x", "y", "c", "last"), list.immutableView());

        assertEquals(Arrays.asList("a", "b", "c"), view);
        assertEquals("a", iter.next());
        assertEquals("b", iter.next());
    }
}
