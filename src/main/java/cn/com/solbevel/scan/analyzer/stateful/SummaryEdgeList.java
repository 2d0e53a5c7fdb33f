/*
 * Holds summary edges grouped by their source machine state in a persistent map; each update
 * returns a new list, or this same list when nothing was added, so callers can detect change by
 * reference. with merges an edge equal to a stored one by letting the stored edge pick the new
 * subtrace. withAll copies another list's edges in and reports each newly added edge in a
 * collection the caller provides.
 */
package cn.com.solbevel.scan.analyzer.stateful;

import cn.com.solbevel.scan.analyzer.stateful.metadata.GeneratedTransition;
import cn.com.solbevel.scan.util.collections.FCache;
import cn.com.solbevel.util.fset.FHashMap;
import cn.com.solbevel.util.fset.FMap;

import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * This is an immutable structure which represents a mapping:<br><br>
 * <code>MachineState -> FCache&lt;GeneratedTransition></code><p/>
 * The cache of {@link GeneratedTransition}s is persistent.
 */
class SummaryEdgeList {
    static SummaryEdgeList empty() { return EMPTY; }

    private SummaryEdgeList() { }

    private SummaryEdgeList(@NotNull FMap<MachineState, FCache<GeneratedTransition>> edgeMap) {
        this.edgeMap = edgeMap;
    }

    @NotNull SummaryEdgeList with(@NotNull GeneratedTransition edge) {
        MachineState head = edge.getFrom();
        // Looks up an already stored edge equal to the new one, under the edge's own equality.
        FCache<GeneratedTransition> edges = edgeMap.getOrDefault(head, FCache.empty());
        GeneratedTransition existing = edges.get(edge);
        if (existing != null) {
            existing.pickSubtrace(edge.getSubtrace());
            return this;
        }

        edges = edges.with(edge);
        // The source state's old cache is removed and replaced by the extended one in a new map;
        // the current list keeps its old map.
        return new SummaryEdgeList(edgeMap.less(head).with(head, edges));
    }

    @NotNull SummaryEdgeList withAll(@NotNull SummaryEdgeList edges, @NotNull Collection<GeneratedTransition> added) {
        SummaryEdgeList result = this;
        for (Map.Entry<MachineState, FCache<GeneratedTransition>> entry : edges.edgeMap.entrySet()) {
            FCache<GeneratedTransition> values = entry.getValue();
            boolean needed = false;
            for (GeneratedTransition edge : values) {
                // A source state's edges are copied only if at least one of them leads to a
                // different state. A group made only of self-loops is skipped, but once any edge
                // qualifies, the whole group is copied, self-loops included.
                if (edge.getFrom() != edge.getDest()) {
                    needed = true;
                    break;
                }
            }
            if (needed) {
                for (GeneratedTransition edge : values) {
                    SummaryEdgeList orig = result;
                    result = result.with(edge);
                    // with returns the same list for a duplicate edge, so this reference test
                    // reports only edges that were really added.
                    if (orig != result) {
                        added.add(edge);
                    }
                }
            }
        }
        return result;
    }

    @NotNull FCache<GeneratedTransition> getOrEmpty(@NotNull MachineState state) {
        return edgeMap.getOrDefault(state, FCache.empty());
    }

    /**
     * The shared empty list, built by the no-argument constructor, whose edgeMap is the empty map
     * below.
     */
    private static final SummaryEdgeList EMPTY = new SummaryEdgeList();

    protected FMap<MachineState, FCache<GeneratedTransition>> edgeMap = FHashMap.emptyMap();
}
