/*
 * Holds a set of control-flow edges of one graph, keyed by the index of each edge's source block.
 * One bit set records edges to successor 0 and another records edges to successor 1. Adding edges
 * or merging sets never changes an existing bit set: withEdge and union clone before setting bits,
 * and they return this or the other operand when nothing changes, so instances can share bit sets.
 * Queries turn a block into its index, or a target block into a successor position, and test the
 * matching bit. Dumping and getInvolvedBlocks walk every index of the graph and map set bits back
 * to blocks.
 */
package cn.com.solbevel.scan.analyzer.preproc;

import cn.com.solbevel.util.fset.FHashSet;
import cn.com.solbevel.util.fset.FList;
import cn.com.solbevel.util.fset.FSet;
import cn.com.solbevel.util.fset.FTreeList;

import java.util.BitSet;

import org.jetbrains.annotations.NotNull;

/**
 * A set of CFG edges for a given CFG. The edges are stored as at most two bit sets: one bit set for all
 * edges corresponding to branches to the first (or only) successor, and one bit set for the branches to the
 * second successor.
 */
public class EdgeSet {
    /**
     * Compared by identity in union and equals, and used to map bit indices back to blocks when
     * dumping.
     */
    private final BasicBlockGraph cfg;
    /**
     * Bit i set means the edge from the block with index i to its successor 0 is in the set; edge1
     * does the same for successor 1.
     */
    private final BitSet edge0;
    private final BitSet edge1;

    public EdgeSet(BasicBlockGraph cfg) {
        this(cfg, new BitSet(), new BitSet());
    }

    private EdgeSet(BasicBlockGraph cfg, BitSet edge0, BitSet edge1) {
        this.cfg = cfg;
        this.edge0 = edge0;
        this.edge1 = edge1;
    }

    @NotNull
    public EdgeSet withEdge(BasicBlock from, BasicBlock to) {
        return withEdge(from, getChildNumber(from, to));
    }

    @NotNull
    public EdgeSet withEdge(BasicBlock from, int childNumber) {
        assert childNumber < from.getSuccs().size();

        BitSet edge0 = this.edge0;
        BitSet edge1 = this.edge1;
        // Clone only when the bit is not yet set, so adding an edge that is already present
        // allocates nothing.
        if (childNumber == 0 && !this.edge0.get(from.index())) {
            edge0 = (BitSet) this.edge0.clone();
            edge0.set(from.index());
        } else if (childNumber == 1 && !this.edge1.get(from.index())) {
            edge1 = (BitSet) this.edge1.clone();
            edge1.set(from.index());
        }

        // Both references untouched means no clone happened, so this is returned instead of an
        // equal copy.
        if (edge0 == this.edge0 && edge1 == this.edge1) {
            return this;
        } else {
            return new EdgeSet(cfg, edge0, edge1);
        }
    }

    public boolean containsEdge(BasicBlock from, BasicBlock to) {
        return containsEdge(from, getChildNumber(from, to));
    }

    /**
     * Position 0 reads edge0 and position 1 reads edge1; any other position reports false.
     */
    public boolean containsEdge(BasicBlock from, int childNumber) {
        if (childNumber == 0) {
            return edge0.get(from.index());
        } else if (childNumber == 1 && edge1.get(from.index())) {
            return true;
        }
        return false;
    }

    @NotNull
    public EdgeSet union(EdgeSet other) {
        // Bit indices only name the same blocks within one graph, so sets of different graphs are
        // rejected with IllegalArgumentException.
        if (cfg != other.cfg) {
            throw new IllegalArgumentException();
        }

        BitSet edge0 = (BitSet) this.edge0.clone();
        edge0.or(other.edge0);
        // Reuse an operand's bit set when the union equals it. Example: this {1} and other {1, 3}
        // give {1, 3}, which equals other's set, so other.edge0 is kept.
        if (edge0.equals(this.edge0)) {
            edge0 = this.edge0;
        } else if (edge0.equals(other.edge0)) {
            edge0 = other.edge0;
        }

        BitSet edge1 = (BitSet) this.edge1.clone();
        edge1.or(other.edge1);
        if (edge1.equals(this.edge1)) {
            edge1 = this.edge1;
        } else if (edge1.equals(other.edge1)) {
            edge1 = other.edge1;
        }

        // When both halves came from the same operand, that operand is returned. Mixed halves,
        // such as edge0 from this and edge1 from other, need a new instance.
        if (edge0 == this.edge0 && edge1 == this.edge1) {
            return this;
        } else if (edge0 == other.edge0 && edge1 == other.edge1) {
            return other;
        } else {
            return new EdgeSet(cfg, edge0, edge1);
        }
    }

