/*
 * A TopologicalQueue over the given graph, built with the superclass flag set to true.
 */
package cn.com.solbevel.scan.analyzer.util;

import cn.com.solbevel.scan.analyzer.preproc.BasicBlockGraph;

import org.jetbrains.annotations.NotNull;

public class InvertedTopologicalQueue extends TopologicalQueue {
    public InvertedTopologicalQueue(@NotNull BasicBlockGraph cfg) {
        super(cfg, true);
    }
}
