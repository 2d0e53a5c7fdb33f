/*
 * Turns the taint model's candidate issues into the final list of taint propagation issues. Worker
 * threads take root issues from one shared iterator and run a depth-first search outward from both
 * ends until both reach terminal nodes. Each complete path is recorded in a UniqueIssue keyed by
 * its source and sink terminals. The search keeps a spliced linked list of flag operations and
 * uses terminal reachability data to prune branches that cannot yield an acceptable path. Once all
 * workers finish, caches are dropped, multi-part issues are chained or removed, and the rest are
 * merged by context-insensitive terminals and sorted.
 */
package cn.com.solbevel.scan.analyzer.taint;

import cn.com.solbevel.java.common.ReloadingConfigHolder;
import cn.com.solbevel.java.common.SkyCSharpConfig;
import cn.com.solbevel.java.progress.ProgressUtil;
import cn.com.solbevel.java.rules.DataflowSinkSourceRule;
import cn.com.solbevel.java.rules.GlobalClassRule;
import cn.com.solbevel.java.rules.SKYRule;
import cn.com.solbevel.java.rules.Sink;
import cn.com.solbevel.java.rules.SinkSourceRule;
import cn.com.solbevel.java.rules.SourceRule;
import cn.com.solbevel.java.rules.TaintConditionEvaluator;
import cn.com.solbevel.java.rules.VulnerabilityRule;
import cn.com.solbevel.java.rules.flags.TaintFlag;
import cn.com.solbevel.java.rules.flags.TaintFlagSet;
import cn.com.solbevel.java.rules.flags.TaintFlagTransformation;
import cn.com.solbevel.java.rules.script.template.TemplateUtil;
import cn.com.solbevel.java.util.LoggerUtil;
import cn.com.solbevel.java.util.ProjectUtil;
import cn.com.solbevel.messaging.MessageManager;
import cn.com.solbevel.scan.analyzer.taint.model.GlobalProfile;
import cn.com.solbevel.scan.analyzer.taint.model.Link;
import cn.com.solbevel.scan.analyzer.taint.model.LinkedNode;
import cn.com.solbevel.scan.analyzer.taint.model.Node;
import cn.com.solbevel.scan.analyzer.taint.model.SMTargetedLink;
import cn.com.solbevel.scan.analyzer.taint.model.SinkTerminal;
import cn.com.solbevel.scan.analyzer.taint.model.TaintModel;
import cn.com.solbevel.scan.analyzer.taint.model.TaintPath;
import cn.com.solbevel.scan.analyzer.taint.model.TaintPathNode;
import cn.com.solbevel.scan.analyzer.taint.model.TerminalNode;
import cn.com.solbevel.scan.analyzer.taint.vector.InNode;
import cn.com.solbevel.scan.analyzer.taint.vector.OutNode;
import cn.com.solbevel.scan.analyzer.taint.vector.PassthroughNode;
import cn.com.solbevel.scan.analyzer.taint.vector.TaintNode;
import cn.com.solbevel.scan.analyzer.taint.vector.TaintVector;
import cn.com.solbevel.scan.backend.BackEnd;
import cn.com.solbevel.scan.ir.util.memory.IRRef;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.SingletonMeta;
import cn.com.solbevel.scan.metadata.StorageMeta;
import cn.com.solbevel.scan.model.AccessPath;
import cn.com.solbevel.scan.util.Parallelizer;
import cn.com.solbevel.scan.util.Timer;
import cn.com.solbevel.scan.util.Twin;
import cn.com.solbevel.util.Util;

import com.google.common.collect.MapMaker;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.collections4.iterators.IteratorChain;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;

/**
 * Create one instance per model and call calculateIssues once. That call nulls the caches and the
 * terminal calculator and clears the model, so a second call would fail.
 */
public final class IssueCalculator {
    private static final boolean IC_DEBUG = false;
    /**
     * Timer counter raised once per distinct reported source/sink key in calculateIssues.
     */
    public static final String ISSUE_COUNTER = "Taint.issueCount";
    private final TaintModel model;
    /**
     * Shared by all workers while searching, then tidied, completed and drained by
     * calculateIssues.
     */
    private final UniqueIssueSet issues = new UniqueIssueSet();
    /**
     * Per-node flag operation lists built from each node's transformation. The map has weak keys,
     * so entries go once a node is no longer reachable, and Guava compares weak keys by identity.
     */
    private ConcurrentMap<TaintPathNode, FlagOpList> flagListCache = new MapMaker().weakKeys().makeMap();
    /**
     * Gives terminal reachability sets and builds Terminal keys from links. It is released after
     * the worker phase.
     */
    private TerminalCalculator tc;
    /**
     * Ensures that each visible TaintPathNode maps to a single TaintNode, shared by every path and
     * thread that passes through it.
     */
    private ConcurrentHashMap<TaintPathNode, TaintNode> taintNodeMap = new ConcurrentHashMap<TaintPathNode, TaintNode>();

    /**
     * Thirty minutes in milliseconds (30 * 60 * 1000 = 1,800,000). A root issue whose expansion
     * takes longer is reported in minutes.
     */
    private static final long LONG_RUNNING_PROCESS = 30 * 60 * 1000L;

    /**
     * Static, so the limit of twenty reported worker exceptions covers every calculator in the
     * process, not each instance.
     */
    private static AtomicInteger exceptionCount = new AtomicInteger(0);

    /**
     * Collects every path found between one source terminal and one sink terminal. During chaining
     * it can also hold secondary issues that are reported as inductions of the main one.
     */
    private static final class UniqueIssue implements Comparable<UniqueIssue> {
        /**
         * Stays null until the first path is added. Issues that never receive a path are dropped
         * by tidy and skipped when results are grouped.
         */
        private TaintVector dataflow;
        public final TerminalCalculator.Terminal source;
        public final TerminalCalculator.Terminal sink;

        /**
         * Created on first use and capped at MAX_SECONDARIES entries. Any further secondaries are
         * ignored.
         */
        private List<UniqueIssue> secondaries = null;
        private String secondaryReportString;

        /**
         * Built once by getVulnerability and returned on every later call.
         */
        private TaintPropagationIssue vulnObj = null;

        private UniqueIssue(TerminalCalculator.Terminal source, TerminalCalculator.Terminal sink) {
            if (source == null) {
                throw new NullPointerException();
            }
            if (sink == null) {
                throw new NullPointerException();
            }

            this.source = source;
            this.sink = sink;
        }

        /**
         * The caller's list is changed: its first and last nodes are taken off as the path's
         * source and sink endpoints, and only the middle is passed to the vector. The first call
         * fixes the vector's endpoints, and later calls keep them. Synchronized because several
         * workers can reach the same terminal pair.
         */
        public synchronized boolean addPath(List<TaintNode> path, float confidence, TaintFlagSet flags) {
            TaintNode pathSource = path.remove(0);
            TaintNode pathSink = path.remove(path.size() - 1);
            if (dataflow == null) {
                dataflow = new TaintVector(pathSource, pathSink);
            }

            return dataflow.addPath(path, confidence, flags);
        }

        public TaintVector getDataflow() {
            return dataflow;
        }

        /**
         * Lets the search prune a branch before walking it. With no dataflow yet any path may be
         * added. Otherwise the vector decides from the lower bound on length and the upper bound
         * on confidence.
         */
        public synchronized boolean pathMayBeAdded(int len, float conf) {
            if (dataflow != null && !dataflow.pathMayBeAdded(len, conf)) {
                return false;
            }
            return true;
        }

        public void addSecondary(UniqueIssue secondary) {
            if (secondaries == null)
                secondaries = new LinkedList<UniqueIssue>();

            if (secondaries.size() < TaintModel.Limiters.MAX_SECONDARIES) {
                secondaries.add(secondary);
            }
        }

        public void setSecondaryReportString(String secondaryReportString) {
            this.secondaryReportString = secondaryReportString;
        }

        /**
         * An issue is partial when its sink rule needs more than one sink or any sources, or when
         * its source is a chained SourceRule. Partial issues must be completed by
         * completePartialVulns or they are removed.
         */
        public boolean isPartial() {
            SKYRule sourceRule = source.node.getRule();
            SKYRule sinkRule = sink.node.getRule();
            if (sinkRule instanceof SinkSourceRule && (((SinkSourceRule) sinkRule).getSinkCount() > 1 || ((SinkSourceRule) sinkRule).getSourceCount() > 0) || sourceRule instanceof SourceRule) {
                return true;
            }
            return false;
        }

        @Override
        public String toString() {
            String result = source.toString() + "->" + sink.toString();
            if (dataflow != null) {
                TaintVector.Path p = dataflow.getBestPath();
                if (p != null) {
                    result += " : " + p.getConfidence() + " / " + p.getSize();
                }
            }
            if (isPartial()) {
                result += "[P]";
            }
            return result;
        }

        /**
         * Requires a non-null dataflow, because the rule comes from the vector's sink node.
         * Secondaries are attached recursively as sink inductions, each under its own report
         * string.
         */
        public TaintPropagationIssue getVulnerability() {
            if (vulnObj != null) {
                return vulnObj;
            }
            VulnerabilityRule rule = (VulnerabilityRule) dataflow.getSink().getRule();
            vulnObj = new TaintPropagationIssue(rule, dataflow);
            if (secondaries != null) {
                for (UniqueIssue secondary : secondaries) {
                    vulnObj.addSinkInduction(secondary.secondaryReportString, secondary.getAsInduction());
                }
            }
            // For MyBatis/iBatis structural sinks, the sink node's access path is copied onto the
            // reported issue.
            if (sink.node instanceof TaintModel.MybatisAndIbatisStructuralSinkNode) {
                TaintModel.MybatisAndIbatisStructuralSinkNode mybatisAndIbatisStructuralSinkNode = (TaintModel.MybatisAndIbatisStructuralSinkNode) sink.node;

                AccessPath accessPath = mybatisAndIbatisStructuralSinkNode.accessPath;
                vulnObj.setAccessPath(accessPath);
            }
            return vulnObj;
        }

