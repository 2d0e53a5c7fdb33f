/*
 * Runs the control-flow (stateful) analysis over a universe of functions. The base multi-visit
 * analyzer feeds each function from a priority work queue to analyze. analyze hands the function
 * to a fresh StatefulAnalyzerThread and passes this object as the shared context. Those threads
 * record findings through addIssueFor and clearExistingVulnerabilities, and use the visited and
 * blacklisted sets, the three metadata models and the state read-write lock, all shared across
 * threads. State machines are built once per language from the stateful rules and cached
 * statically. complete drops the shared state, flattens the per-function issues, removes
 * duplicates by history and rule, skips suppressed issues and adds the rest to the backend
 * results.
 */
package cn.com.solbevel.scan.analyzer.stateful;

import cn.com.solbevel.java.progress.ProgressUtil;
import cn.com.solbevel.messaging.MessageManager;
import cn.com.solbevel.scan.analyzer.MultiVisitAnalyzer;
import cn.com.solbevel.scan.analyzer.PriorityWorkQueue;
import cn.com.solbevel.scan.analyzer.stateful.metadata.GeneratedTransitionModel;
import cn.com.solbevel.scan.analyzer.stateful.metadata.IncomingStateModel;
import cn.com.solbevel.scan.analyzer.stateful.metadata.RequeuesModel;
import cn.com.solbevel.scan.analyzer.stateful.report.StorableHistory;
import cn.com.solbevel.scan.analyzer.vuln.StatefulMetaVulnerability;
import cn.com.solbevel.scan.analyzer.vuln.StatefulVulnerability;
import cn.com.solbevel.scan.analyzer.vuln.Vulnerability;
import cn.com.solbevel.scan.backend.data.Lifetime;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.util.Tools;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.util.Parallelizer;
import cn.com.solbevel.scan.util.Timer;
import cn.com.solbevel.scan.util.collections.FCollectors;
import cn.com.solbevel.scan.util.collections.LockingSet;
import cn.com.solbevel.scan.util.collections.ThreadSafe;
import cn.com.solbevel.util.fset.FHashSet;
import cn.com.solbevel.util.fset.FList;
import cn.com.solbevel.util.fset.FSet;
import cn.com.solbevel.util.fset.FTreeList;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.jetbrains.annotations.NotNull;

public class StatefulAnalyzer extends MultiVisitAnalyzer {

    public static final boolean INTERPROCEDURAL = true;
    /**
     * Timer counter name that exec raises by the size of the final reported list.
     */
    public final static String ISSUE_COUNTER = "StatefulAnalyzer.issues";
    /**
     * Fixed once in the static initializer; trackPaths consults it for every function.
     */
    private static final TrackMode TRACK_MODE;
    /**
     * Per-language map from rule ID to machine, filled lazily by getMachineMap and emptied by
     * complete.
     */
    private static final Map<Language, Map<String, Machine>> CACHED_MACHINES;
    private PrintWriter funcProf;
    private PrintWriter ruleProf;
    /**
     * Sequence number printed at the start of profile lines; writeFunctionProfile increments it
     * while writeRuleProfilingData only reads it, so a rule line carries the number of the next
     * function line.
     */
    private int currentVisitNumber = 0;

    /**
     * Both models below are constructed with this same RequeuesModel instance, so they refer to
     * one shared requeue model.
     */
    private RequeuesModel requeuesModel = new RequeuesModel();
    private GeneratedTransitionModel generatedTransitionModel = new GeneratedTransitionModel(requeuesModel);
    private IncomingStateModel incomingStateModel = new IncomingStateModel(requeuesModel);

    /**
     * Issues collected per function from many analyzer threads, hence the concurrent map; complete
     * flattens and clears it.
     */
    private final Map<FunMeta, FList<StatefulVulnerability>> issuesByMeta = new ConcurrentHashMap<>();
    /**
     * Thread-shared sets filled and queried by the per-function threads through
     * markVisited/hasVisited and blacklist/isBlackListed.
     */
    private final Set<FunMeta> visited = new LockingSet<>();
    private final Set<FunMeta> blacklisted = new LockingSet<>();

    public ReadWriteLock getStateReadWriteLock() {
        return stateReadWriteLock;
    }

    /**
     * Created in the constructor and handed out by getStateReadWriteLock; no method of this class
     * locks it itself.
     */
    private ReadWriteLock stateReadWriteLock;

    static {
        final String trackModeStr = null;
        TrackMode mode = TrackMode.ALL;
        if (trackModeStr != null) {
            try {
                mode = TrackMode.valueOf(trackModeStr);
            }
            catch (IllegalArgumentException e) {
                // An unknown mode name is reported together with the list of valid names, and mode
                // stays ALL.
                MessageManager.warnInternal(20330, new Object[]{trackModeStr, Arrays.toString(TrackMode.values())});
            }
        }
        TRACK_MODE = mode;
        MessageManager.log("Path tracking mode: " + TRACK_MODE);

        // Reads and fills of this map go through the synchronized getMachineMap.
        CACHED_MACHINES = new EnumMap<>(Language.class);
    }

