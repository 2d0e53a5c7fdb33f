package cn.com.solbevel.scan.analyzer.taint.vector;

import cn.com.solbevel.java.rules.flags.ImmutableTaintFlagSet;
import cn.com.solbevel.java.rules.flags.TaintFlagSet;
import cn.com.solbevel.scan.analyzer.taint.model.TaintModel;
import cn.com.solbevel.scan.util.serialization.BackEndSerializable;
import cn.com.solbevel.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Records the paths from a given source to a given sink with
 * different confidence factors. At most TaintModel.Limiters.MAX_PATHS
 * paths are kept, preferring more confident and shorter paths.
 */
public class TaintVector implements Iterable<TaintVector.Path>, Comparable<TaintVector>, BackEndSerializable {
    private TaintNode source;
    private TaintNode sink;

    /**
     * Returns the live list, not a copy. Changes made through it bypass sorting, the MAX_PATHS
     * limit and the cached hash.
     */
    public List<Path> getPaths() {
		return paths;
	}

	/**
     * Full list of taint paths. Paths are sorted in non-increasing order
     * of confidence factor. The list is guaranteed to be deterministically
     * iterable. The size of this list is limited to TaintModel.Limiters.MAX_PATHS,
     * but the list actually has a maxSize of MAX_PATHS+1 to simplify logic.
     */
    private ArrayList<Path> paths = new ArrayList<Path>(TaintModel.Limiters.MAX_PATHS + 1);
    /**
     * Cached hash where 0 means not yet computed; every method here that changes paths resets it.
     * A true hash of 0 is simply recomputed on each call.
     */
    private transient int hashcode = 0;
    
    /**
     * If set to true, shorter paths are preferred. We
     * assume that shorter paths are more likely to be true positives.
     * Some conditions that hold in a local context may no longer hold
     * once a path is longer, and analysis becomes more conservative
     * the longer the path gets. On the other hand, longer paths have
     * more of a chance of being False Negatives if aggressive
     * sanitization is involved, so it might be useful to have the
     * option of keeping longer paths around.
     */
    private static final boolean WANT_SHORTEST_PATH = true;

    /**
     * Floating point fudge factor used to prevent round-off errors from
     * stomping us in path comparisons.
     */
    private static final float FP_FUDGE = 0.001f;

    /**
     * Class to represent a single taint path from source to sink.
     */
    public static final class Path implements Comparable<Path>, Iterable<TaintNode> {

        /**
         * Array of nodes representing the path.
         */
        private TaintNode[] nodes;
        /**
         * The confidence factor for this path.
         * Path nodes may also by themselves have confidence factors.
         */
        private float confidence;
        /**
         * The flagset associated with this path.
         */
        private TaintFlagSet flags;
        
        /**
         * Constructor for path, which extracts path information from a
         * list of nodes.
         * @param nodes Nodes to get path information from.
         * @param confidence Confidence factor for this path.
         * This includes the contribution from all nodes in the path,
         * may take into account size effects, etc.
         * @param flags Taint flags of this path; stored as an immutable copy.
         */
        public Path(List<TaintNode> nodes, float confidence, TaintFlagSet flags) {
            // Nodes are copied into a fresh array, so later changes to the caller's list do not
            // affect this path.
            this.nodes = nodes.toArray(new TaintNode[nodes.size()]);
            this.confidence = confidence;
            this.flags = ImmutableTaintFlagSet.getImmutableTaintFlagSet(flags);
        }

        
        /**
         * Gets the confidence factor from this path (product of all nodes in
         * the path, plus other effects).
         * @return Confidence factor.
         */
        public float getConfidence() {
            return confidence;
        }
        
