/*
 * Orders the functions of a work queue so that, when the inherited comparison ties, callees come
 * before their callers. The constructor topologically sorts the queue's universe once by walking
 * caller edges depth first. It stores each function's position in an identity map, and compare
 * uses those positions as the tie-breaker. Names are sorted first so the order is the same on
 * every run.
 */
package cn.com.solbevel.scan.analyzer.taint;

import cn.com.solbevel.scan.analyzer.PriorityWorkQueue;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.util.collections.IdentityHashSet;
import cn.com.solbevel.util.fset.FSet;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

class TpaQueue extends PriorityWorkQueue {

    private final Map<FunMeta, Integer> order = new IdentityHashMap<>();

    TpaQueue(@NotNull FSet<FunMeta> initial) {
        super(initial);
        int index = 0;
        for (FunMeta fm : topoSort()) order.put(fm, index++);
    }

    @Override
    protected int compare(FunMeta left, FunMeta right) {
        int diff = super.compare(left, right);
        if (diff != 0) return diff;
        // Functions outside the sorted universe get index 0. Example: callee f2 at 0 and caller f1
        // at 1 make compare(f2, f1) return -1.
        int leftIndex = order.getOrDefault(left, 0);
        int rightIndex = order.getOrDefault(right, 0);
        return leftIndex - rightIndex;
    }

    /**
     * Topologically sort the graph by callers; if f1 calls f2 then f2 appears before f1 in the
     * resulting list.
     */
    @NotNull
    private LinkedList<FunMeta> topoSort() {
        LinkedList<FunMeta> result = new LinkedList<>();
        Set<FunMeta> visited = new IdentityHashSet<>();

        // Sorted by unique name so that the resulting order is deterministic.
        List<FunMeta> funcs = new ArrayList<>(universe);
        funcs.sort(this::uniqueNameCompare);

        for (FunMeta fm : funcs)
            topoVisit(fm, visited, result);

        return result;
    }

    private void topoVisit(FunMeta fm, Set<FunMeta> visited, LinkedList<FunMeta> order) {
        // Callers outside the universe are skipped, and the visited set stops recursion on cycles.
        if (!universe.contains(fm)) return;
        if (!visited.add(fm)) return;

        List<FunMeta> callers = new ArrayList<>(fm.getCallers());
        callers.sort(this::uniqueNameCompare);

        for (FunMeta caller : callers)
            topoVisit(caller, visited, order);

        // A function is prepended only after all its callers, so it ends up ahead of them.
        order.addFirst(fm);
    }
}