        /**
         * Recursively turns this issue and its secondaries into a trace source tree for nesting
         * under a primary issue.
         */
        private VectorTraceSource getAsInduction() {
            VectorTraceSource result = new VectorTraceSource(dataflow);
            if (secondaries != null) {
                for (UniqueIssue secondary : secondaries) {
                    result.addSinkInduction(secondary.secondaryReportString, secondary.getAsInduction());
                }
            } else {
                return result;
            }
            return result;
        }

        /**
         * Orders by source, sink, dataflow, report string and then secondaries. The terminal ids
         * break any remaining tie, so calculateIssues always picks the same representative among
         * issues that share a key.
         */
        public int compareTo(@NotNull UniqueIssue o) {
            int cmp;

            if ((cmp = Util.compare(source, o.source, 1)) != 0) {
                return cmp;
            }

            if ((cmp = Util.compare(sink, o.sink, 1)) != 0) {
                return cmp;
            }

            if ((cmp = Util.compare(dataflow, o.dataflow, 1)) != 0) {
                return cmp;
            }

            if ((cmp = Util.compare(secondaryReportString, o.secondaryReportString, 1)) != 0) {
                return cmp;
            }

            if ((cmp = Util.compare(secondaries, o.secondaries, 1, true)) != 0) {
                return cmp;
            }

            if ((cmp = source.id - o.source.id) != 0) {
                return cmp;
            }

            if ((cmp = sink.id - o.sink.id) != 0) {
                return cmp;
            }

            return 0;
        }
    }

    /**
     * Groups issues whose terminals share the same node and the same context-insensitive path node
     * id. Issues that differ only in calling context therefore collapse into one reported result.
     */
    private static class UniqueResultKey implements Comparable<UniqueResultKey> {
        public final UniqueIssue i;

        public UniqueResultKey(UniqueIssue i) {
            this.i = i;
        }

        /**
         * Consistent with equals: it compares only the node and the context-insensitive id of each
         * terminal, source first.
         */
        public int compareTo(@NotNull UniqueResultKey o) {
            if (this == o) {
                return 0;
            }

            int cmp;
            if ((cmp = terminalCompare(i.source, o.i.source)) != 0) {
                return cmp;
            }
            if ((cmp = terminalCompare(i.sink, o.i.sink)) != 0) {
                return cmp;
            }

            return 0;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            UniqueResultKey that = (UniqueResultKey) o;
            if (!terminalEquals(i.sink, that.i.sink) || !terminalEquals(i.source, that.i.source)) {
                return false;
            }
            return true;
        }

        /**
         * Combines the source and sink terminal hashes, and so agrees with equals.
         */
        @Override
        public int hashCode() {
            int hashCode = terminalHash(i.source);
            hashCode = 29 * hashCode + terminalHash(i.sink);
            return hashCode;
        }

        /**
         * The context-sensitive part of the terminal's path node is left out, so two contexts of
         * the same call site compare equal.
         */
        private boolean terminalEquals(TerminalCalculator.Terminal a, TerminalCalculator.Terminal b) {
            Node an = a.node;
            Node bn = b.node;
            if (!an.equals(bn) || !a.tpn.getContextInsensitiveId().equals(b.tpn.getContextInsensitiveId())) {
                return false;
            }
            return true;
        }

        private int terminalHash(TerminalCalculator.Terminal t) {
            int result = t.node.hashCode();
            result = result * 31 + t.tpn.getContextInsensitiveId().hashCode();
            return result;
        }

        private int terminalCompare(@NotNull TerminalCalculator.Terminal a, @NotNull TerminalCalculator.Terminal b) {
            int cmp;
            if ((cmp = Util.compare(a.node, b.node, 1)) != 0) {
                return cmp;
            }
            if ((cmp = Util.compare(a.tpn.getContextInsensitiveId(), b.tpn.getContextInsensitiveId(), 1)) != 0) {
                return cmp;
            }

            return 0;
        }
    }

    /**
     * The TerminalCalculator is built here from the same model, and the search reuses its
     * reachability data.
     */
    public IssueCalculator(TaintModel model) {
        if (model == null) {
            throw new NullPointerException();
        }
        this.model = model;
        this.tc = new TerminalCalculator(model);
    }

    /**
     * The steps must run in this order. Workers fill the issue set using the caches, caches are
     * freed, empty issues are tidied, partial chains are completed, and then issues are grouped by
     * key. In each group the lowest issue under UniqueIssue.compareTo is reported. For example,
     * two issues whose sources differ only in context share a key, and only the first after
     * sorting is returned.
     */
    @NotNull
    public List<TaintPropagationIssue> calculateIssues() {
        try (Timer.Handle ignored = Timer.push("Taint.IssueCalculator.calculateIssues")) {
            // 开始构造数据流结果
            ProjectUtil.getProject().getScanTimeTimerTask().setBeginDataFlowResult(true);
            // The left value is the issue count, which sizes the progress bar. The right value is
            // the iterator the workers share.
            Pair<Integer, Iterator<TaintModel.Issue>> modelIssues = model.getIssues();
            ProgressUtil.start(ProgressUtil.Proportion.TAINTPROPAGATIONCOMPLETE, modelIssues.getLeft());
            // Blocks until every worker has drained the iterator. Only then is it safe to release
            // the structures below.
            processIssuesMT(modelIssues.getRight());

            // Partial completion and grouping no longer need the flag caches, the terminal
            // calculator or the model, so they are released to free memory before the final
            // passes.
            flagListCache = null;
            taintNodeMap = null;

            tc.cleanup();
            tc = null;
            model.clearAll();

            // Must come before completion, because completion reads dataflows and would otherwise
            // see issues that never received a path.
            issues.tidy();
            completePartialVulns();

            Map<UniqueResultKey, ArrayList<UniqueIssue>> issuesByKey = new HashMap<UniqueResultKey, ArrayList<UniqueIssue>>();

            Iterator<UniqueIssue> vit = issues.iterator();
            while (vit.hasNext()) {
                UniqueIssue uv = vit.next();
                // Issues without a dataflow are dropped here. Every issue is removed from the set
                // through the iterator, so memory is released while grouping.
                if (uv.getDataflow() != null) {
                    UniqueResultKey k = new UniqueResultKey(uv);
                    ArrayList<UniqueIssue> list = issuesByKey.get(k);
                    if (list == null) {
                        issuesByKey.put(k, list = new ArrayList<UniqueIssue>(1));
                        // Counted only when a key is first seen, so the counter holds the number
                        // of distinct results and not the number of raw pairs.
                        Timer.incrementCounter(ISSUE_COUNTER);
                    }

                    list.add(uv);
                }
                // Calling iterator() switched the set into its iteration phase, so removals must
                // go through the iterator and not through UniqueIssueSet.remove, which asserts
                // against it.
                vit.remove();
            }

            issues.clear();

            // Sorting the keys gives a deterministic report order that does not depend on hash
            // order or thread timing.
            UniqueResultKey[] sortedKeys = issuesByKey.keySet().toArray(new UniqueResultKey[issuesByKey.size()]);
            Arrays.sort(sortedKeys);

            ArrayList<TaintPropagationIssue> orderedResults = new ArrayList<TaintPropagationIssue>(issuesByKey.size());

            for (int i = 0; i < sortedKeys.length; i++) {
                ArrayList<UniqueIssue> l = issuesByKey.remove(sortedKeys[i]);
                sortedKeys[i] = null; // Free-up some memory eagerly
                assert (l != null && !l.isEmpty());

                // In a group of several, sorting makes the chosen representative independent of
                // insertion order.
                if (l.size() == 1) {
                    orderedResults.add(l.get(0).getVulnerability());
                } else {
                    UniqueIssue[] sortedIssues = l.toArray(new UniqueIssue[l.size()]);
                    Arrays.sort(sortedIssues);
                    orderedResults.add(sortedIssues[0].getVulnerability());
                }
            }
            return orderedResults;
        }
    }

    /**
     * Passed to the parallelizer for throwables that escape a worker's own catch. They are logged
     * as warnings.
     */
    private void unhandledWorkerException(Throwable t, Runnable worker) {
        MessageManager.warning(1, t);
    }

    /**
     * Each worker pulls from the same iterator, and workers stop when it returns null.
     */
    public void processIssuesMT(Iterator<TaintModel.Issue> issueIterator) {
        Parallelizer.multithreadWorkers("IssueCalculator", "IssueCalculation", () -> new Worker(issueIterator),
                this::unhandledWorkerException);
    }

    /**
     * Replays the operations from front to back, stopping at null or the TERMINAL sentinel. Each
     * plus adds and each minus removes its flag, so the last operation on a flag wins: +A then -A
     * leaves A absent.
     */
    private static void convertOpListToSet(FlagOpList flagList, TaintFlagSet flagSet) {
        int i = 0;
        FlagOp op = flagList.getFront();
        while (op != null && op != TERMINAL) {
            // Stops after 200 operations with an internal warning, and any later operations are
            // not applied.
            if (++i > 200) {
                MessageManager.warnInternal(20376);
                break;
            }
            if (op instanceof PlusFlagOp) {
                flagSet.add(op.getFlag());
            } else {
                flagSet.remove(op.getFlag());
            }
            op = op.getNext();
        }
    }

