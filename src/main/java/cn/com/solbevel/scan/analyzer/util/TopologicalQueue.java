/*
 * Worklist of basic blocks that hands out the queued block with the lowest number in a
 * reverse-postorder numbering of the CFG from its root. The numbering is computed once in the
 * constructor by a depth-first walk, and the priority queue uses this object as its comparator.
 * The enqueued set makes add() skip a block that is already waiting until remove() hands it out
 * again.
 */
package cn.com.solbevel.scan.analyzer.util;

import cn.com.solbevel.scan.analyzer.preproc.BasicBlock;
import cn.com.solbevel.scan.analyzer.preproc.BasicBlockGraph;
import cn.com.solbevel.scan.util.collections.IdentityHashSet;
import cn.com.solbevel.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class TopologicalQueue implements Comparator<BasicBlock>{

  private final Map<BasicBlock, Integer> topologicalOrder;  //属性名为topologicalOrder（拓扑排序）的map
  private final Queue<BasicBlock> worklist;  //属性名为worklist（工作清单）的队列
  private final Set<BasicBlock> enqueued;  //放入队列的集合

  public TopologicalQueue(@NotNull BasicBlockGraph cfg) {
    this(cfg, false);
  }

  /**
   * When inverted is set, plain postorder is kept, so successors come before predecessors.
   * Example: root A to B to C gives A=0, B=1, C=2, or C=0, B=1, A=2 when inverted.
   */
  protected TopologicalQueue(@NotNull BasicBlockGraph cfg, boolean inverted) {
    this.topologicalOrder = topoSort(cfg, inverted);  //得到拓扑排序map
    this.worklist = new PriorityQueue<BasicBlock>(topologicalOrder.size(), this);  //设置工作清单为按照拓扑序的队列
    this.enqueued = new IdentityHashSet<BasicBlock>();
  }

  @Override
  public int compare(BasicBlock x, BasicBlock y) {
    Integer xid = topologicalOrder.get(x);
    Integer yid = topologicalOrder.get(y);
    // Blocks not reachable from the root have no number and sort after all numbered ones; the
    // order among them is unspecified.
    if (Util.eq(xid, yid)) {// Same block, or both unidentified.
      return 0;
    }
    else if (xid == null) {  //没有拓扑序号，应该是最后的
      return +1;  // We don't know order, put x last.
    }
    else if (yid == null) {  //没有拓扑序号，应该是最后的
      return -1;  // We don't know order, put y last.
    }
    else {  //x-y 得到负数说明x在前，y在后
      return xid - yid;
    }
  }

  public boolean isEmpty() {
    return worklist.isEmpty();
  }

  public void add(BasicBlock block) {
    if (enqueued.add(block)) {  //如果可以放入队列集合
      worklist.add(block);  //根据优先级加入工作清单
    }
  }

  /**
   * Throws NoSuchElementException on an empty queue. Dropping the block from enqueued lets it be
   * added again later.
   */
  public BasicBlock remove() throws NoSuchElementException {
    BasicBlock block = worklist.remove();
    enqueued.remove(block);
    return block;
  }

  //计算拓扑序号的方法，返回一个将每个块映射为拓扑序号的map
  private static Map<BasicBlock, Integer> topoSort(BasicBlockGraph bbg, boolean inverted) {
    Set<BasicBlock> visited = new IdentityHashSet<BasicBlock>();  //已经访问到的基本块的集合
    List<BasicBlock> order = new ArrayList<BasicBlock>();  //后序遍历的结果，非反向时要翻转
    topoSortVisit(bbg.getRootBlock(), visited, order);  //从开始基本块遍历所有基本块
    if (!inverted) {
      Collections.reverse(order);  //翻转得到最终的拓扑序
    }
    int index = 0;  //初始序号为0
    Map<BasicBlock, Integer> result = new IdentityHashMap<BasicBlock, Integer>();  //一个block对应一个index的排序结果map
    for (BasicBlock block : order) {  //遍历拓扑的排序结果
      result.put(block, index++);  //放入block和对应的index，并使下一个自增
    }

    return result;  //将计算结果返回
  }

  //dfs遍历管理方法
  private static void topoSortVisit(BasicBlock block, Set<BasicBlock> visited,
      List<BasicBlock> revOrder) {

    // The visited check stops loops from recursing forever, so back edges are ignored and, within
    // a loop, the block entered first gets the lower number.
    if (!visited.add(block)) return;  //如果是已经访问过的就不再继续，否则将其加入已访问集合

    for (BasicBlock succ: block.getSuccs())  //遍历这个块的所有后续，dfs
      topoSortVisit(succ, visited, revOrder);

    revOrder.add(block);  //这里的"当前节点加入"是在遍历了当前所有子节点之后，所以后面翻转才能得到拓扑序
  }
}
