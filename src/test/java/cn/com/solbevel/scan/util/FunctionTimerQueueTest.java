/*
 * Checks that a FunctionTimerQueue of capacity two keeps the two largest times once a third is
 * added, returning them slowest first.
 */
package cn.com.solbevel.scan.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;

public class FunctionTimerQueueTest {

    @Test
    public void keepsTheSlowestFunctionsPastTheCapacity() {
        FunctionTimerQueue queue = new FunctionTimerQueue(2);
        queue.add("a", 300);
        queue.add("b", 100);
        queue.add("c", 200);
        // b at 100 is the fastest of the three, so it is the entry dropped.
        assertEquals(List.of(Pair.of("a", 300), Pair.of("c", 200)), queue.getSlowest());
    }
}
