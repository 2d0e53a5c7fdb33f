/*
 * Finds dominance frontiers in three passes: an iterative depth-first search gives each reachable
 * node a postorder number, a fixed-point loop finds immediate dominators over those numbers, and
 * each join node's predecessors walk up the dominator tree to fill the frontier sets. A node's
 * dominators always have higher numbers than it, and the virtual root has the highest, which the
 * intersect walk relies on. Only static methods exist.
 */
package cn.com.solbevel.scan.util.graph;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Dominators found iteratively over reverse postorder (Cooper, Harvey and Kennedy), and the
 * dominance frontiers derived from them.
 */
public final class DominanceIterative {

    private DominanceIterative() {
    }

    /**
     * Gives the dominance frontier of every node reachable from the entries along succGraph.
     * predGraph must hold the same edges reversed. Several entries hang below one virtual root,
     * so a node dominated by none of them alone has the root as its immediate dominator.
     * Unreachable nodes are not in the map.
     */
    public static <N> Map<N, Set<N>> calcFrontiers(Graph<N> succGraph, Graph<N> predGraph, Iterator<N> entries) {
        // Postorder numbers; the virtual root takes the number after the last node.
        Map<N, Integer> number = succGraph.createMap();
        List<N> post = new ArrayList<N>();
        List<N> entryList = new ArrayList<N>();
        Deque<N> nodeStack = new ArrayDeque<N>();
        Deque<Iterator<N>> succStack = new ArrayDeque<Iterator<N>>();
        // Every entry goes into entryList, even one already reached from an earlier entry, because
        // each needs the root as a predecessor; only unvisited entries start a new search.
        while (entries.hasNext()) {
            N entry = entries.next();
            entryList.add(entry);
            if (number.containsKey(entry)) {
                continue;
            }
            // -1 marks a node that is visited but not finished; containsKey then stops revisits
            // and cycles.
            number.put(entry, -1);
            nodeStack.push(entry);
            succStack.push(succGraph.getOutgoing(entry).iterator());
            while (!nodeStack.isEmpty()) {
                // Explicit stacks stand in for recursion so deep graphs cannot overflow the call
                // stack; nodeStack and succStack always move together.
                Iterator<N> succs = succStack.peek();
                if (succs.hasNext()) {
                    N succ = succs.next();
                    if (!number.containsKey(succ)) {
                        number.put(succ, -1);
                        nodeStack.push(succ);
                        succStack.push(succGraph.getOutgoing(succ).iterator());
                    }
                } else {
                    succStack.pop();
                    // A node is numbered only after all its successors are done. From entry A with
                    // edges A→B and B→C this gives C=0, B=1, A=2, and the root becomes 3.
                    number.put(nodeStack.peek(), post.size());
                    post.add(nodeStack.pop());
                }
            }
        }

        int root = post.size();
        List<List<Integer>> preds = new ArrayList<List<Integer>>(root);
        for (N node : post) {
            List<Integer> nodePreds = new ArrayList<Integer>();
            // Predecessors that were never reached have no number and are skipped; duplicates are
            // kept once.
            for (N pred : predGraph.getOutgoing(node)) {
                Integer predNumber = number.get(pred);
                if (predNumber != null && !nodePreds.contains(predNumber)) {
                    nodePreds.add(predNumber);
                }
            }
            preds.add(nodePreds);
        }
        // Making the root a predecessor of every entry ties all entries under one start.
        for (N entry : entryList) {
            List<Integer> entryPreds = preds.get(number.get(entry));
            if (!entryPreds.contains(root)) {
                entryPreds.add(root);
            }
        }

        // -1 means no dominator known yet; the root dominating itself is where every intersect
        // walk ends.
        int[] idom = new int[root + 1];
        Arrays.fill(idom, -1);
        idom[root] = root;
        boolean changed = true;
        while (changed) {
            changed = false;
            // Going from high numbers down is reverse postorder, so most predecessors are settled
            // before the node and the loop ends in few passes.
            for (int b = root - 1; b >= 0; b--) {
                int newIdom = -1;
                for (int p : preds.get(b)) {
                    // Predecessors without a dominator yet are ignored for this pass; each reached
                    // node has at least one settled predecessor, its search parent or the root.
                    if (idom[p] == -1) {
                        continue;
                    }
                    newIdom = newIdom == -1 ? p : intersect(idom, p, newIdom);
                }
                if (idom[b] != newIdom) {
                    idom[b] = newIdom;
                    changed = true;
                }
            }
        }

        Map<N, Set<N>> frontiers = succGraph.createMap();
        // Every reached node gets a set, empty if it lies in no frontier.
        for (N node : post) {
            frontiers.put(node, new LinkedHashSet<N>());
        }
        for (int b = 0; b < root; b++) {
            // Only a join with two or more predecessors can be in a frontier. In the diamond A→B,
            // A→C, B→D, C→D, node D has idom A, so the walks from B and from C stop at A after
            // adding D to the frontiers of B and of C.
            if (preds.get(b).size() < 2) {
                continue;
            }
            for (int p : preds.get(b)) {
                for (int runner = p; runner != idom[b]; runner = idom[runner]) {
                    frontiers.get(post.get(runner)).add(post.get(b));
                }
            }
        }
        return frontiers;
    }

    /** The nearest common dominator of two nodes, walking up by postorder number. */
    private static int intersect(int[] idom, int a, int b) {
        while (a != b) {
            while (a < b) {
                a = idom[a];
            }
            while (b < a) {
                b = idom[b];
            }
        }
        return a;
    }
}
