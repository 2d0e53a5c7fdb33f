/*
 * Presents functions as a graph whose edges run from each function to its callers, with
 * insertion-ordered maps and default int maps for graph algorithms.
 */
package cn.com.solbevel.scan.analyzer.callgraph;

import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.util.graph.DefaultMapToInt;
import cn.com.solbevel.scan.util.graph.Graph;

import java.util.LinkedHashMap;
import java.util.Map;

public class ReverseCallGraph implements Graph<FunMeta> {

    /**
     * Edges are reversed, so following outgoing edges walks up to the callers.
     */
    @Override
    public Iterable<FunMeta> getOutgoing(FunMeta funMeta) {
        return funMeta.getCallers();
    }

    @Override
    public <V> Map<FunMeta, V> createMap() {
        return new LinkedHashMap<>();
    }

    @Override
    public MapToInt<FunMeta> createMapToInt() {
        return new DefaultMapToInt<>();
    }

}
