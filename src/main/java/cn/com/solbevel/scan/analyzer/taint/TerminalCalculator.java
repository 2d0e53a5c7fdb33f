/*
 * Computes, for a node of the taint model, the terminal nodes reachable within a depth limit, with
 * a short summary per terminal of depth, length, confidence and taint-flag effects.
 * calcTerminalSet walks each link of a linked node and recurses into the link's target with one
 * less depth. It then folds the link's flag transformation and confidence into every summary found
 * downstream. mergePathInfo caps the summaries kept per terminal. TerminalSetCache memoises
 * finished sets per node key and depth, optionally spilling them to CacheManagerService. Terminals
 * are interned per (terminal node, path node) pair and given reusable integer ids, which can be
 * looked up through terminalsByIndex.
 */
package cn.com.solbevel.scan.analyzer.taint;

import cn.com.solbevel.java.cache.CacheManagerService;
import cn.com.solbevel.java.common.ReloadingConfigHolder;
import cn.com.solbevel.java.rules.TaintConditionEvaluator;
import cn.com.solbevel.java.rules.flags.ImmutableTaintFlagSet;
import cn.com.solbevel.java.rules.flags.TaintFlagSet;
import cn.com.solbevel.java.rules.flags.TaintFlagTransformation;
import cn.com.solbevel.java.util.LoggerUtil;
import cn.com.solbevel.scan.analyzer.taint.model.Link;
import cn.com.solbevel.scan.analyzer.taint.model.LinkedNode;
import cn.com.solbevel.scan.analyzer.taint.model.Node;
import cn.com.solbevel.scan.analyzer.taint.model.NodeType;
import cn.com.solbevel.scan.analyzer.taint.model.TaintModel;
import cn.com.solbevel.scan.analyzer.taint.model.TaintPathNode;
import cn.com.solbevel.scan.analyzer.taint.model.TerminalNode;
import cn.com.solbevel.scan.ir.util.memory.ReferenceFactory;
import cn.com.solbevel.scan.util.Parallelizer;
import cn.com.solbevel.scan.util.Ref;
import cn.com.solbevel.scan.util.Timer;
import cn.com.solbevel.scan.util.collections.TightMap;
import cn.com.solbevel.util.Util;

import com.google.common.collect.MapMaker;

import java.io.Serializable;
import java.lang.ref.Reference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;

/**
 * Utility class for finding TAS/PathInfo data.
 */
public class TerminalCalculator {
    private final TaintModel model;
    private final TerminalSetCache terminalSetCache;

    public TerminalCalculator(TaintModel model) {
        this.model = model;
        terminalSetCache = new TerminalSetCache(this);
    }

    /**
     * A range of zero would only yield the shared EMPTY_TAS, so callers must ask for at least one
     * step.
     */
    TerminalSet getTerminalAttributeSet(Node attr, int range) {
        assert range != 0;
        return calcTerminalSet(attr, range);
    }

