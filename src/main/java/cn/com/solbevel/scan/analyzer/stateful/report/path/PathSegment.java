package cn.com.solbevel.scan.analyzer.stateful.report.path;

import cn.com.solbevel.messaging.MessageManager;
import cn.com.solbevel.scan.analyzer.preproc.BasicBlock;
import cn.com.solbevel.scan.analyzer.preproc.BasicBlockGraph;
import cn.com.solbevel.scan.analyzer.preproc.BlockMap;
import cn.com.solbevel.scan.analyzer.preproc.BlockSet;
import cn.com.solbevel.scan.analyzer.preproc.EdgeSet;
import cn.com.solbevel.scan.analyzer.stateful.report.SecondaryLocation;
import cn.com.solbevel.scan.ir.nodes.IRBlock;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRGoto;
import cn.com.solbevel.scan.ir.nodes.IRIfThen;
import cn.com.solbevel.scan.ir.nodes.IRReturnStmt;
import cn.com.solbevel.scan.ir.nodes.IRStatement;
import cn.com.solbevel.scan.ir.nodes.IRThrowStmt;
import cn.com.solbevel.scan.ir.util.IRUtil;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.util.collections.IdentityHashSet;
import cn.com.solbevel.util.Util;
import cn.com.solbevel.util.fset.FList;
import cn.com.solbevel.util.fset.FTreeList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Immutable data structure representing the edges taken on a path from
 * one block to another.
 */
public class PathSegment {
  private final BasicBlock startBlock;
  private final BasicBlock endBlock;
  private final EdgeSet edges;

  // built lazily; null until first requested
  private FList<SecondaryLocation> secondaryLocations;

  /**
   * public constructor for starting path segments.
   */
  public PathSegment(@NotNull BasicBlock startBlock) {
    this(startBlock, startBlock, new EdgeSet(startBlock.getBasicBlockGraph()));
  }

  /**
   * private constructor for helper methods.  Does not copy `edges`.
   */
  private PathSegment(@NotNull BasicBlock startBlock, @NotNull BasicBlock endBlock, @NotNull EdgeSet edges) {
    this.startBlock = startBlock;
    this.endBlock = endBlock;
    this.edges = edges;
  }

  /**
   * gets the start block for this path segment, for locating the segment from the root.
   */
  @NotNull
  public BasicBlock getStartBlock() { return startBlock; }

  /**
   * gets the end block for this path segment; this path segment represents the paths that
   * have entered the block.
   */
  @NotNull
  public BasicBlock getEndBlock() { return this.endBlock; }

  /**
   * gets the EdgeSet summarizing taken edges for this path segment.
   */
  @NotNull
  public EdgeSet getEdges() { return this.edges; }

  /**
   * gets the BasicBlockGraph from the start block, for performing traversals of the entire graph.
   */
  @NotNull
  public BasicBlockGraph getGraph() { return this.startBlock.getBasicBlockGraph(); }

  /**
   * returns a new path segment ending in the specified block with the specified edge added.
   * Returns the same node if no edge is added.
   *
   * @return see main summary
   */
  @NotNull
  public PathSegment withEdge(BasicBlock from, int childIndex) {
    return advance(from.getSuccs().get(childIndex), this.edges.withEdge(from, childIndex));
  }

  /**
   * returns a new path segment ending in the specified block with the specified edge added.
   * Returns the same node if no edge is added.
   *
   * @return see main summary
   */
  @NotNull
  public PathSegment withEdge(BasicBlock from, BasicBlock to) {
    return advance(to, this.edges.withEdge(from, to));
  }

  @NotNull
  private PathSegment advance(@NotNull BasicBlock curr, @NotNull EdgeSet updated) {
    // Identity of the result tells callers whether anything changed; the edge set and the end
    // block must both be unchanged to get this back.
    return (updated == this.edges && curr == this.endBlock) ? this : new PathSegment(startBlock, curr, updated);
  }

