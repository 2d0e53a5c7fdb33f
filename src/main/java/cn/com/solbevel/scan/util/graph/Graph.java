/*
 * Minimal directed-graph view over outgoing edges, with factories for maps keyed by its nodes.
 */
package cn.com.solbevel.scan.util.graph;

import java.util.Map;

/**
 * A directed graph over nodes of type N, seen through the outgoing edges of each node.
 */
public interface Graph<N> {

    /**
     * The successors of node; DominanceIterative walks this both for the graph and for its
     * reverse.
     */
    Iterable<N> getOutgoing(N node);

    /** A map keyed by the nodes of this graph. */
    <V> Map<N, V> createMap();

    /** A map from the nodes of this graph to int, in which unset nodes read as 0. */
    MapToInt<N> createMapToInt();

    /**
     * Node-to-int map in which unset nodes read as 0.
     */
    interface MapToInt<N> {
        int get(N node);

        void put(N node, int value);
    }
}
