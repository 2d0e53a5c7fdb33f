/*
 * Builds a fixed, comparable record of the steps that led to a machine state. The constructor
 * walks a ComputationHistory chain backwards from its last step and keeps only the interesting
 * steps. When path tracking is on for the enclosing function, it also attaches each path segment's
 * secondary locations to the node that segment enters. It then drops middle nodes that carry
 * neither transition text nor a subtrace, moving their secondary locations onto the next kept
 * node, and caches a hash. Equality and hashing look only at state-change nodes plus the
 * function's location. Subtraces nest histories inside nodes, and cost, location collection and
 * cycle detection all recurse through them.
 */
package cn.com.solbevel.scan.analyzer.stateful.report;

import cn.com.solbevel.java.rules.Rules;
import cn.com.solbevel.java.rules.SKYRule;
import cn.com.solbevel.parse.ir.SourceLocation;
import cn.com.solbevel.scan.analyzer.stateful.MachineState;
import cn.com.solbevel.scan.analyzer.stateful.StatefulAnalyzer;
import cn.com.solbevel.scan.analyzer.stateful.Transition;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleNodeType;
import cn.com.solbevel.scan.analyzer.stateful.metadata.GeneratedTransition;
import cn.com.solbevel.scan.analyzer.stateful.report.path.PathSegment;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.util.memory.IRRef;
import cn.com.solbevel.scan.meta.Symbol;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.util.Util;
import cn.com.solbevel.util.fset.FList;
import cn.com.solbevel.util.fset.FTreeList;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents the history that was followed to reach a particular machine instance.
 */
public class StorableHistory implements Comparable<StorableHistory> {
  private final FunMeta enclosingFunction;
  /**
   * Nodes in order from the first step to the last, after filtering.
   */
  private final FList<Node> nodes;
  private final boolean feasiblePath;
  /**
   * Computed once in the constructor from the same inputs that equals reads: the function location
   * and the transition nodes.
   */
  private final int hashCode;

  public StorableHistory(ComputationHistory lastNode) {
    enclosingFunction = lastNode.getEnclosingFunction();
    assert enclosingFunction != null;

    // Decides whether path segments are gathered and checked against the node count.
    final boolean trackPaths = StatefulAnalyzer.trackPaths(enclosingFunction);

    FList<Node> nodeList = FTreeList.emptyList();
    FList<PathSegment> segments = FTreeList.emptyList();
    // The chain is walked from newest to oldest, and withFirst prepends, so the result is in
    // order. For a chain A then B then C, the loop visits C, B, A and builds [A, B, C].
    for (ComputationHistory ch = lastNode; ch != null; ch = ch.prev()) {
      if (ch.isInterestingHistory()) {
        if (trackPaths) {
          if (ch.getPathSegment() != null) {
            segments = segments.withFirst(ch.getPathSegment());
          } else {
            // Only the oldest step of the chain may lack a segment, since it has no entry edge.
            assert ch.prev() == null;
          }
        }
        nodeList = nodeList.withFirst(ch.makeStorableNode());
      }
    }
    // Each segment links two neighbouring nodes, so there is one fewer segment than nodes.
    assert !trackPaths || segments.size() == (nodeList.size() - 1);

    // These indexes refer to the unfiltered list; removeUninterestingNodes reassigns them after
    // filtering.
    for (int i = 0; i < nodeList.size(); i++) {
      nodeList.get(i).setParentData(this, i);
    }

    if (trackPaths) {
      feasiblePath = true;
      for (int j = 1; j < nodeList.size(); j++) { // nodes.get(0) is the first node, which has no entry edge
        // Segment j-1 is the edge entering node j. With three nodes, segment 0 goes to node 1 and
        // segment 1 goes to node 2.
        PathSegment segment = segments.get(j-1);
        assert segment != null;
        nodeList.get(j).setSecondaryLocations(segment.getSecondaryLocations());
      }
    } else {
      feasiblePath = true;
    }

    nodes = removeUninterestingNodes(nodeList);

    // The function location is skipped for JSP, matching the same check in equals. Each transition
    // node is then folded in with multiplier 3. For example, a start value of 10 with node hashes
    // 4 and 7 gives 10*3+4=34, then 34*3+7=109.
    int hc = 0;
    if (!enclosingFunction.getSourceLanguage().isJsp()
        && enclosingFunction.getSourceLocation() != null) {
      hc = enclosingFunction.getSourceLocation().hashCode();
    }
    for (Node node : nodes) {
      if (node.isTransition()) hc = hc * 3 + node.hashCode();
    }
    hashCode = hc;
  }