        /**
         * Gets an aggregate confidence factor from this path (products of all
         * {@code ConfidenceFactor}s of all nodes in the path, ignore the
         * actual confidence).
         *
         * @return Aggregate product of ConfidenceFactors
         */
        public float getCallConfidence() {
            // Multiplies each node's own confidence with those of its direct subnodes only; deeper
            // levels are ignored. A node at 0.9 with subnodes at 0.5 and 0.8 contributes 0.36.
            float callConfidence = 1.0f;
            for (TaintNode node: nodes) {
                callConfidence *= node.getConfidence();
                if (node.hasSubNodes()) {
                    List<TaintNode> subNodeList = node.getSubNodeList();
                    for (TaintNode subNode:subNodeList) {
                        callConfidence *= subNode.getConfidence();
                    }
                }
            }
            return callConfidence;
        }

        /**
         * Sets the set of nodes for this path.
         *
         * @param nodes Taint nodes for this path.
         */
        public void setNodes(TaintNode[] nodes) {
            // The array is kept as given; equality, hash and ordering of this path follow its
            // contents.
            this.nodes = nodes;
        }
        
        /**
         * Obtain the minimum VirtualCallConfidence of all nodes in this path.
         * @return Minimum virtual call confidence.
         */
        public float getMinVirtualCallConfidence() {
            float minConf = 1;
            for (TaintNode node : nodes) {
                minConf = Math.min(minConf, node.getMinVirtualCallConfidence());
            }
            return minConf;
        }

        /**
         * Returns the size of the taint path.
         *
         * @return Path size.
         */
        public int getSize() {
            return nodes.length;
        }
        
        /**
         * Returns a read-only list view of this taint path.
         * @return Read-only view of list.
         */
        public List<TaintNode> list() {
            return Collections.unmodifiableList(Arrays.asList(nodes));
        }

        /**
         * Obtains an iterator view of this path.
         * @return Iterator for this path.
         */
        public Iterator<TaintNode> iterator() {
            return list().iterator();
        }

        /**
         * Returns a string view of this path.
         * @return String representation of this path.
         */
        public String toString() {
            return Arrays.toString(nodes);
        }

        /**
         * Overridden equals from Object.
         * @return True if both paths have equal nodes.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Path path = (Path) o;

            // Equality and hash use the nodes only. Confidence and flags are ignored here but do
            // take part in compareTo.
            return Arrays.equals(nodes, path.nodes);
        }

        /**
         * Overridden hashCode from Object.
         * @return Generated hash code.
         */
        @Override
        public int hashCode() {
            return Arrays.hashCode(nodes);
        }

        /**
         * Compares this TaintPath to the given other path.
         * Returns a negative value if this Path is less than the other path,
         * a positive value if this Path is greater than the other path,
         * and 0 if they compare equal.
         *
         * We assume that less-confident paths are "greater", and shorter
         * paths are "less", as we expect this to make a good dictionary
         * ordering.
         *
         * To avoid floating point roundoff errors stomping all over us,
         * we fudge floating point path confidences in this comparison.
         * (For this purpose only we consider two confidences that differ
         * by less than one part in 1000 to be equal.)
         *
         * @param p The other path to compare.
         * @return Comparison result as specified above.
         * @throws java.lang.NullPointerException
         */
        public int compareTo(Path p) {
            if (p == null) throw new NullPointerException();
            if (p == this) return 0;
            // More confident paths sort first. Confidences within 0.001 count as tied: 0.8 vs
            // 0.8005 falls through to size, while 0.8 vs 0.7 returns -1.
            if ((getConfidence() - p.getConfidence()) > FP_FUDGE) return -1;
            if ((getConfidence() - p.getConfidence()) < -FP_FUDGE) return 1;
            // On a confidence tie shorter paths sort first; sizes are non-negative, so the
            // subtraction cannot overflow.
            int dif = getSize() - p.getSize();
            if (dif != 0) return dif;
            // Sizes are equal here, so minlen is the length of both paths.
            int minlen = Math.min(getSize(), p.getSize());
            for (int i = 0; i < minlen; ++i) {
                int comp = Util.compare(nodes[i], p.nodes[i], 1);
                if (comp != 0) return comp;
            }
            int flagdif = Util.compare(flags, p.flags, 1);
            if (flagdif != 0) return flagdif;

            // dif is 0 at this point, so fully tied paths compare equal.
            return dif;
        }
        