  @NotNull
  public PathSegment union(@Nullable PathSegment other) {
    if( other == null ) return this;
    if( other == this ) return this;
    EdgeSet merged = this.edges.union(other.edges);
    // The other segment's end block is discarded; the merged segment keeps this start and end.
    return merged == this.edges ? this : new PathSegment(startBlock, endBlock, merged);
  }

  @Override
  @NotNull
  public String toString() {
    return this.edges.toString();
  }

  @NotNull
  public synchronized FList<SecondaryLocation> getSecondaryLocations() {
    // Synchronized so the list is built once and then shared from the cache.
    return this.secondaryLocations == null ? this.secondaryLocations = buildSecondaryLocations() : this.secondaryLocations;
  }

  /**
   * constructs the secondary location list.
   */
  @NotNull
  private FList<SecondaryLocation> buildSecondaryLocations() {
    FList<PathNode> path = getSimplestPath();
    // Empty when no edges were taken or the end block could not be traced back to the start.
    if( path.isEmpty() ) return FTreeList.emptyList();

    assert path.get(0).getSrcBlock() == this.startBlock;
    assert path.get(path.size()-1).getDestBlock() == this.endBlock;

    /*
     * First, iterate over the entire path from end to start, finding
     * branches that need to be kept.
     * That is, find all branches where knowing which path has been taken
     * requires additional information to distinguish along with the target
     * block:
     */
    BlockSet keep = getOneEdgeBranches(path);

    // then, iterate over the path and create branch locations.
    FList<SecondaryLocation> sls = FTreeList.emptyList();

    for( PathNode node:path ) {
      BasicBlock from = node.getSrcBlock();

      if( isThrowIf(from.getEndStmt()) ) {
        // A throw-if reports only its true branch; its false branch adds nothing.
        if( !node.isTrueBranch() ) continue;

        Type extype = null;
        // find the exception type for this if statement.
        // get the throw statement or goto, and take the catch type
        BasicBlock destBlock = node.getDestBlock();
        IRBlock nstBlock = destBlock.getNSTBlock();
        // The last statement of the destination decides the type: a throw gives the thrown type, a
        // goto to a block gives the catch type, and anything else leaves UNKNOWN.
        IRStatement lastStmt = nstBlock.getStatement(nstBlock.getNumStatements() - 1);
        if( lastStmt instanceof IRThrowStmt ) {
          IRThrowStmt ret = (IRThrowStmt)lastStmt;
          extype = ret.getTypeOfThrow();
        } else if( lastStmt instanceof IRGoto ) {
          IRStatement target = ((IRGoto)lastStmt).getTarget();
          if( target instanceof IRBlock ) {
            extype = getCatchTypeForTarget((IRBlock)target);
          }
        } else if( lastStmt instanceof IRReturnStmt ) {
          Util.assertBadType(lastStmt);
        }

        if( extype == null ) {
          extype = Type.UNKNOWN;
        }
        String typeString = getExceptionTypeString(extype, from.getEndStmt());
        sls = sls.withLast(new SecondaryLocation(from.getEndStmt().getSourceInfo(),
            SecondaryLocation.Type.EXCEPTION, typeString));
      } else {
        SecondaryLocation.Type type;
        // Explicit gotos and switch defaults are recorded whether or not the branch is in the keep
        // set.
        if( (type=getGotoType(from.getEndStmt())) != null ) {
          // record switch defaults and explicit gotos
          sls = sls.withLast(new SecondaryLocation(from.getEndStmt().getSourceInfo(), type));
        } else {
          if( !keep.contains(from) ) continue;

          if( from.getNSTBlock().isJumpTable() && !node.isTrueBranch() ) continue;
          type = node.isTrueBranch() ? SecondaryLocation.Type.BRANCH_TRUE : SecondaryLocation.Type.BRANCH_FALSE;

          IRExpression predicate = node.getPredicate();
          // negate the predicate for the false branch
          predicate = IRUtil.simplifyExpression(predicate, !node.isTrueBranch());
          sls = sls.withLast(new SecondaryLocation(predicate.getSourceInfo(), type, predicate));
        }
      }
    }
    return sls;
  }

