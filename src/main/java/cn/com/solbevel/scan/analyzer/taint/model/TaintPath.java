/*
 * Holds an ordered list of taint path steps and caches values derived from them: the maximum
 * depth, the composed flag transformation, the product of confidences, the count of visible steps
 * and the hash code. Each cache starts at a sentinel and is filled on first read. The overridden
 * mutators and readObject call dirty() to restore the sentinels, so the next read recomputes. A
 * single-node add extends the composed flag transformation instead of discarding it. A shared
 * empty path rejects additions and set, and serializes through a proxy object that resolves back
 * to the current shared instance.
 */
package cn.com.solbevel.scan.analyzer.taint.model;

import cn.com.solbevel.java.rules.flags.TaintFlagSet;
import cn.com.solbevel.java.rules.flags.TaintFlagTransformation;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.NoSuchElementException;

/**
 * Represents a path that taint has been propagated along.  Derived values such as
 * depth, flag operations, confidence and hash are cached and reset on every mutation.
 */

public class TaintPath extends ArrayList<TaintPathNode> implements Comparable<TaintPath> {
    private static final long serialVersionUID = -653502476105686591L;

    //<editor-fold defaultstate="collapsed" desc="constructors">
    public TaintPath() {
    }

    public TaintPath(Collection<? extends TaintPathNode> c) {
        super(c);
    }

    //</editor-fold>

    public TaintPathNode getFirst() throws NoSuchElementException {
        // Turns the IndexOutOfBoundsException from an empty path into NoSuchElementException, so
        // callers see one exception type for either end.
        try {
            return get(0);
        } catch (IndexOutOfBoundsException e) {
            throw new NoSuchElementException();
        }
    }

    public TaintPathNode getLast() throws NoSuchElementException {
        try {
            return get(size() - 1);
        } catch (IndexOutOfBoundsException e) {
            throw new NoSuchElementException();
        }
    }

    private transient volatile int depth = -1;

    public synchronized int getDepth() {
        if (depth == -1) {
            depth = 0;
            // Depth is the largest node depth, not a sum; an empty path yields 0.
            for (TaintPathNode node : this)
                depth = Math.max(depth, node.getDepth());
        }
        return depth;
    }

    private transient volatile TaintFlagTransformation flagOps = null;

    public synchronized TaintFlagTransformation getFlagOps() {
        if (flagOps == null) {
            // Starts from the no-op transformation so an empty path composes to NOOP_SEQUENCE,
            // then folds in each node's operations in path order.
            flagOps = TaintFlagTransformation.NOOP_SEQUENCE;
            for (TaintPathNode node : this) {
                flagOps = TaintFlagTransformation.mk(flagOps, node.getFlagOps());
            }
        }
        return flagOps;
    }

    public void transformFlags(TaintFlagSet flags) {
        // Applies each node's transformation to the given set in place, first node first.
        for (TaintPathNode n : this)
            n.transformFlags(flags);
    }

    public void getPlusFlags(TaintFlagSet result) {
        // Adds every node's plus flags to the caller's set without clearing what it already holds;
        // getMinusFlags does the same for minus flags.
        for (TaintPathNode n : this)
            result.addAll(n.getPlusFlags());
    }

    public void getMinusFlags(TaintFlagSet result) {
        for (TaintPathNode n : this)
            result.addAll(n.getMinusFlags());
    }

    /**
     * NaN marks the confidence as not computed, because any real product, including 0, is a valid
     * result.
     */
    private transient volatile float confidence = Float.NaN;

    public synchronized float getConfidence() {
        if (Float.isNaN(confidence)) {
            confidence = 1.0f;
            // Confidence is the product of node confidences: nodes of 0.9 and 0.5 give 0.45, and
            // an empty path gives 1.0.
            for (TaintPathNode n : this)
                confidence *= n.getConfidence();
        }
        return confidence;
    }

    private transient volatile int vpl = -1;

    public synchronized int getVisiblePathLength() {
        if (vpl < 0) {
            vpl = 0;
            for (TaintPathNode node : this) {
                // Only visible nodes count, so hidden steps do not add to this length.
                if (node.isVisible())
                    vpl++;
            }
        }
        return vpl;
    }