    private TerminalSet calcTerminalSet(Node node, int range) {
        // The forced-end flag makes this and every enclosing call return null without caching, so
        // the whole walk unwinds.
        if (ReloadingConfigHolder.isDataFlowResultEndForce()) {
            LoggerUtil.getLogger().error("结果输出超时,数据流结果输出内部跳过");
            return null;
        }
        if (node instanceof TerminalNode) {
            //! All terminal nodes are necessarily leaves, and so no further work is required.
            return null;
        } else if (range == 0) {
            // Depth limit reached.
            return EMPTY_TAS;
        }

        // A cache hit skips the walk; a miss also happens when a spilled entry can no longer be
        // read back.
        TerminalSet cached = terminalSetCache.checkCache(node, range);

        if (cached != null) return cached;

        // Every non-terminal node reaching this point is assumed to be a LinkedNode.
        LinkedNode lnode = (LinkedNode)node;
        Timer.incrementCounter("Taint.calcTerminalSet");
        TerminalSet result = new TerminalSet();

        for (Link link : lnode) {
            Node next = link.getTarget(model);

            if (next == null) continue;

            int spLen = link.getTaintPath().getVisiblePathLength();
            float linkConfidence = link.getTaintPath().getConfidence();
            TaintFlagTransformation tx = link.getTaintPath().getFlagOps();
            TaintFlagSet linkModSetPlus = tx.getPlusFlags();
            TaintFlagSet linkModSetMinus = tx.getMinusFlags();

            // For a sink node the link flags are applied before the downstream summary, and for
            // any other node after it.
            boolean after = (lnode.getType() != NodeType.SINK);

            TerminalSet nextSet = calcTerminalSet(next, range - 1);

            if (nextSet != null) {
                for (Map.Entry<Terminal, TerminalPathInfo[]> iter : nextSet.pathInfo.entrySet()) {
                    Terminal ta = iter.getKey();
                    TerminalPathInfo[] tpis = iter.getValue();
                    for (TerminalPathInfo tpi : tpis) {
                        // Entries recorded deeper than the remaining range are dropped, so a set
                        // cached for a larger range is not reused beyond its limit.
                        if (tpi.shortestDepth <= range) {
                            TaintFlagSet pp = new TaintFlagSet();
                            TaintFlagSet mm = new TaintFlagSet();

                            // When the link applies after the downstream path, its own plus and
                            // minus flags override the downstream ones. Example: downstream plus
                            // {A} and link minus {A} gives pp without A and mm with A.
                            if (after) {
                                pp.addAll(tpi.taintFlagModsPlus);
                                mm.addAll(tpi.taintFlagModsMinus);
                                pp.addAll(linkModSetPlus);
                                mm.addAll(linkModSetMinus);
                                pp.removeAll(linkModSetMinus);
                                mm.removeAll(linkModSetPlus);
                            } else {
                                pp.addAll(linkModSetPlus);
                                mm.addAll(linkModSetMinus);
                                pp.removeAll(tpi.taintFlagAllPathsMinus);
                                mm.removeAll(tpi.taintFlagAllPathsPlus);
                                pp.addAll(tpi.taintFlagModsPlus);
                                mm.addAll(tpi.taintFlagModsMinus);
                            }

                            TaintFlagSet sp = new TaintFlagSet();
                            TaintFlagSet sm = new TaintFlagSet();
                            if (after) {
                                sp.addAll(tpi.taintFlagAllPathsPlus);
                                sm.addAll(tpi.taintFlagAllPathsMinus);
                                sp.addAll(linkModSetPlus);
                                sm.addAll(linkModSetMinus);
                                sp.removeAll(linkModSetMinus);
                                sm.removeAll(linkModSetPlus);
                            } else {
                                sp.addAll(linkModSetPlus);
                                sm.addAll(linkModSetMinus);
                                sp.removeAll(tpi.taintFlagAllPathsMinus);
                                sm.removeAll(tpi.taintFlagAllPathsPlus);
                                sp.addAll(tpi.taintFlagAllPathsPlus);
                                sm.addAll(tpi.taintFlagAllPathsMinus);
                            }

                            // On the sink side, a terminal with a condition is kept only if the
                            // condition can hold for the flags that are sure to be set and not
                            // possibly cleared.
                            if (!after && ta.conditional != null) {
                                TaintFlagSet core = new TaintFlagSet(sp);
                                core.removeAll(mm);
                                if (!ta.conditional.isSatisfiable(core, null)) continue;
                            }

                            // Depth grows by one, length by the link's visible path length, and
                            // confidence multiplies: a downstream 0.8 over a link of 0.5 gives
                            // 0.4.
                            mergePathInfo(result, ta, new TerminalPathInfo(tpi.shortestDepth + 1, tpi.shortestLength + spLen, tpi.maxConfidence * linkConfidence, pp, mm, sp, sm));
                        }
                    }
                }
            } else {
                // A terminal target yields null here, so this link alone forms a path of depth 1.
                // A non-terminal target yields null only when the forced end is set.
                if (!(next instanceof TerminalNode)) return null;
                assert next instanceof TerminalNode;
                // For a direct terminal, the link's own flags are both the may-flags and the
                // all-paths flags.
                mergePathInfo(result, mkTerminal(link, (TerminalNode) next), new TerminalPathInfo(1, spLen, linkConfidence, linkModSetPlus, linkModSetMinus, linkModSetPlus, linkModSetMinus));
            }
        }

        // The set already stored for this slot is returned if another thread got there first.
        return terminalSetCache.addToCache(lnode, range, result);
    }


    /* package */
    static class TerminalPathInfo implements Serializable {
        /**
         * Fewest links from the node to the terminal over the paths folded into this entry.
         */
        public final int shortestDepth;
        /**
         * Smallest summed visible path length over the folded paths.
         */
        public final int shortestLength;
        public final float maxConfidence;
        /**
         * Flags set or cleared on at least one folded path; merging takes the union.
         */
        public final TaintFlagSet taintFlagModsPlus;
        public final TaintFlagSet taintFlagModsMinus;
        /**
         * Flags set or cleared on every folded path; merging takes the intersection, so these sets
         * stay disjoint.
         */
        public final TaintFlagSet taintFlagAllPathsPlus;
        public final TaintFlagSet taintFlagAllPathsMinus;