  /**
   * uses the dominator tree and paths to decide which branches need to be kept
   * to disambiguate execution paths.
   *
   * @pre path.get(0).getSrcBlock() == this.startBlock;
   * @pre path.get(path.size()-1).getDestBlock() == this.endBlock;
   */
  @NotNull
  private BlockSet getOneEdgeBranches(List<PathNode> path) {
    // First, build the dominator tree:
    Map<BasicBlock, DomState> domState = new BlockMap<>(startBlock.getBasicBlockGraph());
    Map<BasicBlock, BasicBlock> dominators = getDominators(domState);

    // Now, iterate over the path and add all one-edge branches
    // if the path segment to end diverges from some other path segment
    // that goes to end.  Use paths in the dominator tree to determine divergences.
    BlockSet keep = new BlockSet(startBlock);
    // Walk from the end back to the start.
    ListIterator<PathNode> li = path.listIterator(path.size());
    l1:
    while( li.hasPrevious() ) {
      BasicBlock current = li.previous().getDestBlock();
      BasicBlock dominator = dominators.get(current);

      // A divergence keeps the dominator's branch; otherwise branches between the dominator and
      // current are not examined.
      if( pathsDiverge(dominator, current, domState) ) {
        keep.add(dominator);
      } else {
        // skip back to the dominator.
        do {
          // If the dominator is not on the rest of the path, the outer loop resumes and ends,
          // because nothing precedes.
          if( !li.hasPrevious() ) continue l1;
        } while( !li.previous().getDestBlock().equals(dominator) );
        // Step forward so the next previous() returns the node entering the dominator, making the
        // dominator the next current block.
        li.next(); // Go to one after dominator; previous 'previous()' call will return dominator
      }
    }
    assert li.previousIndex() == -1;
    return keep;
  }

  /**
   * Searches backward from `to` over taken edges, skipping back edges and stopping at `from`.
   * Reaching a block that took only one of its branches means the path depends on that choice. A
   * throw-if whose false edge was taken does not count.
   */
  private boolean pathsDiverge(BasicBlock from, BasicBlock to, Map<BasicBlock, DomState> stateMap) {
    assert from != to;
    BlockSet visited = new BlockSet(from);
    LinkedList<BasicBlock> queue = new LinkedList<>();
    addConnectedPreds(to, queue, stateMap);

    while( !queue.isEmpty() ) {
      BasicBlock block = queue.removeFirst();
      if( !visited.add(block) ) continue;

      if( edges.isOneEdgeBranch(block) ) {
        boolean fromUnthrownException = false;
        if( block.getEndStmt() instanceof IRIfThen && ((IRIfThen)block.getEndStmt()).isThrowIf() ) {
          IRIfThen ie = (IRIfThen)block.getEndStmt();
          if( ie.isThrowIf() && edges.containsEdge(block, ie.getFalseBlock()) ) {
            fromUnthrownException = true;
          }
        }

        if( !fromUnthrownException ) {
          return true;
        }
      } else if( block != from ) {
        // The search never expands past `from`.
        addConnectedPreds(block, queue, stateMap);
      }
    }
    return false;
  }

  private void addConnectedPreds(BasicBlock block, LinkedList<BasicBlock> queue,
      Map<BasicBlock, DomState> stateMap) {
    DomState blockState = stateMap.get(block);
    assert blockState != null: "No state for "+block;
    List<BasicBlock> preds = edges.getConnectedPreds(block);
    for( BasicBlock pred:preds ) {
      DomState predState = stateMap.get(pred);
      // Predecessors with no state were not reached by the DFS from the start block and are
      // ignored.
      if( predState != null && !isBackEdge(predState, blockState) ) {
        queue.add(pred);
      }
    }
  }

  /**
   * u -> v is a back edge when v is a DFS ancestor of u: v is entered earlier and finished later.
   */
  private static boolean isBackEdge(DomState u, DomState v) {
    return v.getDfsPreNum() < u.getDfsPreNum() &&
        u.getDfsPostNum() < v.getDfsPostNum();
  }

