/*
 * Checks that FCollectors.toList keeps encounter order over a parallel stream of 0 to 1999, and
 * that toSet keeps one of each value of i % 1000, 1000 in all.
 */
package cn.com.solbevel.scan.util.collections;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

public class FCollectorsTest {

    @Test
    public void parallelListKeepsEncounterOrder() {
        List<Integer> expected = IntStream.range(0, 2000).boxed().collect(Collectors.toList());
        assertEquals(expected, expected.parallelStream().collect(FCollectors.toList()));
        assertEquals(1000, expected.parallelStream().map(i -> i % 1000).collect(FCollectors.toSet()).size());
    }
}