  /**
   * The first and last nodes are always kept, and middle nodes only if isInterestingNode accepts
   * them. Secondary locations of dropped nodes are carried forward as orphans and put in front of
   * the next kept node's own locations, so none are lost. For [A, B, C, D] with B and C dropped, D
   * ends up with B's locations, then C's, then its own. Because the last node is always kept, no
   * orphans remain at the end.
   */
  private FList<Node> removeUninterestingNodes(@NotNull FList<Node> nodeList) {
    FList<Node> interesting = FTreeList.emptyList();
    FList<SecondaryLocation> orphans = FTreeList.emptyList();
    for (int i = 0; i < nodeList.size(); i++) {
      Node node = nodeList.get(i);

      // 最后一个节点位置返回node至污点路径UI
      if ((i == 0) || (i == (nodeList.size() - 1)) || isInterestingNode(node)) {
        interesting = interesting.withLast(node);

        // whatever orphans we have, we attach them to this interesting node
        node.prependSecondaryLocations(orphans);
        orphans = FTreeList.emptyList();
      } else {
        orphans = orphans.concat(node.getSecondaryLocations());
      }
    }
    nodeList = interesting;
    // Indexes must match the filtered list so that Node.getPrevious finds the right neighbour.
    for (int i = 0; i < nodeList.size(); i++) {
      nodeList.get(i).setParentData(this, i);
    }
    return nodeList;
  }

  /**
   * Should we include this node in the history?
   *
   * @param hist The node.
   * @return True if we wish to include it.
   */
  private static boolean isInterestingNode(Node hist) {
    String transitionString = hist.getTransitionString();
    if (transitionString.isEmpty() && hist.getSubtrace() == null) {
      return false;
    }
    return true;
  }

  public FunMeta getEnclosingFunction() {
    return enclosingFunction;
  }

  public List<Node> getNodeList() {
    return nodes;
  }

  public boolean hasFeasiblePath() {
    return feasiblePath;
  }

  /**
   * Sums node costs, and these recurse into subtraces.
   */
  public double getCost() {
    double cost = 0;
    for (Node node : nodes) {
      cost += node.getCost();
    }
    return cost;
  }

  /**
   * The index must be at least 1; the first node has no predecessor.
   */
  private Node getPreviousNode(int thisNodeIndex) {
    return nodes.get(thisNodeIndex - 1);
  }

  /**
   * Non-transition nodes are ignored on both sides, so histories that differ only in other node
   * kinds are equal. This matches hashCode, which folds in transition nodes only. The location
   * check is skipped when this history's function is JSP.
   */
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    StorableHistory that = (StorableHistory) o;

    if (!enclosingFunction.getSourceLanguage().isJsp()
        && !Util.eq(enclosingFunction.getSourceLocation(), that.enclosingFunction.getSourceLocation()))
      return false;