        private TerminalPathInfo(int depth, int length, float maxConfidence, TaintFlagSet taintFlagModsPlus, TaintFlagSet taintFlagModsMinus, TaintFlagSet allPathsPlus, TaintFlagSet allPathsMinus) {
            this.shortestDepth = depth;
            this.shortestLength = length;
            this.maxConfidence = maxConfidence;
            this.taintFlagModsPlus = ImmutableTaintFlagSet.getImmutableTaintFlagSet(taintFlagModsPlus);
            this.taintFlagModsMinus = ImmutableTaintFlagSet.getImmutableTaintFlagSet(taintFlagModsMinus);
            this.taintFlagAllPathsPlus = ImmutableTaintFlagSet.getImmutableTaintFlagSet(allPathsPlus);
            this.taintFlagAllPathsMinus = ImmutableTaintFlagSet.getImmutableTaintFlagSet(allPathsMinus);
            assert mutuallyExclusive(allPathsPlus, allPathsMinus) : "+: " + allPathsPlus + ", -: " + allPathsMinus;
        }

        private boolean mutuallyExclusive(TaintFlagSet allPathsPlus, TaintFlagSet allPathsMinus) {
            TaintFlagSet x = new TaintFlagSet(allPathsPlus);
            x.retainAll(allPathsMinus);
            return x.isEmpty();
        }

        @Override
        public String
        toString() {
            return "" +
                    shortestDepth +
                    "/" + shortestLength +
                    "/" + maxConfidence +
                    "/" + taintFlagModsPlus +
                    "/" + taintFlagModsMinus +
                    "/" + taintFlagAllPathsPlus +
                    "/" + taintFlagAllPathsMinus;
        }
    }

    /**
     * Equality stays the default identity, and hashCode returns the id. This works as a map key
     * because mkTerminal hands out one instance per key.
     */
    public static final class Terminal implements Comparable<Terminal> {
        public final int id;
        public final TerminalNode node;
        public final TaintPathNode tpn;
        public final TaintConditionEvaluator.PartialEvaluation conditional;

        private Terminal(int id, TerminalNode node, TaintPathNode tpn, TaintConditionEvaluator.PartialEvaluation conditional) {
            this.id = id;
            this.node = node;
            this.tpn = tpn;
            this.conditional = conditional;
        }

        @Override
        public String
        toString() {
            return "" + id + ":" + tpn;
        }

        /**
         * The id is left out of the order, so two terminals differing only by id compare as equal.
         */
        @Override
        public int compareTo(@NotNull Terminal o) {
            int fieldcmp;

            if ((fieldcmp = Util.compare(node, o.node, 1)) != 0) return fieldcmp;
            if ((fieldcmp = Util.compare(tpn, o.tpn, 1)) != 0) return fieldcmp;
            if ((fieldcmp = Util.compare(conditional, o.conditional, 1)) != 0) return fieldcmp;

            return 0;
        }

        @Override
        public int hashCode() {
            return id;
        }
    }


    /**
     * The special values "null" and "EMPTY_TAS", used in the calcTerminalSet
     * code, indicate specific things -- "null" is "This node is a terminal",
     * while "EMPTY_TAS" is "The depth limit was reached".
     */
    public static class TerminalSet implements Serializable {
        /**
         * Each value holds at most TPI_PER_TERM entries, ordered by descending confidence.
         */
        private final Map<Terminal, TerminalPathInfo[]> pathInfo = new TightMap.Linked<>();

        private TerminalSet() {
        }

        public Set<Terminal> getTerminalAttributes() {
            return pathInfo.keySet();
        }

        public TerminalPathInfo[] getTerminalPathInfo(Terminal ta) {
            return pathInfo.get(ta);
        }
    }


    /**
     * One shared instance returned at the depth limit; entries are only ever added to freshly
     * built sets, so it stays empty.
     */
    private static final TerminalSet EMPTY_TAS = new TerminalSet();
    private static final int TPI_PER_TERM = 5;

