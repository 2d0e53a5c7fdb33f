/*
 * Finds the strongly connected components of a basic block graph with Tarjan's algorithm. A
 * recursive depth-first search gives each block a visit number in dfn and, in low, the smallest
 * visit number it can reach. Blocks stay on the stack until the root of their component, where dfn
 * equals low, pops them. The maps, stack and counter live in the instance and are never reset, so
 * a second tarjan() call finds every block already visited and returns an empty map.
 */
package cn.com.solbevel.scan.analyzer.preproc;

import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 利用tarjan算法求解circle
 */
public class SCCByTarjan {
    private BasicBlockGraph basicBlockGraph;
    /**
     * 栈
     */
    private Deque<BasicBlock> stack;
    /**
     * dfs序
     */
    private Map<BasicBlock, Integer> dfn;
    /**
     * 能够到达的最小dfs序
     * lowlink为树上搜索到的最小的节点（dfs标号或 disc朝着树根方向找到的第一个节点的标号，记作 u）， 条件是u与当前搜索节点之间存在着回边
     */
    private Map<BasicBlock, Integer> low;
    /**
     * 记录dfs次序
     */
    private int time;

    public SCCByTarjan(BasicBlockGraph basicBlockGraph) {
        this.basicBlockGraph = basicBlockGraph;
        this.stack = new LinkedList<>();
        // A capacity of size*4/3 lets the maps hold every block under the default 0.75 load factor
        // without rehashing.
        this.dfn = new HashMap<>(basicBlockGraph.size()*4/3);
        this.low = new HashMap<>(basicBlockGraph.size()*4/3);
    }

    /**
     * 基于tarjan算法，得到每个点的所属circle的circle节点集合
     * @return
     * key: 属于SCCs的BasicBlock
     * value: 当前BasicBlock所属的SCC集合
     */
    public Map<BasicBlock, List<BasicBlock>> tarjan() {
        Map<BasicBlock, List<BasicBlock>> sccs = new HashMap<>(basicBlockGraph.size()*4/3);
        for (BasicBlock basicBlock : basicBlockGraph) {
            // Starts a new search from each block that no earlier search reached, so unreachable
            // parts of the graph are covered too.
            if (dfn.get(basicBlock) == null) {
                tarjan(basicBlock, sccs);
            }
        }
        return sccs;
    }

    public void tarjan(BasicBlock current, Map<BasicBlock, List<BasicBlock>> sccs) {
        stack.push(current);
        // The counter starts at 0, so the first block visited gets number 1.
        dfn.put(current, ++time);
        low.put(current, time);
        // 向其相邻节点进行遍历
        for (BasicBlock child : current.getSuccs()) {
            if (dfn.get(child) == null) {
                tarjan(child, sccs);
                low.put(current, Math.min(low.get(current), low.get(child)));
            } else if (stack.contains(child)) {
                // 如果v还在栈中，那么点u和点v之间形成回边，那么点u和点v属于一个环中
                low.put(current, Math.min(low.get(current), dfn.get(child)));
            }
        }

        // Equal numbers mean no block below current reaches a block visited before it, so current
        // is the root of a component.
        if (dfn.get(current).equals(low.get(current))) {
            // 以current为起始的栈节点，都属于circle
            List<BasicBlock> basicBlocks = new ArrayList<>();
            BasicBlock stackBasicBlock = null;
            do {
                // push adds at the head, so pollFirst pops the most recently pushed block; the
                // loop stops after popping current.
                stackBasicBlock = stack.pollFirst();
                if (stackBasicBlock == null) {
                    break;
                }
                basicBlocks.add(stackBasicBlock);
            } while (stackBasicBlock != current);

            // Single-block components are dropped, including a block whose only cycle is an edge
            // to itself. Each member of a larger component maps to the same shared list.
            if (basicBlocks.size() > 1) {
                for (BasicBlock basicBlock : basicBlocks) {
                    sccs.put(basicBlock, basicBlocks);
                }
            }
        }
    }
}