  private Map<BasicBlock, BasicBlock> getDominators(Map<BasicBlock, DomState> statemap) {
    // No edges means no dominators. getSimplestPath also returns an empty path in this case, so
    // the empty map is never queried.
    if( this.edges.isEmpty() ) return Collections.emptyMap();

    // construct dominator tree using the Lengauer-Tarjan algorithm
    // taken from "A Fast Algorithm for Finding Dominators in a Flowgraph"
    DomState[] visitOrder = runDFS(statemap);

    // Reverse preorder, leaving out the root at index 0.
    for( int i = visitOrder.length-1; i > 0; i-- ) {
      DomState node = visitOrder[i];
      DomState parent = node.getDfsParent(), semidom = parent;
      for( DomState pred:node.getPreds() ) {
        final DomState newSemidom;
        // A predecessor entered no later than the node is a semidominator candidate itself.
        // Otherwise the candidate is the semidominator of its awls() result.
        if( pred.getDfsPreNum() <= node.getDfsPreNum() ) {
          newSemidom = pred;
        } else {
          newSemidom = pred.awls().getSemidom();
        }
        if( newSemidom.getDfsPreNum() < semidom.getDfsPreNum() ) {
          semidom = newSemidom;
        }
      }
      node.setSemidom(semidom);
      semidom.getBucket().add(node);

      link(parent, node);

      // The parent's bucket holds nodes whose semidominator is the parent. Their idom is either
      // fixed now or deferred through samedom.
      for( DomState v:parent.getBucket() ) {
        DomState y = v.awls();
        if( y.getSemidom() == v.getSemidom() ) {
          v.setIdom(parent);
        } else {
          v.setSamedom(y);
        }
      }
      parent.getBucket().clear();
    }
    // index 0 is the root, which has no immediate dominator.
    Map<BasicBlock, BasicBlock> domMap = new BlockMap<>(startBlock.getBasicBlockGraph());
    // Preorder order means a samedom's idom is already final when it is copied.
    for( int i = 1; i < visitOrder.length; i++ ) {
      DomState n = visitOrder[i];
      if( n.getSamedom() != null ) {
        n.setIdom(n.getSamedom().getIdom());
      }
      assert n.getIdom() != null: "No idom for "+n.getBlock();

      domMap.put(n.getBlock(), n.getIdom().getBlock());
    }
    return domMap;
  }

  /**
   * Plain linking without balancing; awls() compresses paths on the way.
   */
  private static void link(DomState parent, DomState child) {
    child.setAncestor(parent);
    child.setBest(child);
  }

  /**
   * performs a DFS and assigns the pre and post orders. Also returns the DomStates
   * in preorder.
   */
  private DomState[] runDFS(Map<BasicBlock, DomState> statemap) {
    DomState rootstate = new DomState(startBlock);
    statemap.put(startBlock, rootstate);
    rootstate.setDfsPreNum(0);

    List<BasicBlock> stack = new ArrayList<>();
    List<DomState>   visitOrder = new ArrayList<>();
    stack.add(startBlock);
    visitOrder.add(rootstate);

    int counter=1;
    while( !stack.isEmpty() ) {
      // Iterative DFS: each pass descends into at most one new child. On return the children are
      // rescanned from the start, so preds may be added again; the HashSet absorbs the repeats.
      BasicBlock block = stack.get(stack.size()-1); // c.f. Iterators.last(Collection)
      DomState state = statemap.get(block);
      assert state != null: "No dom state for "+block;

      boolean descended = false;
      for( BasicBlock child:edges.getConnectedChildren(block) ) {
        DomState childState = statemap.get(child);
        // For an edge back to the start block, the map entry is replaced by a second state that
        // has a DFS parent. Later lookups of the start block then find that state, which gets a
        // dominator, while the root stays at index 0.
        if( childState == null || childState == rootstate ) {
          // as an edge case, treat edges to the root node as unvisited.
          childState = new DomState(child);
          childState.setDfsParent(state);

          statemap.put(child, childState);
          stack.add(child);

          childState.setDfsPreNum(counter++);
          visitOrder.add(childState);
          descended = true;
          break;
        } else {
          // We've seen this node.  Update the predecessor entry and move to the next child.
          childState.getPreds().add(state);
        }
      }

      // No unvisited children remain: set postorder and remove the node from the stack.
      if( !descended ) {
        // Pre and post numbers share one counter. Both only grow, so the comparisons in isBackEdge
        // stay valid.
        state.setDfsPostNum(counter++);
        stack.remove(stack.size()-1);
      }
    }
    return visitOrder.toArray(new DomState[visitOrder.size()]);
  }