    /**
     * Walks the link's path nodes from last to first and prepends each node's operations, so the
     * list ends up in path order. It returns the back of the first block inserted, which is the
     * last new operation before the old front. The caller uses that pivot to cut the prefix off
     * again. It returns null when no node had operations.
     */
    private FlagOp prependFlagOps(Link l, FlagOpList flagList) {
        FlagOp result = null;
        TaintPath subPath = l.getTaintPath();
        ListIterator<TaintPathNode> it = subPath.listIterator(subPath.size());
        while (it.hasPrevious()) {
            TaintPathNode spn = it.previous();
            FlagOp pivot = prependFlagOps(spn, flagList);
            result = result == null ? pivot : result;
        }
        return result;
    }

    /**
     * Prepends a fresh copy of the node's operations. The copy's back is linked to the old front,
     * or to TERMINAL when the list was empty, and in that case the copy's back also becomes the
     * list's back.
     */
    private FlagOp prependFlagOps(TaintPathNode node, FlagOpList flagList) {
        FlagOpList prep = getFlagList(node);
        if (prep.getFront() != null) {
            // Linking to TERMINAL and not null keeps the closed-list invariant that
            // debugCheckState checks.
            prep.getBack().setNext(flagList.getFront() == null ? TERMINAL : flagList.getFront());
            flagList.setFront(prep.getFront());
            if (flagList.getBack() == null) {
                flagList.setBack(prep.getBack());
            }
        }
        return prep.getBack();
    }

    private FlagOp appendFlagOps(Link l, FlagOpList flagList) {
        // The back before appending is the pivot. Unwinding links it back to TERMINAL, which cuts
        // off everything appended after it. A null pivot means the list was empty, and unwinding
        // resets it.
        FlagOp result = flagList.getBack();
        for (TaintPathNode spn : l.getTaintPath()) {
            appendFlagOps(spn, flagList);
        }
        return result;
    }

    /**
     * Appends a fresh copy of the node's operations and re-terminates the list with TERMINAL.
     * Nodes without operations leave the list unchanged.
     */
    private void appendFlagOps(TaintPathNode node, FlagOpList flagList) {
        FlagOpList app = getFlagList(node);
        if (app.getFront() != null) {
            if (flagList.getFront() == null) {
                flagList.setFront(app.getFront());
                flagList.setBack(app.getBack());
            } else {
                flagList.getBack().setNext(app.getFront());
                flagList.setBack(app.getBack());
            }
            app.getBack().setNext(TERMINAL);
        }
    }

    /**
     * Returns a private copy each time. FlagOp nodes are relinked through setNext when lists are
     * spliced, so handing out the cached nodes would corrupt the cache and any other path that
     * shares them.
     */
    private FlagOpList getFlagList(TaintPathNode node) {
        FlagOpList result = flagListCache.get(node);

        if (result == null) {
            result = new FlagOpList();
            calcFlagList(node, result);
            // When two threads race, the value already stored is returned, so every thread copies
            // from the same list.
            result = Parallelizer.competitiveCacheStore(flagListCache, node, result);
        }

        // The copy stops at the cached back and never follows past it. TERMINAL cannot be copied,
        // because its copy method throws.
        FlagOpList newResult = new FlagOpList();
        FlagOp o = result.getFront();
        while (o != null) {
            FlagOp copy = o.copy();
            if (newResult.getFront() == null)
                newResult.setFront(copy);
            if (newResult.getBack() != null)
                newResult.getBack().setNext(copy);
            newResult.setBack(copy);

            if (o == result.getBack()) {
                o = null;
            } else {
                o = o.getNext();
                assert (o != null);
            }
        }
        return newResult;
    }


    /**
     * Appends the node's flag transformation, converted to operation nodes, to the given list.
     */
    private static void calcFlagList(TaintPathNode node, FlagOpList result) {
        convert(node.getFlagOps(), result);
    }

    /**
     * Keeps the transformation's order. A PLUS operator becomes a PlusFlagOp, and every other
     * operator becomes a MinusFlagOp.
     */
    private static void convert(TaintFlagTransformation tx, FlagOpList result) {
        for (TaintFlagTransformation.Op op : tx.getSequence()) {
            FlagOp fop = (op.getOperator() == TaintFlagTransformation.Operator.PLUS) ? new PlusFlagOp(op.getFlag()) : new MinusFlagOp(op.getFlag());
            if (result.getFront() == null) {
                result.setFront(fop);
            }
            if (result.getBack() != null) {
                result.getBack().setNext(fop);
            }
            result.setBack(fop);
        }
    }

    /**
     * Appends the operations of every node in path order, building them directly from the
     * transformations without the cache.
     */
    private static void appendFlagOps(List<? extends TaintPathNode> path, FlagOpList result) {
        for (TaintPathNode node : path) {
            calcFlagList(node, result);
        }
    }

    /**
     * Builds the final node sequence. The source stack holds the first link first and outer links
     * after it, so it is read backwards to start at the source terminal. Then come the glue path
     * and the sink stack in push order.
     */
    private List<TaintNode> convertPath(LinkedList<Link> sourceStack, LinkedList<Link> sinkStack, TaintPath glue) {
        List<TaintNode> result = new ArrayList<TaintNode>();
        List<TaintPathNode> sequence = new ArrayList<TaintPathNode>();

        ListIterator<Link> it = sourceStack.listIterator(sourceStack.size());
        while (it.hasPrevious()) {
            Link l = it.previous();
            sequence.addAll(l.getTaintPath());
        }

        // The glue is the root issue's sub path, which joins the first source link to the first
        // sink link.
        sequence.addAll(glue);

        Iterator<Link> iterator = sinkStack.iterator();
        while (iterator.hasNext()) {
            Link l = iterator.next();
            sequence.addAll(l.getTaintPath());
        }

        // Only visible path nodes become TaintNodes, so the result's length equals the
        // visible-length sum that the search tracked.
        convertPath(sequence, result);

        // When assertions are enabled, this checks that replaying the flags along the assembled
        // sequence satisfies every conditional on the way.
        assert doubleCheckFlags(sequence);
        return result;
    }

    /**
     * Invisible nodes add nothing to the result. The assertion requires that their confidence is
     * 1.0, so leaving them out never changes the product of confidences computed in the search.
     */
    private void convertPath(List<TaintPathNode> taintAttributes, List<TaintNode> result) {
        for (TaintPathNode tpn : taintAttributes) {
            TaintNode node = taintNodeMap.get(tpn);
            if (tpn.isVisible()) {
                if (node == null) {
                    node = Parallelizer.competitiveCacheStore(taintNodeMap, tpn, tpn.getTaintNode());
                }
            } else {
                // An invisible node is never put in taintNodeMap, so node stays null here and the
                // node is skipped.
                assert tpn.getConfidence() == 1.0f : "Invisible node attempting to modify confidence: " + tpn + " : " + tpn.getConfidence();
            }

            if (node != null) {
                result.add(node);
            }
        }
    }