    /**
     * For a given terminal, retain at most TPI_PER_TERM TerminalPathInfo values, sorted by
     * descending confidence.  Entries of equal confidence are merged, and any overflow is
     * merged into the last retained entry.
     *
     * @param ts       TerminalSet that is being added to
     * @param term     new Terminal to add to the TerminalSet
     * @param newTpi   new TerminalPathInfo to add to the Terminal
     */
    private static void mergePathInfo(TerminalSet ts, Terminal term, TerminalPathInfo newTpi) {
        TerminalPathInfo[] existingTpis = ts.pathInfo.get(term);

        if (existingTpis != null) {
            ArrayList<TerminalPathInfo> newTpis = new ArrayList<>(Arrays.asList(existingTpis));
            newTpis.add(newTpi);
            Collections.sort(newTpis, TPI_CONFIDENCE_COMPARATOR);
            // The index does not advance after a merge, so the merged entry is compared again with
            // its new neighbour. Example: confidences 0.9, 0.8, 0.7, 0.6, 0.55, 0.5 differ, so no
            // merge happens until i is 4. At that point the fifth and sixth entries are merged
            // into one of confidence 0.55, leaving five.
            for (int i = 0; i < newTpis.size() - 1; /*handled below*/) {
                TerminalPathInfo c = newTpis.get(i), n = newTpis.get(i + 1);
                if (c.maxConfidence != n.maxConfidence && i + 1 != TPI_PER_TERM) {
                    i++;
                    continue;
                }
                newTpis.set(i, mergeTpis(c, n));
                newTpis.remove(i + 1);
            }
            assert (newTpis.size() <= TPI_PER_TERM);

            ts.pathInfo.put(term, newTpis.toArray(new TerminalPathInfo[newTpis.size()]));
        } else {
            ts.pathInfo.put(term, new TerminalPathInfo[]{newTpi});
        }
    }

    /**
     * Keeps the best depth, length and confidence of the two, and the union of the may-flags and
     * intersection of the all-paths flags.
     */
    private static TerminalPathInfo mergeTpis(TerminalPathInfo a, TerminalPathInfo b) {
        TaintFlagSet pp = new TaintFlagSet(a.taintFlagModsPlus);
        TaintFlagSet mm = new TaintFlagSet(a.taintFlagModsMinus);
        TaintFlagSet sp = new TaintFlagSet(a.taintFlagAllPathsPlus);
        TaintFlagSet sm = new TaintFlagSet(a.taintFlagAllPathsMinus);

        pp.addAll(b.taintFlagModsPlus);
        mm.addAll(b.taintFlagModsMinus);
        sp.retainAll(b.taintFlagAllPathsPlus);
        sm.retainAll(b.taintFlagAllPathsMinus);

        return new TerminalPathInfo(Math.min(b.shortestDepth, a.shortestDepth), Math.min(b.shortestLength, a.shortestLength), Math.max(b.maxConfidence, a.maxConfidence), pp, mm, sp, sm);
    }

    /**
     * Comparator for sorting lists of TerminalPathInfo values by descending confidence
     */
    private static final Comparator<TerminalPathInfo> TPI_CONFIDENCE_COMPARATOR = new Comparator<TerminalPathInfo>() {
        @Override
        public int compare(TerminalPathInfo o1, TerminalPathInfo o2) {
            return -Float.compare(o1.maxConfidence, o2.maxConfidence);
        }
    };

    Terminal mkTerminal(Link link, TerminalNode n) {
        // For a sink the terminal is identified by the last node of the link's path, otherwise by
        // the first.
        TaintPathNode l = (n.getType() == NodeType.SINK) ? link.getTaintPath().getLast() :
                link.getTaintPath().getFirst();

        Pair<TerminalNode, TaintPathNode> key = Pair.of(n, l);
        Terminal result = terminals.get(key);

        if (result != null)
            return result;
        else {
            // Ids from terminals that lost a concurrent store are reused before new ones are drawn
            // from the counter.
            Integer id = freeTerminalIDpool.poll();
            if (id == null) id = terminalCounter.getAndIncrement();
            // The link's condition is not part of the key, so the stored terminal keeps the
            // condition of whichever link stored it.
            Terminal attempt = new Terminal(id, n, l, link.getConditional());
            result = Parallelizer.competitiveCacheStore(terminals, key, attempt);
            // Only the stored instance is indexed; a losing attempt returns its id to the pool.
            if (result == attempt)
                terminalsByIndex.put(id, attempt);
            else
                freeTerminalIDpool.offer(id);

            return result;
        }
    }

    public Terminal getTerminalByIndex(int id) {
        return terminalsByIndex.get(id);
    }

    public void cleanup() {
        terminalSetCache.cleanup();
    }

    private ConcurrentMap<Pair<TerminalNode, TaintPathNode>, Terminal> terminals = new ConcurrentHashMap<>();
    private ConcurrentMap<Integer, Terminal> terminalsByIndex = new ConcurrentHashMap<>();
    private ConcurrentLinkedQueue<Integer> freeTerminalIDpool = new ConcurrentLinkedQueue<>();
    private AtomicInteger terminalCounter = new AtomicInteger(0);

    private static class TerminalSetCache {