        public void setConfidence(float confidence){
        	this.confidence = confidence;
        }
        
        /**
         * Obtains a reference to the flags object for this path.
         * @return Set of taint flags set by this path.
         */
        public TaintFlagSet getFlags() {
            return flags;
        }

        public void setFlags(TaintFlagSet flags) {
            this.flags = flags;
        }
        
    }

    /**
     * Constructor for TaintVector.
     * @param source Source generating this taint.
     * @param sink Sink reached by this taint.
     */
    public TaintVector(TaintNode source, TaintNode sink) {
        if (source.getRule() == null) {
            throw new IllegalArgumentException("Source has no rule: " + source);
        }
        if (sink.getRule() == null) {
            throw new IllegalArgumentException("Sink has no rule: " + sink);
        }
        this.source = source;
        this.sink = sink;
    }
    
    /**
     * Obtains the confidence for the best path in this taint vector.
     * @return Confidence of best path.
     */
    public float getConfidence() {
        // Scans every path rather than taking index 0, because with the fudge 0.8 with 2 nodes
        // sorts before 0.8005 with 3 nodes. An empty vector reports 0.
        float maxConf = 0;
        for (Path path : paths) {
            maxConf = Math.max(maxConf, path.getConfidence());
        }
        return maxConf;
    }
    
    /**
     * Obtains the VirtualCallConfidence of this vector: the largest
     * path minimum, bounded by the source and sink minimums.
     * @return Virtual call confidence for this vector.
     */
    public float getMinVirtualCallConfidence() {
        // Largest per-path minimum, then capped by source and sink. Path minimums 0.5 and 0.7 with
        // a source at 0.6 give 0.6; no paths gives 0.
        float minConf = 0;
        for (Path path : paths) {
            minConf = Math.max(minConf, path.getMinVirtualCallConfidence());
        }
        minConf = Math.min(minConf, source.getMinVirtualCallConfidence());
        minConf = Math.min(minConf, sink.getMinVirtualCallConfidence());
        return minConf;
    }

    /**
     * Iterator over the various taint paths in this vector. These are guaranteed
     * to be accessed in a deterministic order.
     * @return Path iterator.
     */
    public Iterator<Path> iterator() {
        return paths.iterator();
    }

    /**
     * Removes the given path from the taint vector.
     * @param path Path to remove.
     */
    public void removePath(Path path) {
        hashcode = 0;
        paths.remove(path);
    }

    /**
     * Gets path with highest {@code Path.getConfidence()}
     * Returns null if no paths exist.
     * @return Highest confidence path.
     */
    public Path getBestPath() {
        // Index 0 sorts first: most confident within the fudge, then shortest.
        return paths.isEmpty() ? null : paths.get(0);
    }

    /**
     * Gets path with lowest {@code Path.getConfidence()}
     * Returns null if no paths exist.
     * @return Lowest confidence path.
     */
    public Path getWorstPath() {
        return paths.isEmpty() ? null : paths.get(paths.size() - 1);
    }

    /**
     * Returns count of the number of paths in this taint vector.
     *
     * @return number of paths in this taint vector.
     */
    public int getPathCount() {
        return paths.size();
    }

    /**
     * Gets source of this taint vector.
     * @return TaintVector source.
     */
    public TaintNode getSource() {
        return source;
    }

    /**
     * Gets sink of this taint vector.
     * @return TaintVector sink.
     */
    public TaintNode getSink() {
        return sink;
    }

