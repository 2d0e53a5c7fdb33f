package cn.com.solbevel.scan.analyzer.preproc;

/**
 * Identifies an edge from one BasicBlock (UBB) to another (VBB).
 */
public class BasicBlockEdge {

    private final BasicBlock fromBlock;
    private final int childIndex;

    /**
     * This basic block edge connects UBB to VBB.  This constructor
     * requires that successors have already been added and that
     * VBB is one of the successors.
     */
    public BasicBlockEdge(BasicBlock from, BasicBlock to) {
        // indexOf returns -1 when 'to' is not a successor, which only the assert below catches. If
        // 'to' appears more than once in the successor list, the first occurrence is used.
        this(from, from.getSuccs().indexOf(to));
    }

    /**
     * This basic block edge connects UBB to the child VBB with the given
     * child index.
     */
    public BasicBlockEdge(BasicBlock from, int childIndex) {
        assert from != null;
        assert (childIndex >= 0 &&
                childIndex < from.getSuccs().size()) :
                "Invalid child number "+childIndex+" for parent "+from;

        this.fromBlock = from;
        this.childIndex = childIndex;
    }

    /** UBB */
    public BasicBlock getFromBlock() { return this.fromBlock; }

    /** VBB */
    public BasicBlock getToBlock() {
        // The target is looked up by index on every call, so the edge follows the child slot
        // rather than the block if the successor list changes.
        return this.fromBlock.getSuccs().get(this.childIndex);
    }

    /** Index of this outgoing edge in UBB.getSuccs() */
    public int getChildIndex() { return this.childIndex; }

    @Override public String toString() {
        return this.fromBlock.id() + " -> " + this.getToBlock().id();
    }

    /**
     * Equality is determined by the from block and the to child number
     */
    @Override public boolean equals(Object o) {
        if (this == o)
            return true;

        if (o == null || this.getClass() != o.getClass())
            return false;

        BasicBlockEdge other = (BasicBlockEdge) o;
        // Two edges from the same block to the same target under different child indices are not
        // equal.
        return this.fromBlock.equals(other.fromBlock) &&
                this.childIndex == other.childIndex;
    }

    /**
     * Hash code is based on the hash code of the from block and
     * the to child number.
     */
    @Override public int hashCode() {
        // Uses the same two fields as equals(), which keeps the equals/hashCode contract.
        return this.fromBlock.hashCode() + this.childIndex;
    }


}