        /**
         * Holds the set through a reference from ReferenceFactory that may be cleared. When it is
         * cleared, get reloads the set from CacheManagerService by key.
         */
        private static class TerminalSetRef implements Ref<TerminalSet> {

            private Reference<TerminalSet> ref;
            private Long key;

            private TerminalSetRef(TerminalSet data, Long key) {
                this.ref = ReferenceFactory.createReference(data);
                this.key = key;
            }

            @Override
            public TerminalSet get() {
                TerminalSet result = ref.get();
                if (result == null) {
                    // Without a key there is no spilled copy to reload.
                    if (key == null) return null;
                    try {
                        result = CacheManagerService.readTerminalSet(key);
                    } catch (Exception e) {
                        // an unreadable entry is treated as missing
                    }
                    // The new reference may wrap null when the read failed; the next get then
                    // tries the read again.
                    ref = ReferenceFactory.createReference(result);
                }
                return result;
            }
        }

        /**
         * Static, so spill keys are distinct across every cache in the process.
         */
        private static AtomicLong serializeIDCounter = new AtomicLong();

        /**
         * Striped locks guard slot writes, so threads storing different nodes rarely wait on each
         * other.
         */
        private static final int LOCK_COUNT = 257;
        private final ArrayList<Lock> bloomLocks = new ArrayList<>(LOCK_COUNT);

        {
            for (int i = 0; i < LOCK_COUNT; i++) {
                bloomLocks.add(new ReentrantLock());
            }
        }

        private TerminalSetCache(TerminalCalculator calculator) {
            if (swapTerminalSetData) {
                terminalMap = new ConcurrentHashMap<>();
                CacheManagerService.initTerminalSetCache(calculator);
            } else {
                // Without spilling, weak values let a node's whole list be dropped once nothing
                // else holds it.
                terminalMap = new MapMaker().weakValues().makeMap();
            }
        }

        /**
         * Each list is fixed at MAX_CHAIN_DEPTH - 1 slots, with index range - 1, so a range must
         * lie between 1 and that size.
         */
        private ConcurrentMap<LinkedNode.HashKey, List<Ref<TerminalSet>>> terminalMap;

        public TerminalSet checkCache(Node node, int range) {
            if (!(node instanceof LinkedNode)) return null;

            LinkedNode.HashKey ref = ((LinkedNode) node).getHashKey();
            List<Ref<TerminalSet>> ch = terminalMap.get(ref);

            // A list shorter than the range, or an empty slot, counts as a miss.
            if (ch != null && range <= ch.size()) {

                Ref<TerminalSet> chref = ch.get(range - 1);

                if (chref != null) {
                    return chref.get(); // could return null, if the referenced data was collected
                }
            }

            return null;
        }

        public TerminalSet addToCache(LinkedNode node, int range, TerminalSet ts) {
            LinkedNode.HashKey ref = node.getHashKey();
            // Arrays.asList gives a fixed-size list whose slots can be set but not added to.
            List<Ref<TerminalSet>> ch = Parallelizer.competitiveCacheStore(terminalMap, ref, Arrays.asList(new Ref[TaintModel.Limiters.MAX_CHAIN_DEPTH - 1]));
            Ref<TerminalSet> chref = ch.get(range - 1);
            TerminalSet stored = (chref != null) ? chref.get() : null;
            if (stored != null) return stored;
            // The remainder lies between -256 and 256 even when hashCode plus range wraps, so abs
            // gives a valid index: a hash of -10 with range 3 gives 7.
            Lock elementLock = bloomLocks.get(Math.abs((ref.hashCode() + range) % LOCK_COUNT));
            elementLock.lock();
            try {
                // Checked again under the lock, so only the first readable set stored for a slot
                // survives.
                chref = ch.get(range - 1);
                stored = (chref != null) ? chref.get() : null;
                if (stored == null) {
                    ch.set(range - 1, createTerminalSetRef(ts));
                } else
                    return stored;
            } finally {
                elementLock.unlock();
            }

            return ts;
        }

        private Ref<TerminalSet> createTerminalSetRef(TerminalSet ts) {
            // When spilling, the set is written out under a fresh key, and the reference may later
            // be cleared and reloaded.
            if (swapTerminalSetData) {
                Long key = serializeIDCounter.getAndIncrement();
                TerminalSetRef ref = new TerminalSetRef(ts, key);
                CacheManagerService.writeTerminalSet(key, ts);
                return ref;
            } else {
                return new Ref.Simple<>(ts);
            }
        }

        public void cleanup() {
            CacheManagerService.closeTerminalSetCache();
        }
    }

    private static boolean swapTerminalSetData = true;

}