    /**
     * Resets every cache to its sentinel; any mutator that skips this leaves later reads returning
     * values for the old contents.
     */
    private synchronized void dirty() {
        flagOps = null;
        confidence = Float.NaN;
        depth = -1;
        hash = -1;
        vpl = -1;
    }

    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        // Transient caches come back as 0, null and 0.0 rather than their sentinels, so without
        // dirty() depth would read 0 and confidence 0.0 as if already computed.
        stream.defaultReadObject();
        dirty();
    }

    //<editor-fold defaultstate="collapsed" desc="mutators">
    @Override
    public synchronized boolean add(TaintPathNode o) {
        if (o == null)
            throw new NullPointerException();
        // The existing composition is read before the add so it can be extended by the new node
        // rather than recomputed over the whole path.
        TaintFlagTransformation prev = getFlagOps();
        boolean modified = super.add(o);
        if (modified) {
            // dirty() also clears flagOps, so the extended composition is stored right after it.
            dirty();
            flagOps = TaintFlagTransformation.mk(prev, o.getFlagOps());
        }
        return modified;
    }

    @Override
    public void add(int index, TaintPathNode element) {
        if (element == null)
            throw new NullPointerException();
        dirty();
        super.add(index, element);
    }

    @Override
    public TaintPathNode set(int index, TaintPathNode element) {
        if (element == null)
            throw new NullPointerException();
        dirty();
        return super.set(index, element);
    }

    @Override
    public TaintPathNode remove(int index) {
        dirty();
        return super.remove(index);
    }

    @Override
    public boolean remove(Object o) {
        boolean modified = super.remove(o);
        if (modified)
            dirty();
        return modified;
    }

    @Override
    public boolean addAll(int index, Collection<? extends TaintPathNode> c) {
        boolean modified = super.addAll(index, c);
        if (modified)
            dirty();
        return modified;
    }

    @Override
    protected void removeRange(int fromIndex, int toIndex) {
        dirty();
        super.removeRange(fromIndex, toIndex);
    }

    public @Override
    void clear() {
        dirty();
        super.clear();
    }

    public @Override
    boolean addAll(Collection<? extends TaintPathNode> c) {
        boolean modified = super.addAll(c);
        if (modified)
            dirty();
        return modified;
    }

    public @Override
    boolean removeAll(Collection<?> c) {
        boolean modified = super.removeAll(c);
        if (modified)
            dirty();
        return modified;
    }

    public @Override
    boolean retainAll(Collection<?> c) {
        boolean modified = super.retainAll(c);
        if (modified)
            dirty();
        return modified;
    }

    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="comparisons">
    private transient int hash = -1;

    @Override
    public synchronized int hashCode() {
        if (hash == -1)
            hash = super.hashCode();
        return hash;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o);
    }

    public int compareTo(TaintPath o) {
        // Shorter paths sort first, so a 2-node path comes before a 3-node one; paths of equal
        // length are ordered by their first differing node.
        if (size() != o.size())
            return size() - o.size();
        for (int i = 0; i < size(); i++) {
            int result = get(i).compareTo(o.get(i));
            if (result != 0)
                return result;
        }
        return 0;
    }
    //</editor-fold>

    @Override
    public TaintPath clone() {
        // ArrayList.clone copies the element array but shares the node objects.
        TaintPath tp = (TaintPath) super.clone();
        tp.dirty();
        // The copy holds the same nodes in the same order, so the composed flag transformation
        // still applies and is kept; the other caches are recomputed on demand.
        tp.flagOps = flagOps;
        return tp;
    }

    public static TaintPath getEMPTYPATH() {
        return EMPTY_PATH;
    }

    public static void setEMPTYPATH(TaintPath emptyPath) {
        EMPTY_PATH = emptyPath;
    }

    /**
     * Shared empty path returned by TaintPathNode.getSubPath; additions and set throw
     * UnsupportedOperationException, and the capacity calls do nothing.
     */
    private static TaintPath EMPTY_PATH = new TaintPath() {
        private static final long serialVersionUID = -2065989442360501003L;

        public @Override
        TaintPathNode set(int index, TaintPathNode element) {
            throw new UnsupportedOperationException();
        }

        public @Override
        boolean add(TaintPathNode o) {
            throw new UnsupportedOperationException();
        }

        public @Override
        void add(int index, TaintPathNode element) {
            throw new UnsupportedOperationException();
        }

        public @Override
        void trimToSize() {
        }

        public @Override
        void ensureCapacity(int minCapacity) {
        }

        public @Override
        boolean addAll(Collection<? extends TaintPathNode> c) {
            throw new UnsupportedOperationException();
        }

        public @Override
        boolean addAll(int index, Collection<? extends TaintPathNode> c) {
            throw new UnsupportedOperationException();
        }

        // Serializes as EMPTY_PATH_SER, so reading it back yields the shared instance rather than
        // a new empty list.
        private Object writeReplace() {
            return EMPTY_PATH_SER;
        }
    };
    private static Object EMPTY_PATH_SER = new Serializable() {
        private static final long serialVersionUID = 1550067671614729007L;

        private Object readResolve() {
            return EMPTY_PATH;
        }
    };
}