    @NotNull
    public FList<BasicBlock> getConnectedChildren(BasicBlock parent) {
        // Successor 0 is listed before successor 1, so the list has at most two entries.
        int index = parent.index();
        FList<BasicBlock> result = FTreeList.emptyList();
        if (edge0.get(index)) {
            result = result.withLast(parent.getSuccs().get(0));
        }
        if (edge1.get(index)) {
            result = result.withLast(parent.getSuccs().get(1));
        }
        return result;
    }

    @NotNull
    public FList<BasicBlock> getConnectedPreds(BasicBlock block) {
        FList<BasicBlock> result = FTreeList.emptyList();
        // Result order follows the block's predecessor list.
        for (BasicBlock pred : block.getPreds()) {
            if (containsEdge(pred, block)) {
                result = result.withLast(pred);
            }
        }
        return result;
    }

    public boolean isOneEdgeBranch(BasicBlock block) {
        // Blocks with fewer than two successors never count; otherwise the result is true when
        // exactly one of the two bits is set.
        if (block.getSuccs().size() < 2) {
            return false;
        } else {
            int index = block.index();
            if (edge0.get(index)) {
                return !edge1.get(index);
            } else {
                return edge1.get(index);
            }
        }
    }

    public int size() {
        // Each set bit is one edge, so the sum is the edge count.
        return edge0.cardinality() + edge1.cardinality();
    }

    public boolean isEmpty() {
        if (edge0.isEmpty() && edge1.isEmpty()) {
            return true;
        }
        return false;
    }

    private int getChildNumber(BasicBlock from, BasicBlock to) {
        // indexOf gives the first matching position, or -1 when to is not a successor, which only
        // the assertion catches.
        int childNo = from.getSuccs().indexOf(to);
        assert childNo != -1 : to + " not in successor list of " + from;
        return childNo;
    }

    public String dump(String prefix) {
        StringBuilder sb = new StringBuilder();
        sb.append(prefix).append("Edge 0 set: ").append(edge0).append("\n");
        sb.append(prefix).append("Edge 1 set: ").append(edge1).append("\n");
        return sb.toString();
    }

    public String dumpEdges(String prefix) {
        // An empty set prints as an empty string without touching the graph.
        if (edge0.isEmpty() && edge1.isEmpty()) {
            return "";
        }

        StringBuilder buf = new StringBuilder();

        // The loop runs up to getMaxIndex inclusive and writes one line per edge in the form
        // "source id -> target id".
        for (int i = 0; i <= cfg.getMaxIndex(); i++) {
            BasicBlock bb = cfg.getBlockByIndex(i);
            if (edge0.get(i)) {
                buf.append(prefix).append(bb.id()).append(" -> ").append(bb.getSuccs().get(0).id()).append('\n');
            }
            if (edge1.get(i)) {
                buf.append(prefix).append(bb.id()).append(" -> ").append(bb.getSuccs().get(1).id()).append('\n');
            }
        }

        return buf.toString();
    }

    @Override
    public String toString() {
        return dumpEdges("");
    }

    public FSet<BasicBlock> getInvolvedBlocks() {
        FSet<BasicBlock> result = FHashSet.emptySet();
        // Collects the source and the targets of each stored edge; the set removes duplicates when
        // blocks share edges.
        for (int i = 0; i <= cfg.getMaxIndex(); i++) {
            boolean zero = edge0.get(i);
            boolean one = edge1.get(i);
            if (zero || one) {
                BasicBlock from = cfg.getBlockByIndex(i);
                result = result.with(from);
                if (zero) {
                    result = result.with(from.getSuccs().get(0));
                }
                if (one) {
                    result = result.with(from.getSuccs().get(1));
                }
            }
        }
        return result;
    }

    /**
     * Equal only for the same graph instance with equal bit sets at both successor positions.
     */
    public boolean equals(EdgeSet other) {
        if (this == other) {
            return true;
        } else if (cfg == other.cfg && edge0.equals(other.edge0) && edge1.equals(other.edge1)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof EdgeSet && equals((EdgeSet) o)) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Ignores cfg, which keeps the hash consistent with equals; weighting edge0 by 3 makes
        // swapping the two sets usually change the hash.
        return edge0.hashCode() * 3 + edge1.hashCode();
    }
}
