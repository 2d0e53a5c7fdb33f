/*
 * Builds and queries per-function alias information. The factory `mk` picks an analyzer, builds
 * its aliases at once under a per-function time limit, and swaps in a no-op analyzer if building
 * throws `TooComplexForAliasesException`. Alias queries turn an IR location and access path into a
 * spelling location. They then combine aliases granted by global class or field rules with aliases
 * the subclass reports as holding before the enclosing statement. Deduced aliases carry evidence
 * objects that sort by source position and can become taint path nodes. A static blacklist, shared
 * by all instances, holds functions that failed once so later `mk` calls skip building for them.
 */
package cn.com.solbevel.scan.analyzer.alias;

import cn.com.solbevel.java.rules.GlobalClassRule;
import cn.com.solbevel.java.rules.GlobalFieldRule;
import cn.com.solbevel.java.rules.SKYRule;
import cn.com.solbevel.messaging.MessageManager;
import cn.com.solbevel.parse.ir.SourceInfo;
import cn.com.solbevel.scan.analyzer.callgraph.CallGraphBuilder;
import cn.com.solbevel.scan.analyzer.callgraph.CallTarget;
import cn.com.solbevel.scan.analyzer.constants.ConstantValueResolver;
import cn.com.solbevel.scan.analyzer.dataflow.DefinitionResolver;
import cn.com.solbevel.scan.analyzer.taint.ProfileCache;
import cn.com.solbevel.scan.analyzer.taint.model.Debug;
import cn.com.solbevel.scan.analyzer.taint.model.RuleReason;
import cn.com.solbevel.scan.analyzer.taint.model.TaintModel;
import cn.com.solbevel.scan.analyzer.taint.model.TaintPath;
import cn.com.solbevel.scan.analyzer.taint.model.TaintPathNode;
import cn.com.solbevel.scan.analyzer.taint.model.taintpath.TPNFactory;
import cn.com.solbevel.scan.analyzer.util.DefLocation;
import cn.com.solbevel.scan.analyzer.util.Location;
import cn.com.solbevel.scan.analyzer.util.NstSpliceSsi;
import cn.com.solbevel.scan.backend.BackEnd;
import cn.com.solbevel.scan.ir.nodes.IRAssignmentStmt;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.ir.nodes.IRStatement;
import cn.com.solbevel.scan.ir.util.Tools;
import cn.com.solbevel.scan.metadata.ForcedGlobalFieldMeta;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.SingletonMeta;
import cn.com.solbevel.scan.metadata.StorageMeta;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.model.AccessPath;
import cn.com.solbevel.scan.model.ParameterLocation;
import cn.com.solbevel.scan.util.TimeLimit;
import cn.com.solbevel.scan.util.Timer;
import cn.com.solbevel.scan.util.collections.IdentityHashSet;
import cn.com.solbevel.util.Util;
import cn.com.solbevel.util.fset.FSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AliasAnalyzer {

    protected static final int ALIAS_SET_LIMIT = 1000;

    /**
     * When false, `mk` returns a `NopAliasAnalyzer` for every function without building anything.
     */
    private static final boolean ENABLED = true;

    /**
     * Per-function limit in seconds; `Timeout` multiplies it by `TimeLimit.SECONDS`, so the budget
     * is 90 * `TimeLimit.SECONDS`.
     */
    private static final long FTIME = 90;

    /**
     * Static and shared across all analyzers, matched by `FunMeta` identity rather than `equals`;
     * entries are added on failure and nothing here removes them.
     */
    private static final Set<FunMeta> BLACKLIST = new IdentityHashSet<>();

    private final ConstantValueResolver cvr;
    private final boolean enableForcedGlobals;

    /**
     * One timer per analyzer, started and ended around `buildAliases`; it only sets a flag, so the
     * limit takes effect where subclasses call `pollTimeout`.
     */
    private final Timeout functionTimeLimit = new Timeout(FTIME);
    protected final CallGraphBuilder cgb;
    protected final FunMeta meta;

    /**
     * Constructs an instance of the alias analyzer for the specified function.
     * @param fm the function meta to analyze
     * @param decl the IR of the given function
     * @param enableForcedGlobals whether forced globals should be considered in building aliases
     * @param cache the profile cache passed to the flow-insensitive analyzer
     * @param debug a {@link Debug.Visit} that can be used to debug certain analysis
     * @return the constructed analyzer
     */
    public static AliasAnalyzer mk(FunMeta fm, IRFunDecl decl, boolean enableForcedGlobals,
            ProfileCache cache, Debug.Visit debug) {
        // Blacklisted functions skip building entirely, so a function that timed out once does not
        // spend the time budget again.
        if (!ENABLED || BLACKLIST.contains(fm)) {
            return new NopAliasAnalyzer(fm, decl, enableForcedGlobals);
        }
        // The mode string picks the analyzer: "fi" builds `FlowInsensitive` with the profile cache
        // and debug visitor, and any other value builds `FlowSensitive`.
        String mode = "fs";
        AliasAnalyzer aa;
        if ("fi".equals(mode)) {
            aa = new FlowInsensitive(fm, decl, enableForcedGlobals, cache, debug);
        }
        else {
            aa = new FlowSensitive(fm, decl, enableForcedGlobals);
        }

        // Aliases are built eagerly here, so the returned analyzer is ready for queries; the timer
        // label includes the subclass name from `getName`.
        try (Timer.Handle th = Timer.push("AliasAnalyzer." + aa.getName())) {
            aa.buildAliasesTimeLimited(decl);
        }
        catch (TooComplexForAliasesException e) {
            // The replacement no-op analyzer still answers forced-global queries, since those come
            // from base-class code that does not depend on `buildAliases`.
            aa = new NopAliasAnalyzer(fm, decl, enableForcedGlobals);
            BLACKLIST.add(fm);
            MessageManager.log("Function " + fm.getCanonicalName() +
                    " is too complex for alias analysis and will be skipped (" + e.getWhy() + ")."
            );
        }
        return aa;
    }

    /**
     * Must be initialized manually in constructors of subclasses
     * @param fm the function to build aliases for
     * @param decl the IR decl associated with the function
     * @param enableForcedGlobals whether to consider forced globals in alias calculations
     */
    protected AliasAnalyzer(FunMeta fm, IRFunDecl decl, boolean enableForcedGlobals) {
        meta = fm;
        // The resolver from the declaration is what `DefinitionResolver.mkLoc` uses to turn IR
        // locations into `Location`s for every query.
        cvr = decl.getConstantValueResolver();
        this.enableForcedGlobals = enableForcedGlobals;
        cgb = BackEnd.getInstance().getCallGraphBuilder();
    }

    @NotNull
    protected abstract String getName();

    @Nullable
    public Location getSpellingLoc(IRLocation nloc, AccessPath path) {
        // Resolves the written location, then appends `path`; returns null whenever `mkLoc` yields
        // null, and callers treat that as "no aliases".
        return locationWithPath(DefinitionResolver.mkLoc(nloc, cvr), path);
    }

    @Nullable
    public Location getSpellingLoc(IRLocation nloc) {
        return getSpellingLoc(nloc, AccessPath.IDENTITY);
    }

    public List<Alias> getAliasLocs(IRLocation nloc, AccessPath path) {
        // Computes the spelling location once and passes it on, so both alias sources below share
        // the same resolved location.
        return getAliasLocs(nloc, path, getSpellingLoc(nloc, path));
    }

    public List<Alias> getAliasLocs(IRLocation nloc, AccessPath path, Location spelling) {
        if (spelling == null) {
            // Returns an immutable empty list, so callers must not add to the result in this case.
            return Collections.emptyList();
        }
        try (Timer.Handle th = Timer.push("AliasAnalyzer.getAliasLocs")) {
            List<Alias> result = new ArrayList<>(4);
            // Rule-granted aliases come first, then deduced ones; the two lists are concatenated
            // without removing duplicates.
            result.addAll(getForcedGlobalAliasLocs(nloc, path, spelling));
            // Deduced aliases are looked up as they stand before the statement that encloses the
            // location, not at the location itself.
            result.addAll(getAliasesPreceding(nloc.getEnclosingStatement(), spelling));
            return result;
        }
    }

    @NotNull
    protected abstract FSet<Alias> getAliasesPreceding(IRStatement ss, Location at);

    public List<AliasByRule<? extends SKYRule>> getForcedGlobalAliasLocs(IRLocation nloc) {
        return getForcedGlobalAliasLocs(nloc, AccessPath.IDENTITY);
    }

    public List<AliasByRule<? extends SKYRule>> getForcedGlobalAliasLocs(IRLocation nloc,
            AccessPath path) {
        return getForcedGlobalAliasLocs(nloc, path, getSpellingLoc(nloc, path));
    }

    public List<AliasByRule<? extends SKYRule>> getForcedGlobalAliasLocs(IRLocation nloc,
            AccessPath path, Location sl) {
        if (sl == null) {
            return Collections.emptyList();
        }

        List<AliasByRule<? extends SKYRule>> results = new ArrayList<>(2);
        // With forced globals disabled this returns the empty, mutable list created above.
        if (enableForcedGlobals) {
            // Our IR uses field separately from Loc, so we can't get our forced global
            // from the Loc.  Instead, we have to do:
            //
            // 1) whatever the typed Loc gives us, and
            // 2) whatever the untyped Loc gives us.
            //
            // Also, the GCR supports indirection, but the GFR does not.

            // GCR
            AliasByGCR alGcr = getGCRLoc(nloc, path, sl);
            if (alGcr != null) {
                results.add(alGcr);
            }

            // Take the ForcedGlobalFieldLoc, if any:
            Location gfrLoc = locationWithPath(
                    DefinitionResolver.mkLoc(nloc, cvr, NstSpliceSsi.GlobalFieldDecider.ANY),
                    path
            );
            // A rule alias is produced only when the resolver, allowed to pick any global field,
            // yields a `ForcedGlobalFieldLoc` base whose storage meta is a `ForcedGlobalFieldMeta`
            // carrying the rule.
            if (gfrLoc != null && gfrLoc.base instanceof NstSpliceSsi.ForcedGlobalFieldLoc) {
                StorageMeta sm = gfrLoc.base.getStorageMeta();
                if (sm instanceof ForcedGlobalFieldMeta) {
                    results.add(new AliasByGFR(
                            gfrLoc,
                            sl,
                            ((ForcedGlobalFieldMeta) sm).getRule()
                    ));
                }
            }
        }
        return results;
    }

    @Nullable
    protected static Location locationWithPath(Location loc, AccessPath path) {
        // A null or `IDENTITY` path returns the same `Location` object unchanged (`IDENTITY` is
        // compared by reference). Otherwise a new `Location` is made with the paths composed, e.g.
        // base `a` with path `.f` plus `.g` gives `a.f.g`.
        if (loc != null && path != null && path != AccessPath.IDENTITY) {
            return new Location(loc.base, AccessPath.compose(loc.accessPath, path));
        }
        else {
            return loc;
        }
    }

    @Nullable
    protected static Location locationWithSelector(Location loc, AccessPath.Selector sel) {
        // Like `locationWithPath` but appends a single selector; a null selector or null location
        // returns `loc` itself.
        if (loc != null && sel != null) {
            return new Location(loc.base, AccessPath.compose(loc.accessPath, sel));
        }
        else {
            return loc;
        }
    }

    private static AliasByGCR getGCRLoc(IRLocation nloc, AccessPath path, Location sl) {
        // Only a variable declared as a pointer to a defined type whose `TypeMeta` has singleton
        // storage qualifies. For example, a pointer to class `T` with a singleton rule yields an
        // alias at `SingletonLoc(T)` followed by `path`.
        Type t = nloc.getTypeAsWritten();
        if (!(t instanceof Type.Pointer)) {
            return null;
        }
        t = ((Type.Pointer) t).getTarget();
        if (!(t instanceof Type.Defined)) {
            return null;
        }
        TypeMeta tm = ((Type.Defined) t).getDef();
        SingletonMeta sm = tm.getSingletonStorage();
        if (sm == null) {
            return null;
        }
        NstSpliceSsi.SingletonLoc sloc = new NstSpliceSsi.SingletonLoc(tm);
        // The alias location uses `path` directly on the singleton base, while `sl` keeps the full
        // resolved spelling location.
        return new AliasByGCR(new Location(sloc, path), sl, sm.getRule());
    }

    private void buildAliasesTimeLimited(IRFunDecl decl) throws TooComplexForAliasesException {
        // `start` clears any stale expiry before registering, and `end` in the finally block
        // unregisters the job even when `buildAliases` throws.
        functionTimeLimit.start();
        try {
            buildAliases(decl);
        }
        finally {
            functionTimeLimit.end(true);
        }
    }

    protected abstract void buildAliases(IRFunDecl decl) throws TooComplexForAliasesException;

    /**
     * Subclasses call this periodically while building; it converts the expired flag into the
     * exception that `mk` catches to fall back to the no-op analyzer.
     */
    protected void pollTimeout() throws TooComplexForAliasesException {
        if (functionTimeLimit.isExpired()) {
            throw new TooComplexForAliasesException("per function time");
        }
    }

    /**
     * Checks whether the specified access path satisfies the given access path limit.
     * @param path the path to check
     * @param limit the required limit
     * @return true if the specified path is acceptable, otherwise false
     */
    protected static boolean checkPath(@NotNull AccessPath path, @NotNull TaintModel.AccessPathLimit limit) {
        // Paths that repeat a field selector are rejected first, whatever the limits.
        if (path.hasRepeatedFieldSelector()) {
            return false;
        }
        // Depth is clamped to at least 1, so with `maxFieldDepth` 0 a one-field path passes (1 > 1
        // is false) and a two-field path fails.
        int mdf = Math.max(limit.maxFieldDepth, 1);
        if (path.getFieldCount() > mdf) {
            return false;
        }
        AccessPath stripped = AccessPath.stripIndirection(
                path, limit.maxIndirectionLevel, limit.allowArrayIndices
        );
        // `stripIndirection` returns the same object when nothing exceeds the indirection or
        // array-index limits, so reference equality means the path already fits.
        return (stripped == path);
    }

    /**
     * Pairs the location that aliases the queried one with the spelling location it was derived
     * from; equality and hashing use both.
     */
    public abstract static class Alias implements DefLocation {

        private final Location aliasLoc;
        private final Location spellingLoc;

        public Alias(Location aliasLoc, Location spellingLoc) {
            this.aliasLoc = aliasLoc;
            this.spellingLoc = spellingLoc;
        }

        @Override
        public Location getSpellingLoc() {
            return spellingLoc;
        }

        public boolean isNonTemp() {
            // True only when neither base has a temporary-variable name; an alias through a
            // compiler temporary on either side counts as temp.
            return !Tools.isTempVarName(aliasLoc.base.getFriendlyName()) &&
                    !Tools.isTempVarName(spellingLoc.base.getFriendlyName());
        }

        @Override
        public boolean isAlias() { return true; }

        @Override
        public Location getLoc() {
            return aliasLoc;
        }

        @Override
        public AccessPath getPath() {
            return getLoc().getPath();
        }

        @Override
        public int hashCode() {
            // Summing both hashes stays consistent with `equals`, which requires both locations to
            // match.
            return aliasLoc.hashCode() + spellingLoc.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) { return true; }
            if (!(o instanceof Alias)) { return false; }
            final Alias ao = Util.cast(o);
            return aliasLoc.equals(ao.aliasLoc) && spellingLoc.equals(ao.spellingLoc);
        }

        @Override
        public String toString() {
            return aliasLoc + " (Aliased from " + spellingLoc + ")";
        }
    }

    /**
     * Represents an alias granted by rule (see {@link SKYRule}).
     * @param <R> the type of rule associated with this alias
     */
    public abstract static class AliasByRule<R extends SKYRule> extends Alias {

        public AliasByRule(Location aliasLoc, Location spellingLoc) {
            super(aliasLoc, spellingLoc);
        }

        @Override
        public boolean isNonTemp() { return true; }

        public abstract RuleReason<R> getReason();
    }

    /**
     * An alias by rule for global field rules.
     */
    public static class AliasByGFR extends AliasByRule<GlobalFieldRule> {

        private final GlobalFieldRule rule;

        public AliasByGFR(Location a, Location s, GlobalFieldRule r) {
            super(a, s);
            this.rule = r;
        }

        @Override
        public RuleReason<GlobalFieldRule> getReason() {
            // Builds a new reason object from the stored rule on each call.
            return RuleReason.mk(rule);
        }
    }

    /**
     * An alias by rule for global class instance variable rules.
     */
    public static class AliasByGCR extends AliasByRule<GlobalClassRule> {

        private final GlobalClassRule rule;

        public AliasByGCR(Location a, Location s, GlobalClassRule r) {
            super(a, s);
            this.rule = r;
        }

        @Override
        public RuleReason<GlobalClassRule> getReason() {
            return RuleReason.mk(rule);
        }
    }

    /**
     * Represents an alias deduced by the analysis.  For example,
     *   A.B = Q.R
     * This implies that
     *   A.B.third = Q.R.third
     */
    public static class AliasByDeduction extends Alias {

        /**
         * The evidence set explains how the analysis deduced this alias; `getEvidence` exposes it
         * for building taint path nodes.
         */
        private final FSet<AliasEvidence> why;

        public AliasByDeduction(Location a, Location s, FSet<AliasEvidence> why) {
            super(a,s);
            this.why = why;
        }

        public Iterable<AliasEvidence> getEvidence() {
            return why;
        }
    }

    /**
     * Evidence sorts first by source position; subclasses break ties by class name and then by
     * their own fields.
     */
    public abstract static class AliasEvidence implements Comparable<AliasEvidence> {
        @NotNull
        public abstract TaintPathNode generateTPN(TPNFactory factory, FunMeta context);

        @NotNull
        public abstract SourceInfo getSourceInfo();

        @Override
        public int compareTo(@NotNull AliasEvidence o) {
            return getSourceInfo().compareTo(o.getSourceInfo());
        }
    }

    protected static class AssignmentEvidence extends AliasEvidence {

        private final IRAssignmentStmt assn;

        public AssignmentEvidence(IRAssignmentStmt assn) {
            this.assn = assn;
        }

        @NotNull
        @Override
        public TaintPathNode generateTPN(TPNFactory factory, FunMeta context) {
            IRLocation lhs = assn.getLhs();
            // Produces an assignment node for the left-hand side, which is the location the alias
            // flows into.
            return factory.mkAssignment(context, assn, lhs.getLocationInfo(), lhs);
        }

        @NotNull
        @Override
        public SourceInfo getSourceInfo() {
            return assn.getLhs().getSourceInfo();
        }

        @Override
        public int compareTo(@NotNull AliasEvidence o) {
            // Ties on source position between different evidence classes are ordered by class name
            // string, so mixed sets still sort deterministically.
            int cmp = super.compareTo(o);
            if (cmp != 0) {
                return cmp;
            }
            if (this == o) { return 0; }
            if (!(o instanceof AssignmentEvidence)) {
                return getClass().toString().compareTo(o.getClass().toString());
            }
            AssignmentEvidence aeo = (AssignmentEvidence) o;
            return assn.getId() - aeo.assn.getId();
        }
    }

    /**
     * Evidence from a call: the target and the parameter locations the alias flows in from and out
     * to.
     */
    protected abstract static class CallEvidence extends AliasEvidence {

        protected final IRFunCall call;
        protected final CallTarget tgt;
        protected final ParameterLocation in;
        protected final ParameterLocation out;

        protected CallEvidence(IRFunCall call,
                               CallTarget tgt,
                               ParameterLocation in,
                               ParameterLocation out) {
            this.call = call;
            this.tgt = tgt;
            this.in = in;
            this.out = out;
        }

        @NotNull
        @Override
        public SourceInfo getSourceInfo() {
            return call.getSourceInfo();
        }

        @Override
        public int compareTo(@NotNull AliasEvidence o) {
            int cmp = super.compareTo(o);
            if (cmp != 0) {
                return cmp;
            }
            if (this == o) { return 0; }
            if (!(o instanceof CallEvidence)) {
                return getClass().toString().compareTo(o.getClass().toString());
            }
            CallEvidence ceo = (CallEvidence) o;
            // After source position, call evidence orders by call id, target, input and output
            // parameter, in that order.
            cmp = call.getId() - ceo.call.getId();
            if (cmp != 0) { return cmp; }
            cmp = tgt.getTarget().compareTo(ceo.tgt.getTarget());
            if (cmp != 0) {
                return cmp;
            }
            cmp = in.compareTo(ceo.in);
            if (cmp != 0) {
                return cmp;
            }
            cmp = out.compareTo(ceo.out);
            if (cmp != 0) {
                return cmp;
            }
            return 0;
        }
    }

    protected static class AliasRuleEvidence extends CallEvidence {

        private final SKYRule rule;

        public AliasRuleEvidence(IRFunCall call,
                                 CallTarget tgt,
                                 ParameterLocation in,
                                 ParameterLocation out,
                                 SKYRule rule) {
            super(call, tgt, in, out);
            this.rule = rule;
        }

        @NotNull
        @Override
        public TaintPathNode generateTPN(TPNFactory factory, FunMeta context) {
            // Rule-based call nodes carry the rule reason and no subpath.
            return factory.mkInOutCall(
                    tgt,
                    context,
                    call,
                    RuleReason.mk(rule),
                    in,
                    out,
                    getSourceInfo(),
                    null,
                    true
            );
        }

        @Override
        public int compareTo(@NotNull AliasEvidence o) {
            int cmp = super.compareTo(o);
            if (cmp != 0) {
                return cmp;
            }
            // The base comparison returns 0 for the same call, target and parameters; only then
            // does the rule decide, after a class-name tie-break against other `CallEvidence`
            // kinds.
            if (!(o instanceof AliasRuleEvidence)) {
                return getClass().toString().compareTo(o.getClass().toString());
            }
            AliasRuleEvidence are = (AliasRuleEvidence) o;
            cmp = Util.compare(rule, are.rule, 1);
            if (cmp != 0) {
                return cmp;
            }

            return 0;
        }
    }

    protected static class PassthroughEvidence extends CallEvidence {

        private final TaintPath subpath;

        public PassthroughEvidence(IRFunCall call,
                                   CallTarget tgt,
                                   ParameterLocation in,
                                   ParameterLocation out,
                                   TaintPath subpath) {
            super(call, tgt, in, out);
            this.subpath = subpath;
        }

        @NotNull
        @Override
        public TaintPathNode generateTPN(TPNFactory factory, FunMeta context) {
            // Passthrough nodes carry the callee's subpath instead of a rule reason.
            return factory.mkInOutCall(
                    tgt,
                    context,
                    call,
                    null,
                    in,
                    out,
                    getSourceInfo(),
                    subpath,
                    true
            );
        }

        @Override
        public int compareTo(@NotNull AliasEvidence o) {
            int cmp = super.compareTo(o);
            if (cmp != 0) {
                return cmp;
            }
            if (!(o instanceof PassthroughEvidence)) {
                return getClass().toString().compareTo(o.getClass().toString());
            }
            PassthroughEvidence pe = (PassthroughEvidence) o;

            // After equal call fields, passthrough evidence orders by its subpath.
            cmp = Util.compare(subpath, pe.subpath, 1);
            if (cmp != 0) {
                return cmp;
            }

            return 0;
        }
    }

    static class Timeout implements TimeLimit.TimeLimitedJob {
        /**
         * Volatile so that a flag set by the `timeExpired` callback from `TimeLimit` is seen by
         * the analyzing code that polls `isExpired`.
         */
        private volatile boolean expired = false;
        private final long millis;

        Timeout(long secs) {
            // Converts seconds to the unit `TimeLimit` expects, e.g. 90 seconds becomes 90 *
            // `TimeLimit.SECONDS`.
            this.millis = secs * TimeLimit.SECONDS;
        }

        @Override
        public void timeExpired() {
            expired = true;
        }

        void start() {
            // Reset before registering, so an expiry left over from an earlier run on this object
            // does not abort the new one at once.
            expired = false;
            TimeLimit.startTask(this, millis);
        }

        void end(boolean purge) {
            // Cleared again on end so a late expiry does not leak into later polls; `purge` is
            // passed through to `TimeLimit.endTask`.
            expired = false;
            TimeLimit.endTask(this, purge);
        }

        public boolean isExpired() { return expired; }

        public void setExpired(boolean expired) { this.expired = expired; }
    }

    /**
     * Checked exception that aborts alias building; `why` gives the reason that `mk` logs, such as
     * "per function time".
     */
    protected static class TooComplexForAliasesException extends Exception {
        private final String why;
        public TooComplexForAliasesException(@NotNull String why) {
            this.why = why;
        }

        public String getWhy() {
            return why;
        }
    }
}
