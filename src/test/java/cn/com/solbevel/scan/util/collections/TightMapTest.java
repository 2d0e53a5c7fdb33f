/*
 * Checks that a clone of a linked TightMap keeps its keys in insertion order as it grows. The keys
 * are added in descending order, so a sorted or hashed order would differ from the expected list.
 */
package cn.com.solbevel.scan.util.collections;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class TightMapTest {

    @Test
    public void linkedCloneKeepsInsertionOrderPastTheThreshold() {
        TightMap<Integer, String> map = new TightMap.Linked<>();
        map.put(40, "a");
        @SuppressWarnings("unchecked")
        Map<Integer, String> clone = (Map<Integer, String>) map.clone();
        List<Integer> expected = new ArrayList<>(List.of(40));
        // Adds 15 keys, 30 down to 2, giving 16 entries together with the 40 put before the clone.
        for (int key = 30; key > 0; key -= 2) {
            clone.put(key, "v");
            expected.add(key);
        }
        assertEquals(expected, new ArrayList<>(clone.keySet()));
    }
}