    Iterator<Node> thisIter = this.nodes.iterator();
    Iterator<Node> thatIter = that.nodes.iterator();
    for (;;) {
      Node thisNode = null;
      Node thatNode = null;
      // skip over non-transition nodes
      while (thisIter.hasNext() && !(thisNode = thisIter.next()).isTransition()) {
        thisNode = null;
      }
      while (thatIter.hasNext() && !(thatNode = thatIter.next()).isTransition()) {
        thatNode = null;
      }

      // they should be the same number of transition nodes
      if ((thisNode == null) != (thatNode == null)) return false;

      // handle end of iteration
      if (thisNode == null) {
        assert thatNode == null;
        assert !thisIter.hasNext();
        assert !thatIter.hasNext();
        return true;
      }

      // Node-specific equality
      if (!thisNode.equals(thatNode)) {
        return false;
      }
    }
  }

  public int hashCode() {
    return hashCode;
  }

  public void collectSourceLocations(Collection<SourceLocation> destination) {
    for (Node node : nodes) {
      node.collectSourceLocations(destination);
    }
  }

  @Override
  public int compareTo(@NotNull StorableHistory that) {
    return compareTo(this, that);
  }

  /**
   * Compares histories by comparing the nodes (transitions) of the histories.
   * Histories with different numbers of nodes are ordered by their size;
   * otherwise nodes are compared by comparing their source locations.
   *
   * @return <em>negative</em> iff current_less_than_that,
   * <em>zero</em> iff current_equals_that,
   * <em>positive</em> iff current_greater_than_that.
   */
  public static int compareTo(@NotNull StorableHistory current, @NotNull StorableHistory that) {
    List<Node> myNodes = current.getNodeList();
    List<Node> yourNodes = that.getNodeList();

    // Sizes are compared first. A history with 5 nodes against one with 3 returns 2.
    int sizDif = myNodes.size() - yourNodes.size();
    if (sizDif != 0) {
      return sizDif;
    }

    // Comparison starts from the last node and moves backwards. It stops at the first difference
    // or when either node lacks source info.
    ListIterator<Node> thisIter = myNodes.listIterator(myNodes.size());
    ListIterator<Node> thatIter = yourNodes.listIterator(yourNodes.size());
    Node mine = thisIter.previous();
    Node theirs = thatIter.previous();
    // both MUST have same number of nodes
    while ((mine.getSourceInfo() != null && theirs.getSourceInfo() != null)) {
      int filecomp = mine.getSourceInfo().getFile().compareTo(theirs.getSourceInfo().getFile());
      if (filecomp != 0) {
        return filecomp;
      }
      // Line numbers are compared by subtraction, so the sign follows which start line is larger.
      int linecomp = mine.getSourceInfo().getLineStart() - theirs.getSourceInfo().getLineStart();
      if (linecomp != 0) {
        return linecomp;
      }

      int xsncomp = mine.getTransitionString().compareTo(theirs.getTransitionString());
      if (xsncomp != 0) {
        return xsncomp;
      }

      StorableHistory mineSubtrace = mine.getSubtrace();
      StorableHistory theirsSubtrace = theirs.getSubtrace();
      // A missing subtrace sorts before a present one. When both are present, they are compared
      // recursively.
      if (mineSubtrace == null) {
        if (theirsSubtrace != null) {
          // null subtraces first
          return -1;
        }
      } else if (theirsSubtrace == null) {
        return 1;
      } else {
        int subcomp = compareTo(mineSubtrace, theirsSubtrace);
        if (subcomp != 0) {
          return subcomp;
        }
      }

      if (!thisIter.hasPrevious()) return 0;
      mine = thisIter.previous();
      if (!thatIter.hasPrevious()) return 1;
      theirs = thatIter.previous();
    }
    // When the loop stopped on missing source info, a node without it sorts first. Two nodes that
    // both lack it compare equal.
    if (mine.getSourceInfo() == null) {
      if (theirs.getSourceInfo() != null) {
        return -1;
      }
      return 0;
    } else if (theirs.getSourceInfo() == null) {
      return 1;
    }
    return 0;
  }

  /**
   * The visited set holds only the current recursion path, because each history is removed again
   * in the finally block. A history reached twice through separate branches is therefore not
   * reported; only a history that reaches itself through its own subtraces is.
   */
  private boolean cycles(@NotNull Set<StorableHistory> visited) {
    if (!visited.add(this)) return true;
    try {
      for (Node n : nodes) {
        if (n.cycles(visited))
          return true;
      }
    } finally {
      visited.remove(this);
    }
    return false;
  }

  /**
   * One kept step of a history. Its index and parent are set by the enclosing history so it can
   * find its predecessor.
   */
  public static class Node {
    /** The state of the machine at this node. */
    private final MachineState state;
    /** Location of the last transition */
    private final SourceLocation sourceInfo;
    /** Secondary (if any) source location. */
    private final SourceLocation secondarySourceInfo;
    /** Location of the last transition lifted into an NST node for persistence */
    private final IRRef<? extends IRNode> nstRef;
    /** The FunMeta for this state from a different FunMeta */
    private final FunMeta callFunMeta;
    /** String describing the transition */
    private final String text;
    /** The kind of state. */
    private final RuleNodeType nodeType;

    /**
     * Determines isTransition, isReturn and the path type name. When it is null, getPathType
     * returns a fixed default label.
     */
    private final HistoryType chType;
    /**
     * The associated variable.
     */
    private final Symbol variable;

    /** The pointer back to the transition */
    private final Transition transition;

    /** The parent of this node */
    private StorableHistory parent;
    /**
     * Position in the parent's node list, used by getPrevious.
     */
    private int parentIndex;
    /**
     * Starts empty. It is replaced by the entering segment's locations and then extended in front
     * with orphans from dropped nodes.
     */
    private FList<SecondaryLocation> secondaryLocations = FTreeList.emptyList();
    private final String ruleID;

    public Transition getTransition() {
      return transition;
    }

    public Node(@NotNull MachineState state, SourceLocation sourceInfo, SourceLocation secondarySourceInfo,
                IRRef<? extends IRNode> nstRef, FunMeta callFunMeta, String text, RuleNodeType nodeType, HistoryType chType, Transition transition,
                String ruleID, Symbol variable) {
      this.state = state;
      this.sourceInfo = sourceInfo;
      this.secondarySourceInfo = secondarySourceInfo;
      this.nstRef = nstRef;
      this.callFunMeta = callFunMeta;
      this.text = text;
      this.nodeType = nodeType;
      this.chType = chType;
      this.transition = transition;
      this.ruleID = ruleID;
      this.variable = variable;
    }

    public String getPathType() {
      if (chType != null) {
        return chType.getTypeName();
      }
      return "路径点";
    }

    private void setParentData(StorableHistory parent, int parentIndex) {
      this.parent = parent;
      this.parentIndex = parentIndex;
    }

    public SourceLocation getSourceInfo() {
      return sourceInfo;
    }

    public SourceLocation getSecondarySourceInfo() {
      return secondarySourceInfo;
    }

    /**
     * Resolves the stored reference lazily and yields null when there is no reference.
     */
    public IRNode getNSTNode () {
      return nstRef != null ? nstRef.getNode() : null;
    }

    public IRRef<? extends IRNode> getNSTRef () {
      return nstRef;
    }

    /**
     * Depends on setParentData having run, and must not be called on the first node, whose index
     * is 0.
     */
    private Node getPrevious() {
      return parent.getPreviousNode(parentIndex);
    }

    public String getPreviousStateName() {
      return getPrevious().state.getName();
    }

    @NotNull
    public MachineState getState() {
      return state;
    }

    public void setSecondaryLocations(@NotNull FList<SecondaryLocation> secondaryLocations) {
      this.secondaryLocations = secondaryLocations;
    }

    @NotNull
    public FList<SecondaryLocation> getSecondaryLocations() {
      return secondaryLocations;
    }

    @NotNull
    public String getTransitionString() {
      return text != null ? text : "";
    }

    /**
     * A subtrace is exposed only for a GeneratedTransition that reports itself as interesting.
     */
    @Nullable public StorableHistory getSubtrace() {
      return transition instanceof GeneratedTransition && transition.isInterestingTransition() ?
                 ((GeneratedTransition)transition).getSubtrace() : null;
    }

    public RuleNodeType getType() {
      return nodeType;
    }

    @Nullable public String getRuleID() {
      return ruleID;
    }

    @Nullable public SKYRule getRule() {
      // Looks the rule up by the stored ID on every call.
      return Rules.getRuleById(ruleID);
    }

    public boolean isTransition() {
      // Only state-change steps count as transitions for equality and hashing.
      if (chType == HistoryType.STATECHANGE) {
        return true;
      }
      return false;
    }

    public boolean isReturn() {
      if (chType == HistoryType.RETURN || chType == HistoryType.THROW) {
        return true;
      }
      return false;
    }

    void prependSecondaryLocations(@NotNull FList<SecondaryLocation> orphans) {
      // Orphans go first, so locations stay in the order of the steps they came from.
      secondaryLocations = orphans.concat(secondaryLocations);
    }

    /**
     * Sums the secondary locations' costs, adds 1 for a generated transition, and adds its
     * subtrace's cost. Two locations costing 1 each plus a generated transition whose subtrace
     * costs 3 gives 1+1+1+3=6.
     */
    private double getCost() {
      double cost = 0;
      for (SecondaryLocation sl : secondaryLocations) {
        cost += sl.getCost();
      }
      if (transition instanceof GeneratedTransition) {
        cost++; // vertical edge
        StorableHistory subtrace = getSubtrace();
        if (subtrace != null) {
          cost += subtrace.getCost();
        }
      }
      return cost;
    }

    public int hashCode() {
      // Meaningful only for transition nodes, since StorableHistory hashes only those.
      assert isTransition();
      // Uses the state name and location, both of which equals also compares, so equal nodes hash
      // alike.
      int hashCode = state.getName().hashCode();
      if (sourceInfo != null) {
        hashCode = hashCode * 29 + sourceInfo.hashCode();
      }
      return hashCode;
    }

    public boolean equals(Object other) {
      if (this == other) return true;
      if (!(other instanceof Node)) return false;

      Node that = (Node) other;
      assert this.isTransition();
      assert that.isTransition();

      // The transition text is compared as well, but it is left out of the hash.
      if (!this.state.getName().equals(that.state.getName())) return false;
      if (!Util.eq(this.sourceInfo, that.sourceInfo)) return false;
      if (!Util.eq(this.text, that.text)) return false;

      return true;
    }

    public String toString() {
      // Prints -1 as the line when there is no source location.
      return state + "@" + (sourceInfo != null ? sourceInfo.getLineStart() : -1);
    }

    public FunMeta getFunction() {
      return callFunMeta;
    }

    public Symbol getVariable() {
      return variable;
    }

    /**
     * Puts all the source locations refered to by this node (primary, secondary,
     * primary in subtrace) into the given destination.
     */
    public void collectSourceLocations(Collection<SourceLocation> destination) {
      // The primary location is added without a null check, unlike the secondary one.
      destination.add(sourceInfo);
      if (secondarySourceInfo != null) {
        destination.add(secondarySourceInfo);
      }
      for (SecondaryLocation secondaryLocation : secondaryLocations) {
        secondaryLocation.collectSourceLocations(destination);
      }
      StorableHistory st = getSubtrace();
      if (st != null) {
        st.collectSourceLocations(destination);
      }
    }

    private boolean cycles(@NotNull Set<StorableHistory> visited) {
      // Only a subtrace can lead back to an enclosing history, so a node without one never cycles.
      StorableHistory subtrace = getSubtrace();
      if (subtrace != null && subtrace.cycles(visited)) return true;
      return false;
    }
  } // end of class Node
}