  @Nullable
  private static SecondaryLocation.Type getGotoType(IRStatement stmt) {
    if( !(stmt instanceof IRGoto) ) return null;

    IRGoto go2 = ((IRGoto)stmt);
    // Switch defaults are checked first and are reported even if tool generated.
    if( go2.isSwitchDefault() ) {
      return SecondaryLocation.Type.SWITCH_DEFAULT;
    } else if( go2.isToolGenerated() ) {
      return null;
    } else if( go2.getTarget() instanceof IRBlock ) {
      IRBlock block = (IRBlock)go2.getTarget();
      // Gotos into jump tables, catch blocks or finally blocks are not reported.
      if( block.isJumpTable() || block.isCatchBlock() || block.isFinallyBlock() ) {
        return null;
      }
    }
    return SecondaryLocation.Type.GOTO;
  }

  private static String getExceptionTypeString(Type extype, IRStatement stmt) {
    // For C a missing type prints as "..."; other languages require a type.
    if( stmt.getLanguage().isC() ) return extype!=null?extype.toString():"...";
    assert extype != null: "Null exception type at "+stmt.getSourceInfo();
    return extype.toStringBase();
  }

  private static boolean isThrowIf(IRStatement stmt) {
    return stmt instanceof IRIfThen && ((IRIfThen)stmt).isThrowIf();
  }

  private static Type getCatchTypeForTarget(IRBlock target) {
    return getCatchTypeForTarget(target, new IdentityHashSet<IRBlock>());
  }

  @Nullable
  private static Type getCatchTypeForTarget(IRBlock target, Set<IRBlock> visited) {
    // Visiting a block twice yields null, which ends cycles of gotos between finally blocks.
    if( !visited.add(target) ) return null;
    if( target.isCatchBlock() ) {
      return target.getCatchType();
    } else {
      assert target.isInlineFinallyBlock();
      IRBlock enclosing = target.getEnclosingBlock();
      IRStatement next = enclosing.getStatement(enclosing.getNumStatements()-1);
      if( next instanceof IRGoto ) {
        IRStatement nextTarget = ((IRGoto)next).getTarget();
        return getCatchTypeForTarget((IRBlock)nextTarget, visited);
      } else {
        return null;
      }
    }
  }

  private FList<PathNode> getSimplestPath() {
    if( this.edges.isEmpty() ) return FTreeList.emptyList();

    BasicBlockGraph cfg = startBlock.getBasicBlockGraph();
    // store data for dijkstra's algorithm
    Map<BasicBlock, DepthData> depthMap = new BlockMap<>(cfg);

    // The tie break on block order makes the chosen path deterministic among equal depths.
    Queue<DepthData> queue = new PriorityQueue<>((first, second) -> {
      if( first.depth != second.depth ) return first.depth-second.depth;
      return first.block.compareTo(second.block);
    });
    BlockSet finished = new BlockSet(cfg);
    DepthData rootData = new DepthData(startBlock);
    rootData.depth = 0;
    depthMap.put(startBlock, rootData);
    queue.add(rootData);

    while( !queue.isEmpty() ) {
      DepthData currentData = queue.remove();
      if( !finished.add(currentData.block) ) {
        continue;
      }

      // branches cost 1, other edges cost nothing
      final int cost = currentData.block.getSuccs().size()>1? 1 : 0;

      // potentially add or update costs for children in the graph.
      for( BasicBlock succ:this.edges.getConnectedChildren(currentData.block) ) {
        DepthData succData = depthMap.get(succ);

        if( succData != null ) {
          // drop any queued entry; it is re-added below with its updated depth.
          queue.remove(succData);
        }

        if( succData == null || succData == rootData ) {
          // a new block, or an edge back to the root: create a fresh entry.
          // the root gets its own entry so that its zero depth is not altered.
          finished.remove(succ);
          depthMap.put(succ, succData=new DepthData(succ));
        }

        if( succData.depth == -1 || currentData.depth + cost < succData.depth ) {
          succData.depth = currentData.depth + cost;
          succData.parent = currentData;
        }
        queue.add(succData);
      }
    }

    FList<PathNode> result = FTreeList.emptyList();
    BasicBlock to = this.endBlock;
    for( ;; ) {
      DepthData data = depthMap.get(to);
      // The walk stops at a block that was never reached, or at the root entry, which has no
      // parent.
      if( data == null || data.parent == null ) break;
      final BasicBlock from = data.parent.block;
      assert from != to;
      result = result.withFirst(new PathNode(from, to));
      // Returns on the first arrival at the start. When the end is the start itself, the loop back
      // is traced once through the fresh entry.
      if( ( to = from) == startBlock ) return result;
    }
    // Reached only when the end block cannot be traced back to the start.
    MessageManager.log("Bad depth map; no entry for "+to);
    return FTreeList.emptyList();
  }