    /**
     * Replays each node's flag transformation in order and fails at the first conditional the
     * current flags do not satisfy.
     */
    private boolean doubleCheckFlags(List<TaintPathNode> taintAttributes) {
        TaintFlagSet flags = new TaintFlagSet();
        for (TaintPathNode tpn : taintAttributes) {
            tpn.transformFlags(flags);
            TaintConditionEvaluator.PartialEvaluation c = tpn.getConditional();
            if (c != null && !c.evaluate(flags)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Used for DataflowSinkSourceRule chains. For each primary path it builds source, primary
     * nodes, a passthrough node joining the primary sink to the secondary source, the secondary's
     * first path and then the secondary sink. The primary sink must be an InNode and the secondary
     * source an OutNode, or the casts throw.
     */
    private UniqueIssue concatIssues(UniqueIssue primary, UniqueIssue secondary) {
        // Creates a concatenated link with the source of the primary and the
        // sink of the second
        final UniqueIssue newIssue = new UniqueIssue(primary.source, secondary.sink);

        TaintVector primaryHammock = primary.getDataflow();
        TaintNode primarySourceNode = primaryHammock.getSource();
        InNode primarySinkNode = (InNode) primaryHammock.getSink();

        OutNode secondarySourceNode = (OutNode) secondary.getDataflow().getSource();
        TaintNode secondarySinkNode = secondary.getDataflow().getSink();

        ArrayList<TaintNode> tempPath = new ArrayList<TaintNode>();
        for (Iterator<TaintVector.Path> iterator = primaryHammock.iterator(); iterator.hasNext(); ) {
            TaintVector.Path path = iterator.next();

            tempPath.add(primarySourceNode);
            List<TaintNode> nodeList = path.list();
            int size = nodeList.size();
            for (int i = 0; i < size; i++) {
                tempPath.add(nodeList.get(i));
            }

            // The passthrough takes the primary sink's call site, context and incoming side but
            // the secondary source's outgoing side, so the two halves join at one call.
            PassthroughNode pn = new PassthroughNode(primarySinkNode.getNstNode(), null, primarySinkNode.getCallGraphEdge(), primarySinkNode.getCallName(), primarySinkNode.getContext(),
                    primarySinkNode.getReason(), primarySinkNode.getIn(), secondarySourceNode.getOut(),
                    primarySinkNode.getSource(), primarySinkNode.getSecondaryLocation(), primarySinkNode.getTx(), primarySinkNode.getThisTypeMeta(),
                    primarySinkNode.getInDescription(), primarySinkNode.getOutDescription());

            tempPath.add(pn);

            TaintVector secondaryHammock = secondary.getDataflow();
            // Only the first path of the secondary vector is spliced into each primary path.
            path = secondaryHammock.iterator().next();

            nodeList = path.list();
            int secondarySize = nodeList.size();
            for (int j = 0; j < secondarySize; j++) {
                tempPath.add(nodeList.get(j));
            }

            tempPath.add(secondarySinkNode);

            // addPath strips the first and last nodes as endpoints. The confidence and flags come
            // from the secondary path, and the list is cleared for the next primary path.
            newIssue.addPath(tempPath, path.getConfidence(), path.getFlags());
            newIssue.setSecondaryReportString(secondary.secondaryReportString);
            tempPath.clear();
        }
        return newIssue;
    }

    /**
     * Indexes partial issues by the key (sink IR ref, sink rule). The left list of a key holds the
     * issues ending there. The right list holds chained issues whose source rule's parent and
     * source ref form that key, which are the issues that continue from it. A depth-first
     * completion then runs from every non-chained sink that is primary or has no Sink. Any key the
     * completion never visits has its issues removed.
     */
    private void completePartialVulns() {
        List<UniqueIssue> partials = issues.getPartialVulns();

        // Linked collections keep the traversal order, and so the order in which issues are
        // concatenated, tied to the order in which partials were recorded.
        HashMap<Pair<IRRef, SKYRule>, Twin<ArrayList<UniqueIssue>>> issueMap = new LinkedHashMap<Pair<IRRef, SKYRule>, Twin<ArrayList<UniqueIssue>>>();
        HashSet<Pair<IRRef, SKYRule>> initialSinks = new LinkedHashSet<Pair<IRRef, SKYRule>>();

        for (UniqueIssue ui : partials) {
            SKYRule sourceRule = ui.source.node.getRule();
            SKYRule sinkRule = ui.sink.node.getRule();
            IRRef sinkNode = ui.sink.tpn.getNSTRef();

            // A chained issue starts at a SourceRule. Any other partial must end at a
            // SinkSourceRule, as the assertion states.
            boolean isChainedSink = sourceRule instanceof SourceRule;
            assert (isChainedSink || sinkRule instanceof SinkSourceRule);

            boolean isHardChained = sinkRule instanceof DataflowSinkSourceRule;

            // Every partial, chained or not, is filed under its own sink key. Chained ones are
            // also filed under their source key so the parent key can find them.
            Pair<IRRef, SKYRule> sinkPair = Pair.of(sinkNode, sinkRule);
            Twin<ArrayList<UniqueIssue>> twin = issueMap.get(sinkPair);
            if (twin == null) {
                twin = Twin.mk(new ArrayList<UniqueIssue>(), new ArrayList<UniqueIssue>());
                issueMap.put(sinkPair, twin);
            }
            twin.left.add(ui);

            if (isChainedSink) {
                SKYRule rule = ((SourceRule) sourceRule).getParent();

                IRRef sourceNode = ui.source.tpn.getNSTRef();
                Pair<IRRef, SKYRule> sourcePair = Pair.of(sourceNode, rule);
                twin = issueMap.get(sourcePair);
                if (twin == null) {
                    twin = Twin.mk(new ArrayList<UniqueIssue>(), new ArrayList<UniqueIssue>());
                    issueMap.put(sourcePair, twin);
                }
                twin.right.add(ui);
            } else {
                // A non-chained issue whose sink is secondary cannot start a completion. It is
                // reached only as a secondary of a primary at the same key.
                SinkTerminal st = (SinkTerminal) Util.cast(ui.sink.node);
                // A sinkSourceVuln(not the source) with only secondary sink
                if (st.getSink() != null && !st.getSink().isPrimary()) {
                    continue;
                }
                initialSinks.add(sinkPair);
            }
        }

        // Shared across all roots. A key visited from any root keeps its issues during the removal
        // pass below.
        HashSet<Pair<IRRef, SKYRule>> allSeen = new HashSet<Pair<IRRef, SKYRule>>();

        for (Pair<IRRef, SKYRule> sinkPair : initialSinks) {
            completePartialVulnsFrom(sinkPair, issueMap, allSeen, new HashMap<Pair<IRRef, SKYRule>, Boolean>(), true);
        }

        // Remove cases that were not complete
        for (Pair<IRRef, SKYRule> sinkPair : issueMap.keySet()) {
            // Keys never visited had no root that reached them, so every issue ending there is
            // removed.
            if (allSeen.contains(sinkPair))
                continue;
            for (UniqueIssue in : issueMap.get(sinkPair).left) {
                issues.remove(in);
            }
        }
    }

    /**
     * Completes one key. Its primaries gain its reportable secondary sinks, and the chained issues
     * continuing from the key are completed recursively and then attached. DataflowSinkSourceRule
     * keys concatenate paths, and other rules attach secondaries. thisSeen memoizes results per
     * root, and a key is marked false while it is still open, so a cycle counts as failure. isRoot
     * is true only for the key a completion starts at.
     */
    private boolean completePartialVulnsFrom(Pair<IRRef, SKYRule> sinkPair, HashMap<Pair<IRRef, SKYRule>, Twin<ArrayList<UniqueIssue>>> issueMap, HashSet<Pair<IRRef, SKYRule>> allSeen, HashMap<Pair<IRRef, SKYRule>, Boolean> thisSeen, boolean isRoot) {
        Boolean prevSucceeded = thisSeen.get(sinkPair);
        if (prevSucceeded != null)
            return prevSucceeded.booleanValue();

        // Mark as pending in case we encounter a cycle. A false return will prevent the item from being added
        thisSeen.put(sinkPair, false);

        // The sink set collects distinct Sink objects from every left issue, primary or secondary.
        // Its size is compared with the rule's required sink count.
        Twin<ArrayList<UniqueIssue>> twin = issueMap.get(sinkPair);

        HashSet<Sink> sinks = new HashSet<Sink>();
        ArrayList<UniqueIssue> primaries = new ArrayList<UniqueIssue>();
        ArrayList<UniqueIssue> secondaries = new ArrayList<UniqueIssue>();

        for (UniqueIssue in : twin.left) {
            SinkTerminal st = (SinkTerminal) Util.cast(in.sink.node);
            sinks.add(st.getSink());
            if (st.getSink() == null || st.getSink().isPrimary()) {
                primaries.add(in);
            } else {
                secondaries.add(in);
            }
        }

        // Remove the secondaries from the issueSet before we append primaries to them, otherwise they'll be removed too
        for (UniqueIssue in : isRoot ? secondaries : twin.left) {
            // At the root only the secondaries leave the set, and primaries stay as the reported
            // issues. At deeper keys every left issue leaves, because it survives only inside the
            // root's issue.
            issues.remove(in);
        }

        boolean success = false;

        SKYRule rule = sinkPair.getRight();

        // primary may be replaced by a concatenated issue inside the loops. Later secondaries and
        // chained issues are then glued onto the already extended issue.
        for (UniqueIssue primary : primaries) {
            for (UniqueIssue sec : secondaries) {
                SinkTerminal st = (SinkTerminal) Util.cast(sec.sink.node);
                // A Sink that is not reportable still counts toward the sink total but is never
                // attached.
                if (!st.getSink().isReportable())
                    continue;

                sec.setSecondaryReportString(st.getSink().reportAs());
                if (rule instanceof DataflowSinkSourceRule) {
                    // Need to glue these bits
                    UniqueIssue oldPrimary = primary;
                    primary = concatIssues(primary, sec);

                    issues.remove(oldPrimary);
                    issues.remove(sec);
                    // The concatenated issue is stored directly under its new terminal pair, so it
                    // takes the place of the removed primary in the final set.
                    issues.data.put(new Twin<TerminalCalculator.Terminal>(primary.source, primary.sink), primary);
                } else {
                    primary.addSecondary(sec);
                }
            }

            HashSet<SourceRule> sourceRules = new HashSet<SourceRule>();
            for (UniqueIssue out : twin.right) {
                // The chained issue's own sink key is completed first. If that fails, or the
                // issue's path does not continue the primary's path at matching call sites, it
                // neither counts nor attaches.
                if (!completePartialVulnsFrom(Pair.of(out.sink.tpn.getNSTRef(), out.sink.node.getRule()), issueMap, allSeen, thisSeen, false))
                    continue;
                else if (!isValidChainPair(primary, out))
                    continue;
                // Distinct source rules are counted before the reportable check, so a source rule
                // that is not reportable still counts toward getSourceCount.
                SourceRule sr = (SourceRule) Util.cast(out.source.node.getRule());
                sourceRules.add(sr);

                if (!sr.isReportable())
                    continue;

                out.setSecondaryReportString(sr.reportAs());
                if (rule instanceof DataflowSinkSourceRule) {
                    // Need to glue these bits
                    UniqueIssue oldPrimary = primary;
                    primary = concatIssues(primary, out);

                    issues.remove(oldPrimary);
                    issues.remove(out);
                    issues.data.put(new Twin<TerminalCalculator.Terminal>(primary.source, primary.sink), primary);
                } else {
                    primary.addSecondary(out);
                }
            }

            boolean primarySuccess;
            // For example, a rule with sink count 2 and source count 0 succeeds once two distinct
            // Sink objects were seen at this key. A rule of any other type only needs one Sink.
            if (rule instanceof SinkSourceRule) {
                primarySuccess = (sinks.size() >= ((SinkSourceRule) rule).getSinkCount()) && (sourceRules.size() >= ((SinkSourceRule) rule).getSourceCount());
            } else if (rule instanceof DataflowSinkSourceRule) {
                primarySuccess = (sinks.size() >= ((DataflowSinkSourceRule) rule).getSinkCount()) && (sourceRules.size() >= ((DataflowSinkSourceRule) rule).getSourceCount());
            } else {
                primarySuccess = !sinks.isEmpty();
            }
            // The key succeeds if any of its primaries succeeds.
            success |= primarySuccess;

            // A root primary that fails its rule's counts is removed, so an incomplete multi-part
            // issue is never reported.
            if (!primarySuccess && isRoot) {
                issues.remove(primary);
            }

            // Now check if we have enough sinks and source rules
            if ((rule instanceof SinkSourceRule) ? (sinks.size() >= ((SinkSourceRule) rule).getSinkCount()) && (sourceRules.size() >= ((SinkSourceRule) rule).getSourceCount()) : !sinks.isEmpty()) {
                // This second count check can mark the key successful and skip the removal below.
                success = true;
                continue;
            }

            if (isRoot) {
                issues.remove(primary);
            }
        }

        // Stored after all primaries, so callers that reach this key again get the final result
        // instead of the pending false.
        allSeen.add(sinkPair);
        thisSeen.put(sinkPair, success);

        return success;
    }

    /**
     * Checks that the next issue's path leaves through the same call sites the current issue's
     * best path entered, in reverse order. The current path's InNodes are walked from its end, and
     * each must equal the next unmatched OutNode of the next path. For example In(a)..In(b)
     * against Out(b)..Out(a) matches, while a first OutNode c returns false. If either list runs
     * out first, the result is true.
     */
    private boolean isValidChainPair(UniqueIssue current, UniqueIssue next) {
        List<TaintNode> curPath = current.dataflow.getBestPath().list();
        List<TaintNode> nextPath = next.dataflow.getBestPath().list();

        int nextIdx = 0;
        int curIdx = curPath.size();

        while (--curIdx >= 0) {
            TaintNode priNode = curPath.get(curIdx);
            if (!(priNode instanceof InNode))
                continue;

            // Non-OutNodes are skipped. Once the next path is exhausted, every later InNode is
            // accepted.
            while (nextIdx < nextPath.size()) {
                TaintNode secNode = nextPath.get(nextIdx);
                if (!(secNode instanceof OutNode)) {
                    nextIdx++;
                    continue;
                }

                if (priNode.getNstNode().equals(secNode.getNstNode())) {
                    nextIdx++;
                    break;
                } else
                    return false;
            }
            if (nextIdx == nextPath.size())
                return true;
        }
        return true;
    }

    /**
     * End marker for closed flag lists. It carries no flag and cannot be copied, which is why copy
     * loops stop at a list's back before reaching it.
     */
    private static final FlagOp TERMINAL = new FlagOp(null) {
        @Override
        public FlagOp copy() {
            throw new UnsupportedOperationException();
        }
    };

    /**
     * A singly linked run of FlagOp nodes with explicit front and back. In a closed list the
     * back's next is TERMINAL. Segments are spliced in and cut out in place during the search, so
     * nodes must never be shared between lists.
     */
    private static class FlagOpList {
        private FlagOp front;
        private FlagOp back;

        public FlagOpList() {
        }

        @Override
        public String toString() {
            StringBuilder result = new StringBuilder();
            result.append('(').append(size()).append("): ");
            FlagOp o = front;
            while (o != null) {
                if (o != TERMINAL) {
                    result.append(o.toString()).append(' ');
                } else {
                    break;
                }
                o = o.getNext();
            }
            return result.toString();
        }

        /**
         * Holds when both ends are null, or when the back ends in TERMINAL and is reached by
         * walking from the front.
         */
        public boolean debugCheckState() {
            if (front == null) {
                if (back == null) {
                    return true;
                } else {
                    return false;
                }
            }

            if (back == null) {
                return false;
            }

            if (back.getNext() != TERMINAL) {
                return false;
            }

            FlagOp o = front;
            while (o.getNext() != null && o.getNext() != TERMINAL) {
                o = o.getNext();
            }

            if (o != back) {
                return false;
            }

            return true;
        }

        /**
         * Counts nodes from front through back inclusive, and is 0 for an empty list.
         */
        public int size() {
            int i = 0;
            for (FlagOp curr = front; curr != null; curr = curr.getNext()) {
                i++;
                if (curr == back) {
                    break;
                }
            }
            return i;
        }

        public FlagOp getFront() {
            return front;
        }

        public void setFront(FlagOp front) {
            this.front = front;
        }

        public FlagOp getBack() {
            return back;
        }

        public void setBack(FlagOp back) {
            this.back = back;
        }
    }

    /**
     * One node of a flag operation list. next is changed when lists are spliced, which is why the
     * cache hands out copies.
     */
    private static abstract class FlagOp {
        private final TaintFlag flag;
        private FlagOp next;

        public FlagOp(TaintFlag flag) {
            this.flag = flag;
        }

        public abstract FlagOp copy();

        public TaintFlag getFlag() {
            return flag;
        }

        public FlagOp getNext() {
            return next;
        }

        public void setNext(FlagOp next) {
            this.next = next;
        }
    }

    /**
     * Adds its flag when replayed by convertOpListToSet.
     */
    private static class PlusFlagOp extends FlagOp {
        public PlusFlagOp(TaintFlag flag) {
            super(flag);
        }

        @Override
        public FlagOp copy() {
            return new PlusFlagOp(getFlag());
        }

        @Override
        public String toString() {
            return "+" + getFlag().toString();
        }
    }

    /**
     * Removes its flag when replayed by convertOpListToSet.
     */
    private static class MinusFlagOp extends FlagOp {
        public MinusFlagOp(TaintFlag flag) {
            super(flag);
        }

        @Override
        public FlagOp copy() {
            return new MinusFlagOp(getFlag());
        }

        @Override
        public String toString() {
            return "-" + getFlag().toString();
        }
    }

    /**
     * Holds UniqueIssues keyed by (source terminal, sink terminal). Workers share it through
     * getVuln. After iterator() is first called, getVuln and remove must no longer be used.
     */
    private static class UniqueIssueSet implements Iterable<UniqueIssue> {
        /**
         * Volatile so that assertions in other threads see that iteration has started.
         */
        private volatile boolean inIterationPhase = false;

        private final ConcurrentHashMap<Twin<TerminalCalculator.Terminal>, UniqueIssue> data = new ConcurrentHashMap<Twin<TerminalCalculator.Terminal>, UniqueIssue>();

        /**
         * Records only the partial issues created by getVuln. Adds are synchronized because the
         * list is not thread-safe.
         */
        private final List<UniqueIssue> partialIssues = new LinkedList<UniqueIssue>();

        /**
         * Returns the single issue for a terminal pair and creates it when needed. getVuln is
         * called during pruning as well as on hits, so many issues exist without a dataflow until
         * tidy runs.
         */
        public UniqueIssue getVuln(TerminalCalculator.Terminal source, TerminalCalculator.Terminal sink) {
            assert !inIterationPhase;
            Twin<TerminalCalculator.Terminal> key = new Twin<TerminalCalculator.Terminal>(source, sink);
            UniqueIssue ex = data.get(key);
            if (ex != null) {
                return ex;
            }

            final UniqueIssue ui = new UniqueIssue(source, sink);
            UniqueIssue stored = Parallelizer.competitiveCacheStore(data, key, ui);
            // Only the thread whose new instance was stored counts the pair and records it as
            // partial, so each pair is counted and listed at most once.
            if (stored == ui) {
                Timer.incrementCounter("Taint.terminalPairs");
                if (ui.isPartial()) {
                    synchronized (partialIssues) {
                        partialIssues.add(ui);
                    }
                }
            }
            return stored;
        }

        /**
         * Removes the entry by terminal pair. An issue stored directly under another pair is not
         * affected.
         */
        public void remove(UniqueIssue uv) {
            assert !inIterationPhase;
            data.remove(new Twin<TerminalCalculator.Terminal>(uv.source, uv.sink));
        }

        /**
         * Removes issues that never received a path from both the map and the partial list.
         * Completion assumes every partial issue it sees has a dataflow.
         */
        public void tidy() {
            Iterator<UniqueIssue> iter = data.values().iterator();
            while (iter.hasNext()) {
                UniqueIssue uniqueIssue = iter.next();
                if (uniqueIssue.getDataflow() == null) {
                    iter.remove();
                }
            }

            iter = partialIssues.iterator();
            while (iter.hasNext()) {
                UniqueIssue uniqueIssue = iter.next();
                if (uniqueIssue.getDataflow() == null) {
                    iter.remove();
                }
            }
        }

        /**
         * Marks the iteration phase. Values must be removed through the returned iterator.
         */
        public Iterator<UniqueIssue> iterator() {
            inIterationPhase = true;
            return data.values().iterator();
        }

        public List<UniqueIssue> getPartialVulns() {
            return partialIssues;
        }

        /**
         * Empties the map and the partial list. calculateIssues calls this after all issues have
         * been grouped.
         */
        public void clear() {
            data.clear();
            partialIssues.clear();
        }
    }

    /**
     * One search thread. The scratch flag sets belong to the worker and are cleared before each
     * use, so no other thread touches them.
     */
    private class Worker implements Runnable {
        private PrintStream dbg = null;
        private boolean debugEnabled = IC_DEBUG;
        private long expandDataflowCount = 0L;
        private final Iterator<TaintModel.Issue> inputSync;
        /**
         * calcCore holds flags certain to be present on any completion of the current branch.
         * calcPossible holds flags that might be present. Both are recomputed for each terminal
         * pair checked.
         */
        private final TaintFlagSet calcCore = new TaintFlagSet();
        private final TaintFlagSet calcPossible = new TaintFlagSet();

        private Worker(Iterator<TaintModel.Issue> inputIssues) {
            this.inputSync = inputIssues;
        }

        /**
         * Takes root issues until the shared iterator returns null. A failure in one issue is
         * caught so the rest still run, and AssertionErrors are caught too.
         */
        public void run() {
            try {
                TaintModel.Issue currIssue;
                while ((currIssue = inputSync.next()) != null) {
                    BackEnd.checkTimeExpired();

                    // When the configured end of data-flow result output is reached, the loop
                    // stops, logs an error saying that output timed out, and leaves the remaining
                    // issues unprocessed.
                    if (ReloadingConfigHolder.isDataFlowResultEnd()) {
                        LoggerUtil.getLogger().error("数据流结果输出超时");
                        break;
                    }

                    try {
                        processIssue(currIssue);
                    } catch (Exception | AssertionError e) {
                        // Only the first twenty failures across every worker are reported, so a
                        // systematic error cannot flood the log.
                        if (exceptionCount.getAndIncrement() < 20) {
                            MessageManager.warnInternal(20374, e, currIssue);
                        }
                    }
                }
            } finally {
                if (dbg != null)
                    dbg.close();
            }
        }

        /**
         * Seeds a search from one root issue. Both stacks start with the root's source and sink
         * links, and the flag list is source ops, then sub path ops, then sink ops. Confidence is
         * the product of the three path confidences, for example 0.9 * 1.0 * 0.8 = 0.72. Length is
         * the sum of their visible lengths.
         */
        private void processIssue(TaintModel.Issue i) {
            ProgressUtil.click();
            Timer.incrementCounter("Taint.IssueCalculator.processRoot");
            Node sourceNext = i.startSource.getTarget(model);
            Node sinkNext = i.startSink.getTarget(model);

            // A root whose link targets do not resolve in the model has nothing to expand.
            if (sourceNext == null || sinkNext == null) {
                return;
            }

            final LinkedList<Link> sourceStack = new LinkedList<Link>(Collections.singletonList(i.startSource));
            final LinkedList<Link> sinkStack = new LinkedList<Link>(Collections.singletonList(i.startSink));
            FlagOpList flagOps = new FlagOpList();

            appendFlagOps(i.startSource, flagOps);
            appendFlagOps(i.subPath, flagOps);
            appendFlagOps(i.startSink, flagOps);

            float baseConfidence = i.startSource.getTaintPath().getConfidence() * i.subPath.getConfidence() * i.startSink.getTaintPath().getConfidence();

            int resultLength = i.startSource.getTaintPath().getVisiblePathLength() + i.subPath.getVisiblePathLength() + i.startSink.getTaintPath().getVisiblePathLength();

            long startTime = System.currentTimeMillis();
            long startExpansions = expandDataflowCount;
            if (debugEnabled) {
                dbg.println("Start: " + i);
            }

            expandDataflows(sourceStack, sinkStack, new BitSet(), i.subPath, flagOps, sourceNext, sinkNext, 1, 1, resultLength, baseConfidence, null);

            if (debugEnabled) {
                dbg.println("End: " + (expandDataflowCount - startExpansions) + '\n');
            }

            long duration = System.currentTimeMillis() - startTime;

            // A duration of 2,400,000 ms, for example, is reported as 40 minutes.
            if (duration > LONG_RUNNING_PROCESS) {
                MessageManager.warnInternal(20375, i, duration / (60 * 1000L));
            }
        }

        /**
         * Recursive depth-first search. The source side is expanded until it reaches a
         * TerminalNode, and then the sink side. When both are terminal the assembled path is added
         * to the issue for that pair. It returns the number of paths added below this call. Links
         * are pushed and their flag operations spliced in before recursing, and both are undone
         * afterwards, so the stacks and flagOps are the same on return as on entry.
         */
        private int expandDataflows(
                final LinkedList<Link> sourceStack,
                final LinkedList<Link> sinkStack,
                BitSet unreachableTerminals,
                TaintPath glue,
                FlagOpList flagOps,
                Node currSource,
                Node currSink,
                final int sourceDepth,
                final int sinkDepth,
                final int resultLength,
                final float resultConfidence,
                TerminalCalculator.Terminal expectedSink) {

            // Nothing can be expanded once either end is missing
            if (currSource == null || currSink == null) {
                return 0;
            }

            if (debugEnabled) {
                dbg.print("expandDataflows(" + sourceDepth + ", " + sinkDepth + ")");
            }

            Timer.incrementCounter("Taint.IssueCalculator.expandDataflows");
            expandDataflowCount++;
            // The source side is always finished first, and the sink side is expanded only once
            // the source is terminal.
            boolean expandSource = true;
            try {
                if (currSource instanceof TerminalNode) {
                    expandSource = false;
                    if (currSink instanceof TerminalNode) {
                        // Get the final link from each stack. Use these to best isolate the terminal nodes
                        Link sourceLink = sourceStack.getLast();
                        Link sinkLink = sinkStack.getLast();
                        // The terminals are built from the last link on each stack, which is the
                        // link that reached that terminal.
                        final UniqueIssue uv = issues.getVuln(tc.mkTerminal(sourceLink, (TerminalNode) currSource), tc.mkTerminal(sinkLink, (TerminalNode) currSink));

                        TaintFlagSet flags = new TaintFlagSet();
                        // The spliced list now covers the whole path, so replaying it gives the
                        // path's exact final flags.
                        convertOpListToSet(flagOps, flags);

                        TaintConditionEvaluator.PartialEvaluation sinkConditional = sinkLink.getConditional();
                        // A path whose final flags fail the sink link's condition is dropped.
                        if (sinkConditional != null && !sinkConditional.evaluate(flags)) {
                            return 0;
                        }

                        List<TaintNode> taintVector = convertPath(sourceStack, sinkStack, glue);
                        // The tracked visible length must equal the number of visible nodes in the
                        // converted path.
                        assert (resultLength == taintVector.size()) : "Inconsistent length calculations: " + resultLength + " / " + taintVector.size();

                        // Returns 1 only when the vector accepted the path. A path no better than
                        // those already kept counts as 0.
                        if (uv.addPath(taintVector, resultConfidence, flags)) {
                            if (debugEnabled)
                                dbg.print(" : hit : " + uv);
                            return 1;
                        }
                        return 0;
                    } else if (sinkDepth == TaintModel.Limiters.MAX_CHAIN_DEPTH) {
                        // The source is terminal and the sink still needs a link, but the sink
                        // side has used its whole depth.
                        return 0;
                    }
                } else {
                    // The source still needs a link, but the source side has used its whole depth.
                    if (sourceDepth == TaintModel.Limiters.MAX_CHAIN_DEPTH) {
                        return 0;
                    }
                }

                // The equality checks above stop the recursion at the limit, so the depths cannot
                // pass it here and this branch never runs.
                if (sinkDepth > TaintModel.Limiters.MAX_CHAIN_DEPTH || sourceDepth > TaintModel.Limiters.MAX_CHAIN_DEPTH) {
                    assert (false);
                    return 0;
                }

                /* Check whether some terminal of the opposite end is still reachable within the depth limit
                 * and may still yield an acceptable path. Terminals that cannot are marked unreachable; if
                 * none is left, this branch is not expanded any further.
                 */
                {
                    // The set is copied so that marks made here reach only this call's children.
                    // Siblings and callers keep their own view, because a terminal that is
                    // unreachable from one node can be reachable from another.
                    BitSet tmp = new BitSet();
                    tmp.or(unreachableTerminals);
                    unreachableTerminals = tmp;
                }

                // Holds the sink terminals reachable from the current sink within the remaining
                // sink depth, with their path bounds.
                TerminalCalculator.TerminalSet sinkTas = (currSink == null) ? null : tc.getTerminalAttributeSet(currSink, TaintModel.Limiters.MAX_CHAIN_DEPTH - sinkDepth);

                boolean haveResults = false;

                TerminalCalculator.TerminalSet srcTas = null;
                UniqueIssue uv = null;

                if (expandSource) {
                    // The search looks for any source terminal reachable within the remaining
                    // depth that can still pair with a sink terminal. One admissible pair is
                    // enough to justify expanding, and the labelled break stops the search there.
                    srcTas = tc.getTerminalAttributeSet(currSource, TaintModel.Limiters.MAX_CHAIN_DEPTH - sourceDepth);
                    sourceSearch:
                    for (TerminalCalculator.Terminal srcTerminal : srcTas.getTerminalAttributes()) {
                        // Terminals marked higher up, or earlier in this loop, are skipped.
                        if (unreachableTerminals.get(srcTerminal.id)) {
                            continue;
                        }

                        TerminalCalculator.TerminalPathInfo[] srcTermTpis = srcTas.getTerminalPathInfo(srcTerminal);
                        for (TerminalCalculator.TerminalPathInfo srcTermTpi : srcTermTpis) {
                            // The terminal is reached from here only if its shortest remaining
                            // depth fits within the limit.
                            if (srcTermTpi.shortestDepth + sourceDepth <= TaintModel.Limiters.MAX_CHAIN_DEPTH) {
                                // The sink is not terminal yet, so each terminal reachable from it
                                // is paired with the source terminal and checked.
                                if (currSink instanceof LinkedNode) {
                                    for (TerminalCalculator.Terminal sinkTerminal : sinkTas.getTerminalAttributes()) {
                                        uv = null;
                                        TerminalCalculator.TerminalPathInfo[] sinkTermTpis = sinkTas.getTerminalPathInfo(sinkTerminal);
                                        for (TerminalCalculator.TerminalPathInfo sinkTermTpi : sinkTermTpis) {
                                            if (sinkTermTpi.shortestDepth + sinkDepth <= TaintModel.Limiters.MAX_CHAIN_DEPTH) {
                                                // A conditional sink is checked against flag bounds.
                                                // calcCore is flags added on all source paths, minus
                                                // flags the source might remove, the current
                                                // operations applied, then the sink's all-path adds
                                                // minus its possible removes. calcPossible is
                                                // possible source adds, the current operations,
                                                // minus the sink's all-path removes, plus possible
                                                // sink adds. The pair is skipped when the condition
                                                // cannot hold within these bounds.
                                                if (sinkTerminal.conditional != null) {
                                                    calcCore.clear();
                                                    calcPossible.clear();

                                                    calcCore.addAll(srcTermTpi.taintFlagAllPathsPlus);
                                                    calcCore.removeAll(srcTermTpi.taintFlagModsMinus);
                                                    convertOpListToSet(flagOps, calcCore);
                                                    calcCore.addAll(sinkTermTpi.taintFlagAllPathsPlus);
                                                    calcCore.removeAll(sinkTermTpi.taintFlagModsMinus);

                                                    calcPossible.addAll(srcTermTpi.taintFlagModsPlus);
                                                    convertOpListToSet(flagOps, calcPossible);
                                                    calcPossible.removeAll(sinkTermTpi.taintFlagAllPathsMinus);
                                                    calcPossible.addAll(sinkTermTpi.taintFlagModsPlus);

                                                    if (!sinkTerminal.conditional.isSatisfiable(calcCore, calcPossible)) {
                                                        continue;
                                                    }
                                                }

                                                if (uv == null) {
                                                    uv = issues.getVuln(srcTerminal, sinkTerminal);
                                                }

                                                // Optimistic bounds: the shortest extra length on
                                                // each side and the best confidence on each side. If
                                                // even these cannot beat the issue's kept paths, the
                                                // pair cannot contribute.
                                                if (uv.pathMayBeAdded(resultLength + srcTermTpi.shortestLength + sinkTermTpi.shortestLength, resultConfidence * srcTermTpi.maxConfidence * sinkTermTpi.maxConfidence)) {
                                                    haveResults = true;
                                                    expectedSink = sinkTerminal;
                                                    if (debugEnabled)
                                                        dbg.print(" : fwd.a(" + resultLength + ", " + resultConfidence + ", " + flagOps + ", " + sinkTerminal.conditional + ", " + uv + ", " + srcTermTpi + ", " + sinkTermTpi + ")");
                                                    // A pair that can still contribute was found, so
                                                    // expansion goes ahead without checking the other
                                                    // terminals.
                                                    break sourceSearch;
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    // The sink is already terminal, so the fixed sink from the
                                    // sink stack is paired with each candidate source terminal.
                                    assert (currSink instanceof TerminalNode);

                                    Link sinkLink = sinkStack.getLast();

                                    // No sink-side bounds are added here, because no links remain
                                    // to be taken on the sink side.
                                    if (sinkLink.getConditional() != null) {
                                        calcCore.clear();
                                        calcPossible.clear();

                                        calcCore.addAll(srcTermTpi.taintFlagAllPathsPlus);
                                        calcCore.removeAll(srcTermTpi.taintFlagModsMinus);
                                        convertOpListToSet(flagOps, calcCore);

                                        calcPossible.addAll(srcTermTpi.taintFlagModsPlus);
                                        convertOpListToSet(flagOps, calcPossible);

                                        if (!sinkLink.getConditional().isSatisfiable(calcCore, calcPossible)) {
                                            continue;
                                        }
                                    }

                                    TerminalCalculator.Terminal sinkT = tc.mkTerminal(sinkLink, (TerminalNode) currSink);
                                    uv = issues.getVuln(srcTerminal, sinkT);
                                    // Only the source side adds length and confidence to the
                                    // estimate.
                                    if (uv.pathMayBeAdded(resultLength + srcTermTpi.shortestLength, resultConfidence * srcTermTpi.maxConfidence)) {
                                        haveResults = true;
                                        expectedSink = sinkT;
                                        if (debugEnabled)
                                            dbg.print(" : fwd.b(" + resultLength + ", " + resultConfidence + ", " + flagOps + ", " + sinkLink.getConditional() + ", " + uv + ", " + srcTermTpi + ")");
                                        break sourceSearch;
                                    }
                                }
                            }
                        }
                        // Reached only when no path info and sink pairing worked. This source
                        // terminal is marked so children of this call skip it.
                        unreachableTerminals.set(srcTerminal.id);
                    }
                } else {
                    // The source is terminal, so the source terminal is fixed and the candidate
                    // sink terminals reachable from the current sink are checked.
                    Link sourceLink = sourceStack.getLast();
                    TerminalCalculator.Terminal srcT = null;
                    if (sinkTas != null) {
                        sinkSearch:
                        for (TerminalCalculator.Terminal sinkTerminal : sinkTas.getTerminalAttributes()) {
                            if (unreachableTerminals.get(sinkTerminal.id)) {
                                if (debugEnabled && sinkTerminal == expectedSink)
                                    dbg.print(" ess(unreachable) ");
                                continue;
                            }
                            uv = null;
                            TerminalCalculator.TerminalPathInfo[] infos = sinkTas.getTerminalPathInfo(sinkTerminal);
                            for (TerminalCalculator.TerminalPathInfo sinkTermTpi : infos) {
                                // A sink terminal whose shortest depth does not fit in the
                                // remaining depth cannot be reached on this branch.
                                if (sinkTermTpi.shortestDepth + sinkDepth > TaintModel.Limiters.MAX_CHAIN_DEPTH) {
                                    if (debugEnabled && sinkTerminal == expectedSink)
                                        dbg.print(" ess(depth, " + sinkTermTpi + ") ");
                                    continue;
                                }

                                if (sinkTerminal.conditional != null) {
                                    calcCore.clear();
                                    calcPossible.clear();

                                    // The same bounds as the source case, but the current
                                    // operations are the starting point because no source links
                                    // remain.
                                    convertOpListToSet(flagOps, calcCore);
                                    calcCore.addAll(sinkTermTpi.taintFlagAllPathsPlus);
                                    calcCore.removeAll(sinkTermTpi.taintFlagModsMinus);

                                    convertOpListToSet(flagOps, calcPossible);
                                    calcPossible.removeAll(sinkTermTpi.taintFlagAllPathsMinus);
                                    calcPossible.addAll(sinkTermTpi.taintFlagModsPlus);
                                    if (!sinkTerminal.conditional.isSatisfiable(calcCore, calcPossible)) {
                                        if (debugEnabled && sinkTerminal == expectedSink)
                                            dbg.print(" ess(cond, " + sinkTerminal.conditional + ", " + flagOps + ", " + sinkTermTpi + ") ");
                                        continue;
                                    }
                                }

                                // The source terminal and the issue are built only when some path
                                // info passes, which avoids creating issues for pairs that are
                                // never admissible.
                                if (srcT == null) {
                                    srcT = tc.mkTerminal(sourceLink, (TerminalNode) currSource);
                                }
                                if (uv == null) {
                                    uv = issues.getVuln(srcT, sinkTerminal);
                                }

                                // The branch is expanded if any sink terminal's optimistic length
                                // and confidence could still be accepted.
                                if (uv.pathMayBeAdded(resultLength + sinkTermTpi.shortestLength, resultConfidence * sinkTermTpi.maxConfidence)) {
                                    haveResults = true;
                                    expectedSink = sinkTerminal;
                                    if (debugEnabled)
                                        dbg.print(" : fwd.c(" + resultLength + ", " + resultConfidence + ", " + flagOps + ", " + sinkTerminal.conditional + ", " + uv + ", " + sinkTermTpi + ")");
                                    break sinkSearch;
                                }
                                if (debugEnabled && sinkTerminal == expectedSink) {
                                    dbg.print(" ess(pwa, " + resultLength + ", " + resultConfidence + ", " + flagOps + ", " + sinkTerminal.conditional + ", " + uv + ", " + sinkTermTpi + ")");
                                }
                            }
                            // No path info of this sink terminal was admissible, so it is marked
                            // unreachable for the deeper calls.
                            unreachableTerminals.set(sinkTerminal.id);
                        }
                    }
                }

                // Without any admissible terminal pair, no link below this point can produce an
                // accepted path, so the subtree is pruned.
                if (!haveResults) {
                    return 0;
                }
            } finally {
                if (debugEnabled)
                    dbg.println();
            }

            int count = 0;
            // Gives the next links to try from whichever end is being expanded. For global nodes
            // the list can be filtered.
            Iterator<Link> iterator = getIterator(expandSource, currSource, currSink, sourceStack, sinkStack, glue);

            while (iterator.hasNext()) {
                Link link = iterator.next();
                Node next = link.getTarget(model);

                FlagOp pivot;
                if (expandSource) {
                    // Source links are prepended because they lie before the current operations in
                    // path order. Sink links are appended after them.
                    pivot = prependFlagOps(link, flagOps);
                    sourceStack.addLast(link);
                } else {
                    pivot = appendFlagOps(link, flagOps);
                    sinkStack.addLast(link);
                }

                // Children get the next node on the expanded side, one more depth on that side,
                // and the link's visible length and confidence folded in. For example, a length of
                // 5, a confidence of 0.72 and a link of length 2 with confidence 0.5 give 7 and
                // 0.36.
                count += expandDataflows(sourceStack, sinkStack, unreachableTerminals, glue, flagOps, expandSource ? next : currSource, expandSource ? currSink : next, expandSource ? sourceDepth + 1 : sourceDepth, expandSource ? sinkDepth : sinkDepth + 1, resultLength + link.getTaintPath().getVisiblePathLength(), resultConfidence * link.getTaintPath().getConfidence(), expectedSink);

                if (expandSource) {
                    // Undoes the prepend. The pivot is the last inserted operation, so the node
                    // after it is the old front. If that is TERMINAL the list was empty before and
                    // is reset. Detaching the pivot leaves the removed copies unreferenced.
                    if (pivot != null) {
                        if (pivot.getNext() == TERMINAL) {
                            flagOps.setFront(null);
                            flagOps.setBack(null);
                        } else {
                            flagOps.setFront(pivot.getNext());
                        }
                        pivot.setNext(null);
                    }
                    sourceStack.removeLast();
                } else {
                    // Undoes the append by cutting at the old back and closing the list there
                    // again.
                    if (pivot != null) {
                        flagOps.getBack().setNext(null);
                        flagOps.setBack(pivot);
                        pivot.setNext(TERMINAL);
                    } else {
                        // The list was empty before this link, so whatever the link appended is
                        // dropped and the list is reset to empty.
                        if (flagOps.getBack() != null)
                            flagOps.getBack().setNext(null);
                        flagOps.setBack(null);
                        flagOps.setFront(null);
                    }
                    sinkStack.removeLast();
                }
            }
            // The number of paths added anywhere in this subtree.
            return count;
        }


        /**
         * 获取下链路循环的迭代器
         * 先对当前节点类型进行判断，若非全局类型，直接返回常规的迭代器
         * 对全局类型，先获取当前的链路，如果当前链路不是SMTargetedLink，也返回常规的迭代器
         * 接着判断这条链路对应的全局类型（request，session，other)是否需要剪枝，如果不需要那也返回常规的迭代器
         * 最终获取当前节点的前置plc，判断其文件类型（java还是模板）是否在跳转范围内，如果不在范围内，则进行剪枝，从而不再往下遍历
         */
        private Iterator<Link> getIterator(boolean expandSource, Node currSource, Node currSink,
                                           LinkedList<Link> sourceStack, LinkedList<Link> sinkStack, TaintPath glue) {
            // The side being expanded is never terminal at this point, so it is always a
            // LinkedNode.
            LinkedNode expandOn = (LinkedNode) (expandSource ? currSource : currSink);

            // Only global taint nodes can be pruned. All other nodes give their full link list.
            if (!(expandOn instanceof GlobalProfile.GlobalTaintNode)) {
                return expandOn.iterator();
            } else {
                // The link that reached this global node decides whether its storage kind is
                // pruned.
                Link currentlink = getCurrentLink(expandSource, sourceStack, sinkStack);
                if (currentlink == null) {
                    return expandOn.iterator();
                }

                if (!(currentlink instanceof SMTargetedLink)) {
                    return expandOn.iterator();
                }

                // When this global kind is configured to allow jumps, every link is kept.
                if (!isIgnoreGlobalType((SMTargetedLink) currentlink)) {
                    return expandOn.iterator();
                }


                //全局类型节点之前的节点上下文
                FunMeta preContext = getPreContext(expandSource, sourceStack, sinkStack, glue);
                // With no preceding context to compare languages against, nothing is pruned.
                if (preContext == null) {
                    return expandOn.iterator();
                }

                GlobalProfile.GlobalTaintNode globalTaintNode = (GlobalProfile.GlobalTaintNode) expandOn;

                // The outgoing links are grouped by the function they belong to, so whole
                // functions can be dropped at once.
                Map<FunMeta, Pair<Integer, List<Link>>> functionAndlinks = globalTaintNode.getFunctionAndlinks();

                //重新构建一个迭代器
                IteratorChain<Link> iteratorChain = new IteratorChain<Link>();
                // Each kept function adds its links in map order. Skipped functions add none, and
                // if all are skipped the chain is empty.
                for (Map.Entry<FunMeta, Pair<Integer, List<Link>>> entry : functionAndlinks.entrySet()) {
                    if (isSkip(entry.getKey(), preContext)) {
                        continue;
                    }
                    iteratorChain.addIterator(entry.getValue().getRight().iterator());
                }

                return iteratorChain;
            }
        }

        /**
         * 判断全局节点之前的plc，与当前plc是否是需要跳转的范围
         */
        private boolean isSkip(FunMeta key, FunMeta preContext) {

            //判断全局节点属于java还是模板文件
            boolean isJava = key.getSourceLanguage() == Language.JAVA;
            //上一个Context是否是java类型
            boolean preIsJava = preContext.getSourceLanguage() == Language.JAVA;

            // Moves between two Java contexts are never pruned.
            if (isJava && preIsJava) {
                return false;
            }

            //判断这两个文件是否是jsp template
            String path = key.getSourceLocation().getFile().getPlatformNeutralString();
            // Template detection uses the platform-neutral paths of the two source files.
            boolean isTemplate = TemplateUtil.isTemplate(path);
            //上一个Context是否是模板类型
            String prePath = preContext.getSourceLocation().getFile().getPlatformNeutralString();
            boolean preIsTemplate = TemplateUtil.isTemplate(prePath);

            // Moving between two different template files is pruned unless template-to-template
            // jumps through globals are enabled. The same template file is always kept.
            if (!SkyCSharpConfig.isTemplateJumpToTemplateByGlobaltype() && preIsTemplate && isTemplate && !prePath.equals(path)) {
                return true;
            }

            // Moving from a Java context into a template function is pruned unless the
            // isTemplateJumpToJavaByGlobaltype setting is on.
            if (!SkyCSharpConfig.isTemplateJumpToJavaByGlobaltype() && preIsJava && isTemplate) {
                return true;
            }

            //判断上一个pivot，以及当前的全局类型plc接下来是否是要跳过跳转
            if (preIsTemplate && isJava) {

                // Moving from a template into Java is pruned first by the
                // isJavaJumpToTemplateByGlobaltype setting.
                if (!SkyCSharpConfig.isJavaJumpToTemplateByGlobaltype()) {
                    return true;
                }

                // When either setting to show possible error paths of JSP is on, every
                // template-to-Java move is kept.
                if (SkyCSharpConfig.isShowPossibleErrorPathOfJsp() || SkyCSharpConfig.isShowPossibleErrorPathOfJspInLow()) {
                    return false;
                }

                //判断上一个jsp template中是否存在连接着当前类型plc的chainNode
                //java方法是否被jsp引用调用
                if (TemplateUtil.hasTemplatePath(key, prePath)) {
                    // Otherwise the move is kept only when the template file has a path to this
                    // Java function.
                    return false;
                }

                return true;
            }

            // Other combinations, such as non-Java functions that are not templates, are kept.
            return false;
        }

        /**
         * 判断该链路的全局类型是否需要剪枝
         */
        private boolean isIgnoreGlobalType(SMTargetedLink smTargetedLink) {
            // Only singleton storage with a GlobalClassRule can be pruned. Any other global
            // returns false, and all its links are followed.
            StorageMeta global = smTargetedLink.getGlobal();

            if (!(global instanceof SingletonMeta)) {
                return false;
            }

            SingletonMeta singletonMeta = (SingletonMeta) global;
            GlobalClassRule rule = singletonMeta.getRule();
            if (rule == null) {
                return false;
            }

            String ruleID = rule.getRuleID();

            //判断是否是 request 参数
            boolean isRequest = "4775FC66-5546-4A1C-AFB2-C56621ABEED5".equals(ruleID);
            // A rule id equal to this fixed identifier is treated as the request kind, and it is
            // pruned when request jumps are disabled.
            if (!SkyCSharpConfig.isJumpByRequestGlobalType() && isRequest) {
                return true;
            }

            //判断是否是 session 参数
            boolean isSession = "F1489AB2-DCF7-4785-AFDC-84575072B07A".equals(ruleID);
            // A rule id equal to the second fixed identifier is treated as the session kind, with
            // its own setting.
            if (!SkyCSharpConfig.isJumpBySessionGlobalType() && isSession) {
                return true;
            }

            //判断是否是 其他 参数
            boolean isOther = !isRequest && !isSession;
            // Every other rule id falls into the other kind, controlled by a third setting.
            if (!SkyCSharpConfig.isJumpByOtherGlobalType() && isOther) {
                return true;
            }

            return false;
        }

        /**
         * 获取当前展开方向栈中的最后一个链路
         */
        private Link getCurrentLink(boolean expandSource, LinkedList<Link> sourceStack, LinkedList<Link> sinkStack) {
            Link currentLink = null;
            // Both stacks are seeded with the root's links and are never emptied below that, so
            // getLast always finds a link.
            if (expandSource) {
                currentLink = sourceStack.getLast();
            } else {
                currentLink = sinkStack.getLast();
            }
            return currentLink;
        }

        /**
         * 获取全局类型之前的plc节点的上下文
         */
        private FunMeta getPreContext(boolean expandSource, LinkedList<Link> sourceStack, LinkedList<Link> sinkStack, TaintPath glue) {
            // Finds the path node just before the link that reached the global node, and returns
            // its function context.
            TaintPathNode taintPathNode = null;
            if (expandSource) {
                // With only the seed link on the source stack, the node before it is the first
                // glue node on the way to the sink.
                if (sourceStack.size() < 2) {
                    if (glue.isEmpty()) {
                        return null;
                    }
                    taintPathNode = glue.getFirst();
                } else {
                    // Otherwise the link pushed before the current one is used, and its last path
                    // node is taken.
                    Link link = sourceStack.get(sourceStack.size() - 2);
                    if (link == null) {
                        return null;
                    }

                    TaintPath taintPath = link.getTaintPath();
                    if (taintPath == null) {
                        return null;
                    }
                    taintPathNode = taintPath.getLast();

                }

            } else {
                // On the sink side the node before the seed link is the last glue node.
                if (sinkStack.size() < 2) {
                    if (glue.isEmpty()) {
                        return null;
                    }
                    taintPathNode = glue.getLast();
                } else {
                    Link link = sinkStack.get(sinkStack.size() - 2);
                    if (link == null) {
                        return null;
                    }

                    TaintPath taintPath = link.getTaintPath();
                    if (taintPath == null) {
                        return null;
                    }
                    taintPathNode = taintPath.getLast();

                }
            }

            if (taintPathNode == null) {
                return null;
            }

            // This context's language and file decide whether isSkip keeps each function's links.
            return taintPathNode.getContext();
        }
    }
}