    @ThreadSafe
    public static boolean trackPaths(@NotNull FunMeta fm) {
        // NOJSP tracks paths for every function whose source language is not JSP, NONE tracks
        // none, and ALL or any other value tracks all.
        switch (TRACK_MODE) {
            case NOJSP:
                return !fm.getSourceLanguage().isJsp();
            case NONE:
                return false;
            case ALL:
            default:
                return true;
        }
    }

    private enum TrackMode {
        ALL,
        NOJSP,
        NONE
    }

    public StatefulAnalyzer(ProgressUtil.Proportion proportion, @NotNull FSet<FunMeta> universe) {
        super(proportion, universe);
        initProfiling();
        stateReadWriteLock = new ReentrantReadWriteLock();
    }

    public RequeuesModel getRequeuesModel() {
        return requeuesModel;
    }

    @Override
    @NotNull
    public String getName() {
        return "ControlflowAnalyzer";
    }

    @Override
    @NotNull
    public String getDirective() {
        return "controlflow";
    }

    @Override
    public void threadExceptionHandler(Throwable e, FunMeta fm) {
        MessageManager.error(1007,
                e,
                new Object[]{fm.getSourceLocation().getFile(),
                fm});
    }

    @Override
    public void expireProgramModelData() {
        backend.getProgramModel().expire(Lifetime.CONTROL_FLOW_ANALYSIS);
    }

    @Override
    @NotNull
    protected String getPoolSize() {
        return "ControlflowAnalyzer";
    }

    @Override
    @NotNull
    protected Parallelizer.WorkQueue<FunMeta> getNewQueue() {
        // Each new queue is built over the whole universe of functions; the order in which
        // functions come out is decided by PriorityWorkQueue.
        return new PriorityWorkQueue(universe);
    }

    @Override
    protected void initialize() {
        Profiler.setNullPtrAnalysis(false);
    }

    @SuppressWarnings("Contract")
    @NotNull
    @Override
    protected Set<FunMeta> analyze(@NotNull FunMeta meta, @NotNull IRFunDecl decl) {
        // Each call builds a new StatefulAnalyzerThread, so per-function state lives in that
        // object while cross-function state stays in this analyzer.
        return new StatefulAnalyzerThread(meta, decl, this).analyze();
    }

    @SuppressWarnings("unused")
    private void initProfiling() {
    }

    /**
     * Writes one tab-separated line of visit number, canonical name and milliseconds elapsed since
     * startTime, e.g. number 4 and a start 250 ms ago give "4, name, 250" separated by tabs. The
     * method is synchronized so lines from different threads stay whole and the counter stays
     * consistent. The assert requires funcProf to be set.
     */
    @SuppressWarnings("unused")
    synchronized void writeFunctionProfile(FunMeta meta, long startTime) {
        assert funcProf != null;
        funcProf.print(currentVisitNumber++);
        funcProf.print("\t");
        funcProf.print(meta.getCanonicalName());
        funcProf.print("\t");
        funcProf.print(System.currentTimeMillis() - startTime);
        funcProf.println();
    }

    boolean isBlackListed(FunMeta funMeta) {
        return blacklisted.contains(funMeta);
    }

    void blacklist(FunMeta funMeta) {
        blacklisted.add(funMeta);
    }

    void markVisited(FunMeta funMeta) {
        visited.add(funMeta);
    }

    boolean hasVisited(FunMeta funMeta) {
        return visited.contains(funMeta);
    }

    /**
     * Copies the cached machines into a new set, so callers cannot change the cache through the
     * result.
     */
    public static FSet<Machine> getMachines(Language lang) {
        return new FHashSet<>(getMachineMap(lang).values());
    }

    /**
     * Returns null when no machine for the language has that rule ID.
     */
    public static Machine getMachine(Language lang, String ruleId) {
        return getMachineMap(lang).get(ruleId);
    }

    /**
     * On the first request for a language, the empty map is stored before it is filled.
     * Machine.filter is then applied to the machines of the stateful rules, and each result is
     * keyed by its rule ID, with a later machine replacing an earlier one that has the same ID.
     * Synchronized so that two threads cannot build the same language's map twice.
     */
    private static synchronized Map<String, Machine> getMachineMap(Language lang) {
        Map<String, Machine> machineMap = CACHED_MACHINES.get(lang);
        Collection<Machine> machines;
        if (machineMap == null) {
            CACHED_MACHINES.put(lang, machineMap = new HashMap<>());
            machines = Machine.filter(StatefulAnalyzerHelper.getMachines(
                    StatefulAnalyzerHelper.getRules(lang)));
            for (Machine m : machines) {
                machineMap.put(m.getRule().getRuleID(), m);
            }
            return machineMap;
        }
        else {
            return machineMap;
        }
    }

