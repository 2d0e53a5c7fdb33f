package cn.com.solbevel.scan.analyzer.preproc;

import java.io.PrintStream;
import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * A set of {@link BasicBlock}s implemented as a bitset.
 *
 * NB: this is internally a set of *block IDs*, so you must take care that all
 * the {@link BasicBlock}s are in the same {@link BasicBlockGraph} and haven't
 * been renumbered.
 */
public class BlockSet extends AbstractSet<BasicBlock> implements Set<BasicBlock>, Serializable {
    /**
     * Block ids split into a word index (id / 64) and a bit offset (id % 64). For example, id 130
     * is bit 2 of word 2.
     */
    private static final int OFFSET_BITS = 6, OFFSET_MASK = (1 << OFFSET_BITS) - 1;
    private static final int BITS_PER_LONG = 1 << OFFSET_BITS;

    /**
     * Each bit in each member of this array corresponds to exactly one basic
     * block. So if the basic block's index is b, the bit index is: b & ...00111111,
     * and the number of 64-bit is: b &gt;&gt; 6.
     */
    private long[] bits = new long[2];

    private BasicBlockGraph graph;

    /**
     * Stores the count of live bits in {@link #bits}. -1 indicates that the live
     * count needs to be recalculated.
     */
    private int count = -1;

    /**
     * Compaction generation of the graph at construction. The asserts compare it so a set is not
     * used after the graph renumbers its blocks, since the stored ids would then name other
     * blocks.
     */
    private final int compactionGen;

    private class BlockSetIterator implements Iterator<BasicBlock> {
        int prevIndex = -1, nextIndex = -1;

        {
            // initialize prevIndex/nextIndex to the first valid position in the
            // bitfield
            computeNextIndex();
        }

        @Override
        public boolean hasNext() {
            // computeNextIndex leaves nextIndex at bits.length * 64 once no set bit remains, which
            // ends the iteration.
            return nextIndex < bits.length * BITS_PER_LONG;
        }

        @Override
        public void remove() {
            // prevIndex is -1 until next() has returned a block, so remove() before the first
            // next() is rejected.
            if (prevIndex == -1) {
                throw new IllegalStateException();
            }

            BlockSet.this.removeByID(prevIndex);
        }

        @Override
        public BasicBlock next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            BasicBlock next = graph.getBlockByIndex(nextIndex);
            computeNextIndex();
            return next;
        }