    /**
     * Tells us whether a path of the given length may be added to this taint vector.
     *
     * @param pathLength Length of path, including source and sink.
     * @param confidence Confidence of path.
     * @return False if inserting this path is guaranteed to fail, true otherwise.
     */
    public boolean pathMayBeAdded(int pathLength, float confidence) {
        // Below the limit every path is accepted. At the limit the candidate is weighed against
        // the current worst path with the same 0.001 fudge as Path.compareTo.
        if (paths.size() < TaintModel.Limiters.MAX_PATHS) {
            return true;
        }
        Path lastPath = getWorstPath();
        float confdiff = confidence - lastPath.getConfidence();
        if (confdiff > FP_FUDGE) {
            return true;
        }
        if (confdiff < -FP_FUDGE) {
            return false;
        }
        if (WANT_SHORTEST_PATH) {
            // On a confidence tie, pathLength - 2 discounts the source and sink that pathLength
            // includes. With a worst size of 3, pathLength 6 is refused and 5 may pass. True does
            // not promise addPath will keep it, since node order can still decide.
            if (lastPath.getSize() < pathLength - 2) return false;
        }
        return true;
    }
    
    /**
     * Adds a given path to the taint vector. This path may not be added if
     * it is not more likely than existing paths in the vector.
     * 
     * @param path Path information.
     * @param pathConfidence Confidence for the path.
     * @return True if path is added, false otherwise.
     */
    public boolean addPath(List<TaintNode> path, float pathConfidence, TaintFlagSet pathFlags) {
        Path newPath = new Path(path, pathConfidence, pathFlags);
        // Below the limit the path is always stored, even if an equal one is already present. The
        // trim below keeps the size from passing MAX_PATHS.
        if (paths.size() != TaintModel.Limiters.MAX_PATHS) {
            addPath(newPath);
            return true;
        }
        // We want to preserve the MAX_PATHS "most accurate" paths.
        Path currentWorst = getWorstPath();
        // A path that sorts after the worst one would be trimmed anyway, so the list is left
        // untouched.
        if (newPath.compareTo(currentWorst) > 0) {
            return false;
        }
        // Insert, sort, then drop the last; the list briefly holds MAX_PATHS+1, which the initial
        // capacity covers. Collections.sort is stable and the new path is appended last, so on a
        // full tie with the worst path it is the one dropped. contains then matches by nodes only.
        addPath(newPath);
        paths.remove(paths.size() - 1);
        return paths.contains(newPath);
    }

    private void addPath(Path newPath) {
        paths.add(newPath);
        Collections.sort(paths);
        hashcode = 0;
    }

    /**
     * Common-sense implementation of equals for this type.
     * @param o Object to compare to.
     * @return True if objects are equal, false otherwise.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TaintVector)) return false;

        final TaintVector taintVector = (TaintVector) o;

        // Equality needs the same path count, an equal source and every path of the other vector
        // present here; the sink is not compared.
        if (paths.size() != taintVector.paths.size()) return false;
        if (!source.equals(taintVector.source)) return false;
        return paths.containsAll(taintVector.paths);
    }
    
    /**
     * Common-sense implementation of hashCode.
     * @return Hash code.
     */
    public int hashCode() {
        if (hashcode == 0) {
            // Built from the source and the path count, since equals ignores path order; the sink
            // is not hashed, matching equals.
            hashcode = source.hashCode();
            hashcode = 29 * hashcode + paths.size();
        }
        return hashcode;
    }

    /**
     * Comparator for taint vectors. Compares by source, then sink,
     * then paths.
     * @param o Object to compare to.
     * @return A negative value if this vector sorts before o, 0 if they are equal,
     * or a positive value if o sorts before this vector.
     */
    public int compareTo(@NotNull TaintVector o) {
        if (this == o) {
            return 0;
        }
        int cmp;
        // Order: source, then sink, then the sorted path lists.
        if ((cmp = Util.compare(source, o.source, 1)) != 0) {
            return cmp;
        }
        if ((cmp = Util.compare(sink, o.sink, 1)) != 0) {
            return cmp;
        }
        if ((cmp = Util.compare(paths, o.paths, 1, true)) != 0) {
            return cmp;
        }
        return 0;
    }

}
