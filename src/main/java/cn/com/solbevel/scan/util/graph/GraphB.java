/*
 * Adds incoming edges and edge counts to the outgoing-only graph.
 */
package cn.com.solbevel.scan.util.graph;

/**
 * A graph that also knows the incoming edges of each node.
 */
public interface GraphB<N> extends Graph<N> {

    Iterable<N> getIncoming(N node);

    int getNumIncoming(N node);

    int getNumOutgoing(N node);
}