        /**
         * Set {@link #nextIndex} to the next defined index in the bitset
         */
        private void computeNextIndex() {
            int id = nextIndex + 1;

            while (id < bits.length * BITS_PER_LONG) {
                int index = id / BITS_PER_LONG;
                int offset = id % BITS_PER_LONG;
                // The arithmetic shift keeps a set top bit nonzero, so a zero result means no set
                // bit at or above offset in this word.
                long shifted = bits[index] >> offset;

                // fast path when registers are 0
                if (shifted == 0) {
                    // Jump to the next word boundary. For example, id 70 is offset 6 in word 1 and
                    // moves by 58 to 128.
                    id += BITS_PER_LONG - offset;
                    assert (id & OFFSET_MASK) == 0;
                    continue;
                }

                if ((shifted & 1) != 0) {
                    break;
                }

                id++;
            }

            // prevIndex keeps the id just handed out so remove() can clear it.
            prevIndex = nextIndex;
            nextIndex = id;
        }
    }

    /**
     * Constructs an empty set
     */
    public BlockSet(BasicBlock bb) {
        this(bb.getBasicBlockGraph());
    }

    public BlockSet(BasicBlockGraph graph) {
        this.graph = graph;
        this.compactionGen = graph.getCompactionGeneration();
    }

    /**
     * Constructs a copy of an existing {@link BlockSet}
     */
    public BlockSet(BlockSet other) {
        // Takes the graph's current compaction generation, not the one stored in other.
        this(other.graph);
        this.addAll(other);
    }

    /**
     * Copies the array at its full length, so the new set holds the same ids without growing.
     */
    private BlockSet(BasicBlockGraph graph, long[] bits) {
        this(graph);

        // intentionally preserve trailing zeroes on this constructor
        System.arraycopy(bits, 0, this.bits = new long[bits.length], 0, bits.length);
    }

    @Override
    public boolean add(BasicBlock block) {
        assert compactionGen == this.graph.getCompactionGeneration();

        int id = block.index();
        int index = id / BITS_PER_LONG;
        int offset = id % BITS_PER_LONG;

        // grow bits array if needed
        while (index >= this.bits.length) {
            // Each pass doubles the array. With the initial two words (ids 0-127), id 300 needs
            // word 4, so the array grows to 4 and then 8 words.
            long[] tmp;

            System.arraycopy((tmp = this.bits), 0,
                this.bits = new long[(this.bits.length * 2)], 0, tmp.length);
        }

        long blockMask = 1L << offset;
        boolean result = (this.bits[index] & blockMask) == 0;
        this.bits[index] |= blockMask;
        // Any add makes the cached size stale, even when the bit was already set.
        this.count = -1;

        return result;
    }

    @Override
    public boolean addAll(Collection<? extends BasicBlock> c) {
        assert compactionGen == this.graph.getCompactionGeneration();

        if (c instanceof BlockSet) {
            return merge((BlockSet) c);
        } else {
            return super.addAll(c);
        }
    }

    @Override
    public boolean contains(Object o) {
        assert compactionGen == this.graph.getCompactionGeneration();

        if (!(o instanceof BasicBlock)) {
            return false;
        }

        BasicBlock block = (BasicBlock) o;
        int id = block.index();
        int index = id / BITS_PER_LONG;
        int offset = id % BITS_PER_LONG;

        // Ids past the end of the array were never added.
        return index < this.bits.length && (this.bits[index] & 1L << offset) != 0;
    }

    @Override
    public boolean containsAll(Collection<?> o) {
        assert compactionGen == this.graph.getCompactionGeneration();

        if (o instanceof BlockSet) {
            return containsAll((BlockSet) o);
        } else {
            return super.containsAll(o);
        }
    }

    /**
     * @see #containsAll(Collection)
     */
    public boolean containsAll(BlockSet o) {
        assert compactionGen == this.graph.getCompactionGeneration();

        for (int i = 0; i < o.bits.length; i++) {
            // Empty words of o are skipped, so trailing zero words beyond this array's length
            // don't fail the check.
            if (o.bits[i] == 0) {
                continue;
            }

            if (i >= bits.length) {
                return false;
            }

            long m = this.bits[i] & o.bits[i];
            if (m != o.bits[i]) {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean remove(Object o) {
        assert compactionGen == this.graph.getCompactionGeneration();

        if (!(o instanceof BasicBlock)) {
            return false;
        }

        int id = ((BasicBlock) o).index();
        return removeByID(id);

    }

    private boolean removeByID(int id) {
        int index = id / BITS_PER_LONG;
        int offset = id % BITS_PER_LONG;

        long mask = 1L << offset;

        // check bounds, then check if block is in the set
        if (!(index < bits.length && (this.bits[index] & mask) != 0)) {
            return false;
        }

        // remove it!
        this.bits[index] &= ~mask;
        // keep the "needs recalculation" marker intact
        if (this.count != -1) {
            this.count--;
        }
        return true;
    }

    /**
     * Adds all blocks in another {@link BlockSet} to this one. This has the
     * same semantics as {@link #addAll(Collection)}, but is much more efficient.
     *
     * @return true if there were blocks added to this set that did not exist in
     *         this set prior to calling this method.
     */
    public boolean merge(BlockSet in) {
        assert compactionGen == this.graph.getCompactionGeneration();

        // resize bits array if needed
        if (in.bits.length > this.bits.length) {
            // Grow to the length of in so the loop below covers every word of in.
            long[] tmp;
            System.arraycopy((tmp = this.bits), 0,
                this.bits = new long[in.bits.length], 0, tmp.length);
        }

        boolean result = false;
        for (int i = 0; i < this.bits.length && i < in.bits.length; i++) {
            long newBits = this.bits[i] | in.bits[i];
            result |= (newBits != this.bits[i]);
            this.bits[i] = newBits;
        }

        // The cached size stays valid when no new bit appeared.
        if (result) {
            this.count = -1;
        }

        return result;
    }

    @Override
    public int size() {
        if (this.count != -1) {
            return this.count;
        } else {
            this.count = 0;
            // Recount every word. The result is cached until the next change.
            for (long bit : this.bits) {
                this.count += bitcount(bit);
            }

            return this.count;
        }
    }

    /**
     * Basic population count algorithm
     */
    private static int bitcount(long n_) {
        // The loop clears one set bit of ~n per pass, so it runs once per zero bit of n and the
        // result is 64 minus those zeros. For n = 0b101 it runs 62 times and returns 2.
        int count = BITS_PER_LONG;

        for (long n = n_ ^ 0xffffffff_ffffffffL; n != 0; n &= n - 1) {
            count--;
        }

        return count;
    }

    @Override
    public void clear() {
        assert compactionGen == this.graph.getCompactionGeneration();

        for (int i = 0; i < this.bits.length; i++) {
            this.bits[i] = 0;
        }

        // An emptied set has a known size of zero, so the cache is set directly.
        count = 0;
    }

    @Override
    public boolean equals(Object o) {
        // Only another BlockSet can compare equal. A different Set holding the same blocks does
        // not.
        if (o instanceof BlockSet && equals((BlockSet) o)) {
            return true;
        } else {
            return false;
        }
    }

    public boolean equals(BlockSet other) {
        // Words beyond the shorter array count as zero, so sets that differ only in trailing empty
        // words are equal.
        int end = Math.max(bits.length, other.bits.length);
        for (int i = 0; i < end; i++) {
            long b1 = i < bits.length ? bits[i] : 0, b2 = i < other.bits.length ? other.bits[i]
                    : 0;
            if (b1 != b2) {
                return false;
            }
        }

        return true;
    }

    /**
     * This is the simplest hash code function imaginable that is isomorphic to
     * {@link #equals(BlockSet)}.
     */
    @Override
    public int hashCode() {
        // arbitrary seed
        int hash = 1230647275;

        // A zero word contributes nothing whatever its rotation, so trailing empty words leave the
        // hash unchanged, matching equals.
        int rotate = 0;
        for (long cell : bits) {
            // rotate every long by its position (modulo 64) before folding
            // both halves into the hash
            hash ^= ((cell << rotate) | (cell >>> (BITS_PER_LONG - rotate))) & 0xffffffff;
            // The compound assignment narrows to int, so the first xor folds the low 32 bits and
            // this one the high 32. At rotate 0 both shifts are by 0, because Java masks long
            // shift counts to 6 bits, so the cell is used unrotated.
            hash ^= ((cell << rotate) | (cell >>> (BITS_PER_LONG - rotate))) >>> 32;

            rotate++;
            rotate &= (BITS_PER_LONG - 1);
        }

        return hash;
    }

    /**
     * Dumps a set representation to the {@code out} {@link PrintStream}.
     */
    public void dump(PrintStream out) {
        // Prints each member id preceded by a space, with no trailing newline.
        int pos = 0;

        for (long cell : bits) {
            long mask = 1;
            while (mask != 0) {
                if ((cell & mask) != 0) {
                    out.print(" " + pos);
                }

                pos++;
                mask <<= 1;
            }
        }
    }

    @Override
    public Iterator<BasicBlock> iterator() {
        assert compactionGen == this.graph.getCompactionGeneration();

        return new BlockSetIterator();
    }

}