  /**
   * auxiliary class used to implement Dijkstra's algorithm in {@link PathSegment#getSimplestPath()}
   */
  private static class DepthData {
    private final BasicBlock block;
    private DepthData parent;
    /**
     * -1 marks a depth not yet assigned.
     */
    private int depth = -1;

    private DepthData(BasicBlock block) { this.block = block; }

    @Override
    public String toString() {
      return block.id()+"."+ depth +" from "+(this.parent != null ? this.parent.block.id() : "null");
    }
  }

  private static class DomState {
    private final BasicBlock block;
    private int dfsPreNum;
    private int dfsPostNum;

    private DomState dfsParent;

    private DomState ancestor, best;

    private DomState semidom, idom, samedom;

    private Collection<DomState> bucket = new ArrayList<>();
    private Collection<DomState> preds = new HashSet<>();

    private DomState(BasicBlock block) { this.block = block; }

    // ancestor with the lowest semidominator, compressing the ancestor path on the way
    public DomState awls() {
      if (ancestor.ancestor != null) {
        DomState b = ancestor.awls();
        ancestor = ancestor.ancestor;
        if (b.semidom.dfsPreNum < best.semidom.dfsPreNum) best = b;
      }
      return best;
    }

    public BasicBlock getBlock() {
      return block;
    }

    public int getDfsPreNum() {
      return dfsPreNum;
    }

    public void setDfsPreNum(int dfsPreNum) {
      this.dfsPreNum = dfsPreNum;
    }

    public int getDfsPostNum() {
      return dfsPostNum;
    }

    public void setDfsPostNum(int dfsPostNum) {
      this.dfsPostNum = dfsPostNum;
    }

    public DomState getDfsParent() {
      return dfsParent;
    }

    public void setDfsParent(DomState dfsParent) {
      this.dfsParent = dfsParent;
    }

    public DomState getAncestor() {
      return ancestor;
    }

    public void setAncestor(DomState ancestor) {
      this.ancestor = ancestor;
    }

    public DomState getBest() {
      return best;
    }

    public void setBest(DomState best) {
      this.best = best;
    }

    public DomState getSemidom() {
      return semidom;
    }

    public void setSemidom(DomState semidom) {
      this.semidom = semidom;
    }

    public DomState getIdom() {
      return idom;
    }

    public void setIdom(DomState idom) {
      this.idom = idom;
    }

    public DomState getSamedom() {
      return samedom;
    }

    public void setSamedom(DomState samedom) {
      this.samedom = samedom;
    }

    public Collection<DomState> getBucket() {
      return bucket;
    }

    public void setBucket(Collection<DomState> bucket) {
      this.bucket = bucket;
    }

    public Collection<DomState> getPreds() {
      return preds;
    }

    public void setPreds(Collection<DomState> preds) {
      this.preds = preds;
    }
  }
}
