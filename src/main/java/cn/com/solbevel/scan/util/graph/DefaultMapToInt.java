/*
 * Int map for graph nodes that needs no separate presence check.
 */
package cn.com.solbevel.scan.util.graph;

import java.util.HashMap;
import java.util.Map;

/**
 * Graph.MapToInt backed by a hash map; a node that was never put reads as 0.
 */
public class DefaultMapToInt<N> implements Graph.MapToInt<N> {

    private final Map<N, Integer> map = new HashMap<N, Integer>();

    @Override
    public int get(N node) {
        Integer value = map.get(node);
        // Reading an absent key as 0 avoids unboxing null, so a node never put and a node put to 0
        // read the same.
        return value == null ? 0 : value;
    }

    @Override
    public void put(N node, int value) {
        map.put(node, value);
    }
}
