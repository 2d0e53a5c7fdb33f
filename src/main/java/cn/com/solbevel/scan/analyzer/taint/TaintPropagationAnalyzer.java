/*
 * Drives the multi-visit taint pass: FunctionAnalyzer analyzes each queued function against one
 * shared TaintModel, while a per-function visit count and a blacklist bound repeated or failing
 * work. A function is skipped once it is blacklisted. That happens when it reaches the visit
 * limit, or when its analysis times out, runs out of memory or stack, or is too complex. When the
 * pass completes, visit data is cleared and an IssueCalculator turns the model into results that
 * are added to the back end.
 */
package cn.com.solbevel.scan.analyzer.taint;

import cn.com.solbevel.java.progress.ProgressUtil;
import cn.com.solbevel.java.util.LoggerUtil;
import cn.com.solbevel.messaging.MessageManager;
import cn.com.solbevel.parse.ir.SourceInfo;
import cn.com.solbevel.scan.analyzer.MultiVisitAnalyzer;
import cn.com.solbevel.scan.analyzer.TimeLimitExceededException;
import cn.com.solbevel.scan.analyzer.taint.model.TaintModel;
import cn.com.solbevel.scan.backend.BackEnd;
import cn.com.solbevel.scan.backend.data.Lifetime;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.util.Parallelizer;
import cn.com.solbevel.scan.util.collections.LockingSet;
import cn.com.solbevel.scan.util.collections.ThreadSafe;
import cn.com.solbevel.util.fset.FSet;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

public class TaintPropagationAnalyzer extends MultiVisitAnalyzer {

    /**
     * Set only in the static block below, to false, so the skip message in shouldVisitFunction is
     * always logged.
     */
    public static final boolean QUICK_SCAN_MODE;

    /**
     * Data flow information about functions gathered by this analyzer.  {@link FunctionAnalyzer}
     * instances read and write to this {@code TaintModel}.
     */
    private final TaintModel model = new TaintModel();

    private final Set<FunMeta> blacklist = new LockingSet<>();
    private final Map<FunMeta, Integer> visitCount = new ConcurrentHashMap<>();

    /**
     * Guards expireVisitData so the clearing runs only once, whichever of complete or
     * expireProgramModelData calls it first.
     */
    private boolean expiredVisitData = false;

    static {
        QUICK_SCAN_MODE = false;
    }

    public TaintPropagationAnalyzer(ProgressUtil.Proportion proportion,
                                    @NotNull FSet<FunMeta> universe) {
        super(proportion, universe);
    }

    @Override
    public @NotNull String getDirective() {
        return "dataflow";
    }

    @Override
    public @NotNull String getName() {
        return "TaintAnalyzer";
    }

    @Override
    public void threadExceptionHandler(Throwable e, FunMeta fm) {
        MessageManager.error(1005, e, fm.getCanonicalName());
    }

    @Override
    public @NotNull String getPoolSize() {
        return "TaintAnalyzer";
    }

    @Override
    public void expireProgramModelData() {
        // Visit data is cleared before the whole model, so the entry-point map, the visit counts
        // and the blacklist are gone as well as the issue-calculation data.
        expireVisitData();
        model.clearAll();
        backend.getProgramModel().expire(Lifetime.ISSUE_CALCULATION);
    }

    private void expireVisitData() {
        if (!expiredVisitData) {
            EntryPointAnalyzer.expireVisitData();
            model.clearVisitData();
            backend.getProgramModel().expire(Lifetime.TAINT_ANALYSIS_VISITS);
            blacklist.clear();
            visitCount.clear();
            expiredVisitData = true;
        }
    }

    @Override
    protected @NotNull Parallelizer.WorkQueue<FunMeta> getNewQueue() {
        return new TpaQueue(universe);
    }

    /**
     * Determines whether a given function should be visited again.
     * A function should not be re-visited if it has been visited too many times, or
     * blacklisted.
     */
    @ThreadSafe
    private boolean shouldVisitFunction(final FunMeta function) {
        if (isBlackListed(function)) {
            if (!QUICK_SCAN_MODE) {
                MessageManager.log("TaintPropagationAnalyzer skipping blacklisted function "
                        + function.getCanonicalName());
            }
            return false;
        }

        final int visits = countVisits(function);
        // Example: if the limit were 3, a function already visited 3 times is refused here and
        // blacklisted, so later checks stop at the blacklist test.
        final boolean result = (visits < TaintModel.Limiters.MAX_FUNCTION_VISITS);

        if (!result) blacklist(function);

        return result;
    }

    @Override
    @ThreadSafe
    public @NotNull Set<FunMeta> analyze(@NotNull final FunMeta fm,
                                           @NotNull final IRFunDecl nst) {

        // The visit check comes before the inlined check, and the count is raised before analysis,
        // so a visit that throws still counts toward the limit; inlined functions are never
        // counted.
        if (!shouldVisitFunction(fm)) return Collections.emptySet();

        if (fm.isInlined()) return Collections.emptySet();
        addVisit(fm);
        try {
            return FunctionAnalyzer.run(this, fm, nst, backend, model);
        } catch (final TimeLimitExceededException tlee) {
            // Each failure kind blacklists the function so it is not analyzed again, and the
            // method then falls through to return an empty set.
            blacklist(fm);
            logBlacklist(fm, tlee);
        } catch (final OutOfMemoryError ome) {
            blacklist(fm);
            BackEnd.getInstance().gotOutOfMemoryError(ome);
            logBlacklist(fm, ome);
        } catch (final FunctionAnalyzer.TooComplexException tce) {
            blacklist(fm);
            LoggerUtil.getLogger().error(fm.getCanonicalName()+":未完成异常");
            logBlacklist(fm, tce);
        } catch (final StackOverflowError soe) {
            blacklist(fm);
            logBlacklist(fm, soe);
        }

        return Collections.emptySet();
    }

    /**
     * Logs only when the function has a source location; the message names the file, the start
     * line and the simple name.
     */
    private static void logBlacklist(final FunMeta fm, final Throwable t) {
        final SourceInfo sourceInfo = fm.getSourceLocation();
        if (sourceInfo != null) {
            LoggerUtil.getLogger().error("文件:" + sourceInfo.getFile().getPlatformNeutralString() + "行:" + sourceInfo.getLineStart() + "处的方法:" + fm.getSimpleName()+"不再继续分析");
        }
    }

    @Override
    public void complete() {
        // Visit data is expired before issues are calculated, while the model's other data stays
        // in place for the IssueCalculator.
        expireVisitData();

        ProgressUtil.end();
        final IssueCalculator ic = new IssueCalculator(model);
        backend.getResults().addAll(ic.calculateIssues());
    }

    private void addVisit(final FunMeta function) {
        // merge increments the count atomically on the concurrent map, starting from 1 for a first
        // visit.
        visitCount.merge(function, 1, Integer::sum);
    }

    public int countVisits(final FunMeta function) {
        return visitCount.getOrDefault(function, 0);
    }

    private boolean isBlackListed(final FunMeta funMeta) {
        return blacklist.contains(funMeta);
    }

    private void blacklist(final FunMeta funMeta) {
        blacklist.add(funMeta);
    }

}