    /**
     * Writes "number<TAB>name : id1 id2 " and does nothing while ruleProf is null; synchronized so
     * concurrent lines stay whole.
     */
    synchronized void writeRuleProfilingData(FunMeta meta, Collection<String> ruleIDs) {
        if (ruleProf != null) {
            ruleProf.print(currentVisitNumber);
            ruleProf.print("\t");
            ruleProf.print(Tools.externalizeFunctionName(meta, true, true));
            ruleProf.print(" : ");
            for (String rid : ruleIDs) {
                ruleProf.print(rid);
                ruleProf.print(" ");
            }
            ruleProf.println();
        }
    }

    public GeneratedTransitionModel getGeneratedTransitionModel() {
        return generatedTransitionModel;
    }

    public IncomingStateModel getIncomingStateModel() {
        return incomingStateModel;
    }

    @ThreadSafe
    void addIssueFor(@NotNull FunMeta fm, @NotNull StatefulVulnerability v) {
        // merge atomically stores a one-element list for a function not yet seen, or concatenates
        // v onto the function's existing list.
        issuesByMeta.merge(fm, new FTreeList<>(new StatefulVulnerability[]{v}), FList::concat);
    }

    @ThreadSafe
    void clearExistingVulnerabilities(FunMeta funMeta, Collection<String> ruleIDs) {
        // Only touches functions already in the map; drops their issues whose rule ID is in
        // ruleIDs, which can leave an empty list under the key rather than removing it.
        issuesByMeta.computeIfPresent(funMeta, (fm, existing) ->
                existing.stream()
                        .filter((v) -> !ruleIDs.contains(v.getRule().getRuleID()))
                        .collect(FCollectors.toList()));
    }

    @Override
    public void complete() {
        // Shared state is released first; afterwards the model getters return null and machines
        // would be rebuilt on the next request.
        CACHED_MACHINES.clear();

        generatedTransitionModel = null;
        incomingStateModel = null;
        requeuesModel = null;

        visited.clear();
        blacklisted.clear();

        try (Timer.Handle ignored = Timer.push("Controlflow.buildResults")) {
            // Concatenates every function's list into one; the order follows the concurrent map's
            // iteration order.
            FList<StatefulVulnerability> results = FTreeList.emptyList();
            for (FList<StatefulVulnerability> fmIssues : issuesByMeta.values()) {
                results = results.concat(fmIssues);
            }
            issuesByMeta.clear();
            results = dedupe(results);

            // Instance IDs are created before the suppression check because each suppressed issue
            // is logged by its ID.
            results.forEach(StatefulVulnerability::createInstanceID);
            FList<? extends Vulnerability> finalList;
            FList<StatefulVulnerability> unsuppressed = FTreeList.emptyList();
            for (StatefulVulnerability v : results) {
                if (v.suppress()) {
                    MessageManager.log(String.format("Suppressing issue with instance ID %s (1).",
                            v.getInstanceID()));
                }
                else {
                    unsuppressed = unsuppressed.withLast(v);
                }
            }
            finalList = exec(unsuppressed);
        }
    }

    @NotNull
    private FList<StatefulVulnerability> dedupe(Collection<StatefulVulnerability> resultList) {
        // Keeps the first issue seen for each history and rule; a later duplicate is dropped but
        // may still change the kept issue's history.
        Map<StorableHistory, StatefulVulnerability> vulnByHist = new HashMap<>();
        FList<StatefulVulnerability> filteredResults = FTreeList.emptyList();
        for (final StatefulVulnerability v : resultList) {
            if (isUniqueVuln(v, vulnByHist)) {
                filteredResults = filteredResults.withLast(v);
            }
        }
        return filteredResults;
    }

    @ThreadSafe
    boolean isUniqueVuln(StatefulVulnerability v, Map<StorableHistory, StatefulVulnerability> deduper) {
        StorableHistory vulnByHistKey = v.getHistory();
        StatefulVulnerability other = deduper.get(vulnByHistKey);
        if (other != null && other.getRule().equals(v.getRule())) {
            StorableHistory pick = StatefulVulnerability.pick(other.getHistory(), vulnByHistKey);
            // Identity comparison: the history is replaced only when pick returns an object other
            // than the one already held.
            if (pick != other.getHistory()) {
                other.setHistory(pick);
            }
            Timer.incrementCounter("StatefulVuln.discarded");
            return false;
        }
        else {
            deduper.put(vulnByHistKey, v);
            return true;
        }
    }

    private FList<? extends Vulnerability> exec(FList<StatefulVulnerability> unsuppressed) {
        FList<? extends Vulnerability> finalList;

        // Wraps the unsuppressed issues into meta vulnerabilities; the counter and the backend
        // results receive this wrapped list, not the input.
        finalList = StatefulMetaVulnerability.create(unsuppressed);
        Timer.changeCounter(ISSUE_COUNTER, finalList.size());
        backend.getResults().addAll(finalList);
        return finalList;
    }
}
