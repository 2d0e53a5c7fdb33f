/*
 * Keeps one value per basic block in an array indexed by the block's compacted index, so get, put
 * and remove are single array accesses. A private sentinel object is stored in place of null
 * values, which lets an empty (null) slot mean "no entry" while null values can still be mapped.
 * The size is counted separately as slots fill and empty. The entry, key and value views share one
 * iterator that scans forward to the next occupied slot and maps indices back to blocks through
 * the graph. Most operations assert that the graph's compaction generation still matches the one
 * recorded at construction, because a later compaction renumbers block indices.
 */
package cn.com.solbevel.scan.analyzer.preproc;

import cn.com.solbevel.util.Util;

import java.util.AbstractCollection;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Compact map keyed by basic blocks.  Requires that each BasicBlock
 * has an index which is valid in the given graph, which should be
 * true if the graph is compacted.
 *
 * The ordering of keys is consistent with the ordering of indices
 * in the BasicBlockGraph class.
 */
public final class BlockMap<T> extends AbstractMap<BasicBlock, T>
                               implements Map<BasicBlock, T>
{

    /** Constant used for "null" */
    private static final Object NULLVALUE = new Object();

    /// Graph that we're map into.
    private BasicBlockGraph graph;

    /// Data indexed by basic block index.  Has same
    /// length as the graph.
    private T[] data;

    /// Current size
    private int size = 0;

    /// Generation of graph when this map was created
    private final int cgen;

    /**
     * Creates a new map which references the given graph.
     */
    public BlockMap(BasicBlockGraph bbg) {
        // getMaxIndex() asserts that the graph has been compacted at least once, so a map can only
        // be built for a compacted graph; with five blocks the indices run 0..4 and the array has
        // length 5.
        this.graph = bbg;
        this.cgen = bbg.getCompactionGeneration();
        this.data = Util.cast(new Object[bbg.getMaxIndex() + 1]);
    }

    /** {@inheritDoc} */
    @Override
    public T get(Object k) {
        // Non-block keys, including null, give null instead of throwing.
        if (!(k instanceof BasicBlock))
            return null;
        return get((BasicBlock) k);
    }

    /** Find an entry.  As opposed to get(), does not allow null keys. */
    public T get(BasicBlock key) {
        assert key.getBasicBlockGraph() == this.graph : this.graphMismatchError(key);
        assert this.cgen == this.graph.getCompactionGeneration();

        // The sentinel is turned back into null, but an empty slot also gives null, so get()
        // cannot tell an absent key from a key mapped to null; containsKey() can.
        return this.unmaskNull(this.data[key.getIndex()]);
    }

    /** {@inheritDoc} */
    @Override
    public T put(BasicBlock key, T value) {
        assert key.getBasicBlockGraph() == this.graph : this.graphMismatchError(key);
        assert this.cgen == this.graph.getCompactionGeneration();

        // A null slot means the key is new, so only that case grows size; an occupied slot returns
        // its unmasked old value. For example, put(b, null) on an empty slot stores the sentinel,
        // sets size to 1 and returns null.
        int index = key.getIndex();
        T saved = this.data[index];
        if (saved != null) {
            saved = this.unmaskNull(saved);
        } else {
            this.size++;
        }
        this.data[index] = this.maskNull(value);

        return saved;
    }

    /** {@inheritDoc} */
    @Override
    public void putAll(Map<? extends BasicBlock,? extends T> t) {
        // Other map types go through put() entry by entry; a BlockMap takes the array-copy path
        // below.
        if (!(t instanceof BlockMap)) {
            for (Map.Entry<? extends BasicBlock,? extends T> e: t.entrySet())
                this.put(e.getKey(), e.getValue());
            return;
        }
        this.putAll((BlockMap<? extends T>) t);
    }

    /** Specialized putAll() which only works if the map is another BlockMap */
    public void putAll(BlockMap<? extends T> other) {
        assert this.cgen == this.graph.getCompactionGeneration();

        // Raw slot contents are copied, sentinels included, so null values in the other map stay
        // mapped to null here; only slots that were empty in this map raise size.
        Object[] oarr = other.data;
        assert oarr.length == this.data.length;

        for (int i = 0; i < this.data.length; i++) {
            if (oarr[i] == null)
                continue;

            if (this.data[i] == null)
                this.size++;

            this.data[i] = Util.cast(oarr[i]);
        }
    }

    /** {@inheritDoc} */
    @Override
    public T remove(Object k) {
        // Non-block keys, including null, give null instead of throwing.
        if (!(k instanceof BasicBlock))
            return null;
        return remove((BasicBlock) k);
    }

    /** Remove an entry. */
    public T remove(BasicBlock key) {
        assert key.getBasicBlockGraph() == this.graph : this.graphMismatchError(key);
        assert this.cgen == this.graph.getCompactionGeneration();

        int index = key.getIndex();
        // Size drops only when the slot was occupied; removing an absent key returns null and
        // leaves size alone.
        T saved = this.data[index];
        if (saved != null) {
            saved = this.unmaskNull(saved);
            this.size--;
        }
        this.data[index] = null;

        return saved;
    }

    private boolean removeEntry(Entry<BasicBlock,T> e) {
        T stored = this.data[e.getKey().getIndex()];

        // The stored value is compared by identity with the masked entry value, so the entry is
        // removed only when it holds the very same object, or null on both sides through the
        // sentinel.
        if (stored == null || stored != this.maskNull(e.getValue())) {
            return false;
        } else {
            this.data[e.getKey().getIndex()] = null;
            this.size--;

            return true;
        }
    }

    private boolean removeForKey(Object k) {
        if (!(k instanceof BasicBlock))
            return false;
        BasicBlock bb = (BasicBlock) k;

        // Occupancy is read before remove() so the result reports whether the key was present,
        // which remove()'s return value cannot do for null-mapped keys.
        boolean contained = this.data[bb.getIndex()] != null;
        this.remove(bb);
        return contained;
    }

    /** {@inheritDoc} */
    @Override
    public int size() {
        return this.size;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isEmpty() {
        if (this.size == 0)
            return true;
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public void clear() {
        assert this.cgen == this.graph.getCompactionGeneration();

        Arrays.fill(this.data, 0, this.data.length, null);
        this.size = 0;
    }

    /**
     * {@inheritDoc}
     * Uses containsKey(BasicBlock) to do the search.
     */
    @Override
    public boolean containsKey(Object k) {
        // Non-block keys report false.
        if (k instanceof BasicBlock && containsKey((BasicBlock) k))
            return true;
        return false;
    }

    /** {@inheritDoc} */
    public boolean containsKey(BasicBlock key) {
        assert this.cgen == this.graph.getCompactionGeneration();

        // A slot holding the sentinel counts as present, so a key mapped to null is contained.
        if (this.data[key.getIndex()] != null)
            return true;
        return false;
    }

    /// Linear scan over all stored values.
    @Override
    public boolean containsValue(Object value) {
        assert this.cgen == this.graph.getCompactionGeneration();

        // The search value is masked so that looking for null matches sentinel slots; the scan
        // covers the whole array, so its cost follows the graph size, not the map size.
        T val = this.maskNull(Util.cast(value));
        for (T elt: this.data) {
            if (Util.eq(elt, val))
                return true;
        }
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public Set<Entry<BasicBlock,T>> entrySet() {
        assert this.cgen == this.graph.getCompactionGeneration();

        // Each view is a new object over the live array, so changes made through a view reach this
        // map and later map changes show through the view.
        return new EntrySet();
    }

    /** {@inheritDoc} */
    @Override
    public Set<BasicBlock> keySet() {
        assert this.cgen == this.graph.getCompactionGeneration();

        return new KeySet();
    }

    /** {@inheritDoc} */
    @Override
    public Collection<T> values() {
        assert this.cgen == this.graph.getCompactionGeneration();

        return new Values();
    }

    private T maskNull(T o) {
        return o == null ? Util.<T>cast(NULLVALUE) : o;
    }

    private T unmaskNull(T o) {
        return o == NULLVALUE ? null : o;
    }

    private String graphMismatchError(BasicBlock key) {
        return "key -> "+key.getBasicBlockGraph().getFunDecl().getName()+
               ", map -> "+this.graph.getFunDecl().getName();
    }

    /** Implementation of entrySet(). */
    private class EntrySet extends AbstractSet<Entry<BasicBlock,T>> {

        @Override
        public Iterator<Entry<BasicBlock,T>> iterator() {
            return new BaseIterator<Entry<BasicBlock,T>>() {
                @Override
                public Entry<BasicBlock,T> next() {
                    // The index and value are captured when next() runs; setValue() writes into
                    // that same slot, keeps it occupied so size is unchanged, and returns the
                    // value captured here.
                    int index = this.getNextIndex();
                    final BasicBlock bb = graph.getBlockByIndex(index);
                    final T val = BlockMap.this.unmaskNull(BlockMap.this.data[index]);

                    return new Entry<BasicBlock,T>() {
                        @Override
                        public BasicBlock getKey() {
                            return bb;
                        }

                        @Override
                        public T getValue() {
                            return val;
                        }

                        @Override
                        public T setValue(T newval) {
                            BlockMap.this.data[index] = BlockMap.this.maskNull(newval);
                            return val;
                        }
                    };
                }
            };
        }

        @Override
        public boolean contains(Object o) {
            if (!(o instanceof Entry))
                return false;
            Entry<BasicBlock,T> e = Util.cast(o);

            // An empty slot means no entry; otherwise the unmasked stored value is compared with
            // the entry's value.
            T stored = BlockMap.this.data[e.getKey().getIndex()];
            if (stored == null || !Util.eq(e.getValue(), BlockMap.this.unmaskNull(stored))) {
                return false;
            } else {
                return true;
            }
        }

        @Override
        public boolean remove(Object o) {
            if (!(o instanceof Entry))
                return false;
            Entry<BasicBlock,T> e = Util.cast(o);
            return removeEntry(e);
        }

        @Override
        public int size() {
            return BlockMap.this.size;
        }

        @Override
        public void clear() {
            BlockMap.this.clear();
        }
    }

    /** Implementation of keySet(). */
    private class KeySet extends AbstractSet<BasicBlock> {

        @Override
        public Iterator<BasicBlock> iterator() {
            return new BaseIterator<BasicBlock>() {
                @Override
                public BasicBlock next() {
                    // Keys are rebuilt from the graph by index, so iteration order follows block
                    // index order.
                    return graph.getBlockByIndex(this.getNextIndex());
                }
            };
        }

        @Override
        public boolean contains(Object o) {
            return containsKey(o);
        }

        @Override
        public boolean remove(Object o) {
            return removeForKey(o);
        }

        @Override
        public int size() {
            return BlockMap.this.size;
        }

        @Override
        public void clear() {
            BlockMap.this.clear();
        }
    }

    /** Implementation of values(). */
    private class Values extends AbstractCollection<T> {
        // uses default remove

        @Override
        public Iterator<T> iterator() {
            return new BaseIterator<T>() {
                @Override
                public T next() {
                    // Stored sentinels are returned as null.
                    return BlockMap.this.unmaskNull(BlockMap.this.data[this.getNextIndex()]);
                }
            };
        }

        @Override
        public boolean contains(Object o) {
           return containsValue(o);
        }

        @Override
        public int size() {
            return BlockMap.this.size;
        }

        @Override
        public void clear() {
            BlockMap.this.clear();
        }
    }

    /**
     * Generic machinery for iterations.  Requires you to implement next().
     */
    private abstract class BaseIterator<I> implements Iterator<I> {

        private int prevIndex = -1;
        private int nextIndex = -1;

        /**
         * Priming call: it moves nextIndex to the first occupied slot while prevIndex stays -1, so
         * hasNext() is right at once and remove() before next() throws.
         */
        protected BaseIterator() {
            this.getNextIndex();
        }

        @Override
        public boolean hasNext() {
            if (this.nextIndex != -1) 
                return true;
            return false;
        }

        @Override
        public void remove() {
            if (this.prevIndex == -1) 
                throw new IllegalStateException();

            assert (BlockMap.this.data[this.prevIndex] != null);
            // Clearing the slot does not disturb the scan, because nextIndex already points past
            // prevIndex.
            BlockMap.this.data[this.prevIndex] = null;
            BlockMap.this.size--;
        }

        /**
         * Returns the slot found by the previous scan and scans ahead for the one after. With
         * slots [empty, x, empty, y], priming sets nextIndex to 1; the first call returns 1 and
         * sets nextIndex to 3; the second returns 3 and sets it to -1, so hasNext() becomes false.
         */
        public int getNextIndex() throws NoSuchElementException {
            this.prevIndex = this.nextIndex;

            // Scan.
            int i = this.nextIndex + 1;
            while (i < BlockMap.this.data.length &&
                BlockMap.this.data[i] == null)
            {
                i++;
            }

            // -1 marks the end of the array; hasNext() tests for it.
            this.nextIndex = (i < BlockMap.this.data.length ? i : -1);

            return this.prevIndex;
        }


    }
}
