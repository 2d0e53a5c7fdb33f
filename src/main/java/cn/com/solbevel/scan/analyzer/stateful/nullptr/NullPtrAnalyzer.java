/*
 * Runs the null-pointer rules on each function. analyze() skips JSP, looks up the internal rules
 * for the three RuleType IDs, and only when at least one exists builds SSA and walks the function
 * with a NullPtrVisitor. The visitor calls back into addIssue(), which drops infeasible issues,
 * dedups them per function and publishes each new one to the backend results. Functions that prove
 * too complex are recorded in a shared blacklist through blacklist(), and checkBlacklist() can
 * then be used to skip them.
 */
package cn.com.solbevel.scan.analyzer.stateful.nullptr;

import cn.com.solbevel.java.progress.ProgressUtil;
import cn.com.solbevel.java.rules.InternalRule;
import cn.com.solbevel.java.rules.Rules;
import cn.com.solbevel.java.rules.VulnerabilityRule;
import cn.com.solbevel.messaging.MessageManager;
import cn.com.solbevel.scan.analyzer.SingleVisitAnalyzer;
import cn.com.solbevel.scan.analyzer.stateful.Profiler;
import cn.com.solbevel.scan.backend.data.Lifetime;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.util.Timer;
import cn.com.solbevel.scan.util.collections.LockingSet;
import cn.com.solbevel.scan.util.collections.ThreadSafe;
import cn.com.solbevel.util.fset.FHashSet;
import cn.com.solbevel.util.fset.FSet;

import java.util.EnumMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.jetbrains.annotations.NotNull;

/**
 * 空指针分析器
 */
public class NullPtrAnalyzer extends SingleVisitAnalyzer {


    /**
     * Reason a function was blacklisted; counter becomes the suffix of the Timer counter name, for
     * example "NullPtr.TooComplex.time".
     */
    public static enum Blacklist {
        TIME("time", 1345),
        MEMORY("space", 1344);

        public final String counter;
        public final int messageCode;

        Blacklist(String counter, int messageCode) {
            this.counter = counter;
            this.messageCode = messageCode;
        }
    }

    public static enum RuleType {
        STORE_DEREF,
        CHECK_DEREF,
        DEREF_CHECK;
    }

    private static final Map<RuleType, String> RULE_IDS_C = new EnumMap<RuleType, String>(RuleType.class);
    private static final Map<RuleType, String> RULE_IDS_J = new EnumMap<RuleType, String>(RuleType.class);
    private static final Map<RuleType, String> RULE_IDS_D = new EnumMap<RuleType, String>(RuleType.class);
    private final boolean interprocedural;// 是否过程间分析
    private final boolean reportInfeasible;// 不可行是否报告
    private final long maxFunctionTime;// 最大函数超时时间
    /**
     * Issues already reported for each function. It is merged atomically so that concurrent
     * visitors do not report the same issue twice.
     */
    private final ConcurrentMap<FunMeta, FSet<NullPtrIssue>> issueDeduper = new ConcurrentHashMap<>();
    private final Set<FunMeta> blacklist = new LockingSet<FunMeta>();

    private static final long DEFAULT_MAX_TIME = 300 * 1000;

    static {
        // Only the Java table is filled, and getRules() reads that table for every function.
        RULE_IDS_J.put(RuleType.STORE_DEREF, InternalRule.NULLPTR_J_STORE_DEREF);
        RULE_IDS_J.put(RuleType.CHECK_DEREF, InternalRule.NULLPTR_J_CHECK_DEREF);
        RULE_IDS_J.put(RuleType.DEREF_CHECK, InternalRule.NULLPTR_J_DEREF_CHECK);
    }

    public NullPtrAnalyzer(ProgressUtil.Proportion workload, @NotNull FSet<FunMeta> filter) {
        super(workload, filter);
        // Both flags are fixed to false here, so infeasible issues are always dropped in
        // addIssue().
        this.interprocedural = false;
        this.reportInfeasible = false;
        this.maxFunctionTime = DEFAULT_MAX_TIME;
    }

    @Override
    @NotNull
    public String getName() {
        return "NullPointerAnalyzer";
    }

    @Override
    @NotNull
    public String getDirective() {
        return "nullptr";
    }

    @Override
    @NotNull
    protected String getPoolSize() {
        return "NullPointerAnalyzer";
    }

    @Override
    public void expireProgramModelData() {
        backend.getProgramModel().expire(Lifetime.NULL_PTR_ANALYSIS);

    }

    @Override
    public void threadExceptionHandler(Throwable t, FunMeta work) {
        // Reports the failing function's canonical name and source file together with the
        // throwable under message code 1024.
        MessageManager.error(1024, t, new Object[]{new Object[]{work.getCanonicalName(), work.getSourceLocation().getFile()}, t});
    }

    @ThreadSafe
    public boolean isInterprocedural() {
        return this.interprocedural;
    }

    @ThreadSafe
    public long getMaxFunctionTime() {
        return this.maxFunctionTime;
    }

    @Override
    public void run() {
        // The profiler flag is set before super.run() starts processing the functions.
        Profiler.setNullPtrAnalysis(true);
        super.run();
    }

    @Override
    public void analyze(@NotNull FunMeta meta, @NotNull IRFunDecl decl) {
        if (decl.getLanguage().isJsp())
            return;

        Map<RuleType, VulnerabilityRule> ruleSet = getRules(decl);
        // SSA is built only when some rule is active, so functions with no configured rules cost
        // no analysis.
        if (!ruleSet.isEmpty()) {
            decl.buildSSA();
            decl.accept(new NullPtrVisitor(this, ruleSet, meta), null);
        }
    }

    @ThreadSafe
    void addIssue(FunMeta containing, NullPtrIssue issue) {
        if (!issue.isFeasible() && !this.reportInfeasible) return;
        // merge stores a one-element set if the function has none yet, otherwise the union of the
        // existing set and the new issue, done atomically per key.
        FSet<NullPtrIssue> result = this.issueDeduper.merge(containing, new FHashSet<>(issue), FSet::union);
        // The identity check means the issue is published only if this exact instance ended up in
        // the merged set; if an equal issue kept its place, nothing new is reported.
        for (NullPtrIssue inserted : result) if (inserted == issue) {
            issue.generateInstanceID();
            backend.getResults().add(issue);
        }
    }

    @ThreadSafe
    private Map<RuleType, VulnerabilityRule> getRules(@NotNull IRNode part) {
        Map<RuleType, VulnerabilityRule> result = new EnumMap<RuleType, VulnerabilityRule>(RuleType.class);
        Map<RuleType, String> ruleIDs = RULE_IDS_J;

        for (Map.Entry<RuleType, String> mapping : ruleIDs.entrySet()) {
            // A rule that is missing from the active rule set is skipped, so the returned map may
            // be empty and analyze() then does nothing.
            InternalRule rule = Rules.getRuleSet().getInternalRule(mapping.getValue());
            if (rule != null)
                result.put(mapping.getKey(), rule);
        }

        return result;
    }

    @ThreadSafe
    public boolean checkBlacklist(FunMeta failer) {
        return this.blacklist.contains(failer);
    }

    @ThreadSafe
    public void blacklist(FunMeta failer, Blacklist blacklist) {
        // The counter grows only on the first blacklisting of a function, because add returns
        // false for one already present.
        if (this.blacklist.add(failer)) {
            Timer.incrementCounter(new StringBuilder("NullPtr.TooComplex.").append(blacklist.counter).toString());
        }
    }
}
