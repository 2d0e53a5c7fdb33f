/*
 * Computes which memory locations may alias just before each statement of a function, using a
 * forward worklist pass over the basic-block graph. buildAliases queues every block. processBlock
 * joins the predecessors' exit families and walks the block's assignments and rule-matched calls
 * through processAssignment, processCallStmt and doAsgnAliasing. It then drops dead bases, stores
 * the exit family and re-queues the successors when that family changed. The family in force
 * before each statement goes into aliasesPrecedingCache, which is all that getAliasesPreceding
 * reads later; the entry and exit maps and the liveness data exist only while buildAliases runs.
 * AliasFamily and AliasSet are immutable values whose operations return new objects, so cached
 * families stay valid while the analysis goes on.
 */
package cn.com.solbevel.scan.analyzer.alias;

import cn.com.solbevel.java.rules.AliasMethodRule;
import cn.com.solbevel.java.rules.AliasReturnMethodRule;
import cn.com.solbevel.java.rules.RuleSet;
import cn.com.solbevel.java.rules.Rules;
import cn.com.solbevel.java.rules.SKYRule;
import cn.com.solbevel.parse.ir.IROperators;
import cn.com.solbevel.scan.analyzer.preproc.BasicBlock;
import cn.com.solbevel.scan.analyzer.taint.model.TaintModel;
import cn.com.solbevel.scan.analyzer.util.DefLocation;
import cn.com.solbevel.scan.analyzer.util.LivenessAnalyzer;
import cn.com.solbevel.scan.analyzer.util.Location;
import cn.com.solbevel.scan.analyzer.util.NstSpliceSsi;
import cn.com.solbevel.scan.analyzer.util.TopologicalQueue;
import cn.com.solbevel.scan.ir.nodes.IRAssignmentStmt;
import cn.com.solbevel.scan.ir.nodes.IRCallStmt;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRIndexedAccess;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.ir.nodes.IROpExp;
import cn.com.solbevel.scan.ir.nodes.IRStatement;
import cn.com.solbevel.scan.ir.util.Tools;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.model.AccessPath;
import cn.com.solbevel.scan.model.Parameter;
import cn.com.solbevel.scan.model.ParameterLocation;
import cn.com.solbevel.scan.util.Timer;
import cn.com.solbevel.util.Util;
import cn.com.solbevel.util.fset.FHashSet;
import cn.com.solbevel.util.fset.FList;
import cn.com.solbevel.util.fset.FSet;
import cn.com.solbevel.util.fset.FTreeList;
import cn.com.solbevel.util.fset.FTreeSet;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class FlowSensitive extends AliasAnalyzer implements Serializable {
    /**
     * Budget for the per-block Timeout; join and doAsgnAliasing throw
     * TooComplexForAliasesException once it expires while a single block is being processed.
     */
    private static final long BLOCKTIME = 45L;

    private static Debug dbg;
    /**
     * Keyed by statement identity, so two equal-looking statements at different places keep
     * separate entries; a block revisited during the fixed point overwrites its statements'
     * entries. Unlike the fields below, it is not transient and is not cleared when buildAliases
     * finishes.
     */
    private final Map<IRStatement, AliasFamily> aliasesPrecedingCache = new IdentityHashMap<>();
    /**
     * Per-block entry and exit families, non-null only during buildAliases. entrySets starts
     * empty, so no block finds a previous entry on its first processBlock call.
     */
    private transient Map<BasicBlock, AliasFamily> entrySets = null;
    private transient Map<BasicBlock, AliasFamily> exitSets;
    private transient LivenessAnalyzer liveLocs;
    private transient AliasAnalyzer.Timeout perBlockTimeLimit;
    /**
     * Guards every use of dbg; the trace file is only written while this flag is true.
     */
    private static boolean DEBUG = false;

    /**
     * Immutable collection of alias sets, each a group of locations that may alias one another at
     * one program point. with and join avoid storing a set next to a member that covers it,
     * meaning a superset or a set that subsumes it.
     */
    private class AliasFamily implements Iterable<AliasSet> {
        private final FSet<AliasSet> family;

        AliasFamily() {
            this.family = FHashSet.emptySet();
        }

        AliasFamily(FSet<AliasSet> family) {
            this.family = family;
        }

        @Override // java.lang.Iterable
        public Iterator<AliasSet> iterator() {
            return this.family.iterator();
        }

        /**
         * For each member set that can explain spellingLoc (see suffixSetForMatch), reports every
         * other location of the extended set as an AliasByDeduction carrying that set's evidence.
         * Example, writing paths as dotted selectors: the set {x.p, y.q} queried with x.p.r gives
         * suffix r, extended set {x.p.r, y.q.r}, and the single alias y.q.r. The queried location
         * itself is never reported.
         */
        public FSet<AliasAnalyzer.Alias> getAliasesFor(Location spellingLoc) {
            FSet<AliasAnalyzer.Alias> locs = FHashSet.emptySet();
            for (AliasSet as : this) {
                AliasSet matches = as.suffixSetForMatch(spellingLoc);
                if (matches != null) {
                    for (Location aliasLoc : matches) {
                        if (!aliasLoc.equals(spellingLoc)) {
                            locs = locs.with(new AliasAnalyzer.AliasByDeduction(aliasLoc, spellingLoc, matches.getEvidence()));
                        }
                    }
                }
            }
            return locs;
        }

        /**
         * Returns spellingLoc together with all its deduced aliases, or an empty set for null;
         * doAsgnAliasing uses this as the set of locations an assignment overwrites.
         */
        @NotNull
        public FSet<Location> getAllLocsFor(@Nullable Location spellingLoc) {
            FSet<Location> locs = FHashSet.emptySet();
            if (spellingLoc == null) {
                return locs;
            }
            for (AliasAnalyzer.Alias al : getAliasesFor(spellingLoc)) {
                locs = locs.with(al.getLoc());
            }
            return locs.with(spellingLoc);
        }

        /**
         * Works in the reverse direction to getAliasesFor: finds members at or below spellingLoc
         * and pairs every location of that member's set with the remaining suffix. Example: for
         * the set {y.f, z} and query y, the suffix is f and the result is (y.f, f) and (z, f), so
         * z is paired with the path y gains by appending f. Null or no match gives an empty set.
         */
        public FSet<Pair<Location, AccessPath>> getSuffixAliasesFor(Location spellingLoc) {
            FSet<Pair<Location, AccessPath>> result = FHashSet.emptySet();
            if (spellingLoc == null) {
                return result;
            }
            for (AliasSet as : this) {
                FList<AccessPath> suffixes = as.suffixForMatch(spellingLoc);
                for (AccessPath suffix : suffixes) {
                    for (Location loc : as) {
                        result = result.with(Pair.of(loc, suffix));
                    }
                }
            }
            return result;
        }

        /**
         * Adds n unless it has fewer than two locations, which express no alias, or unless an
         * existing member covers it; in both cases this family is returned unchanged. Members that
         * n covers are removed first, so the result keeps no redundant sets.
         */
        public AliasFamily with(AliasSet n) {
            if (n.size() < 2) {
                return this;
            }
            FSet<AliasSet> toDelete = FHashSet.emptySet();
            for (AliasSet curr : this.family) {
                if (n.isSubsetEq(curr) || curr.subsumes(n)) {
                    return this;
                }
                if (curr.isSubsetEq(n) || n.subsumes(curr)) {
                    toDelete = toDelete.with(curr);
                }
            }
            FSet<AliasSet> result = this.family.difference(toDelete).with(n);
            return new AliasFamily(result);
        }

        /**
         * Union that stays non-redundant. Equal hash codes plus equals give a cheap exit for
         * identical families. Each set of other that is not already present is dropped if a member
         * of the running result covers it; otherwise it is queued and the members it covers are
         * removed. Cost grows with the product of the two family sizes, which is why the block
         * timer is checked on every comparison.
         */
        public AliasFamily join(AliasFamily other) throws AliasAnalyzer.TooComplexForAliasesException {
            if (hashCode() == other.hashCode() && equals(other)) {
                return this;
            }
            FSet<AliasSet> toAdd = FHashSet.emptySet();
            FSet<AliasSet> jset = this.family;
            for (AliasSet otherSet : other.family) {
                if (!jset.contains(otherSet)) {
                    FSet<AliasSet> toDelete = FHashSet.emptySet();
                    Iterator<AliasSet> j = jset.iterator();
                    while (true) {
                        if (j.hasNext()) {
                            FlowSensitive.this.pollTimeout();
                            if (FlowSensitive.this.perBlockTimeLimit.isExpired()) {
                                throw new AliasAnalyzer.TooComplexForAliasesException("block time");
                            }
                            AliasSet mySet = j.next();
                            if (otherSet.isSubsetEq(mySet) || mySet.subsumes(otherSet)) {
                                // A covering member found after covered ones were collected would
                                // mean one member covers another, which the assert expects the
                                // family never to contain.
                                assert toDelete.isEmpty();
                                break;
                            } else if (mySet.isSubsetEq(otherSet) || otherSet.subsumes(mySet)) {
                                toDelete = toDelete.with(mySet);
                            }
                        } else {
                            jset = jset.difference(toDelete);
                            toAdd = toAdd.with(otherSet);
                            break;
                        }
                    }
                }
            }
            // toAdd is merged only here, so sets from other are compared against this family's
            // members and not against each other.
            FSet<AliasSet> result = jset.union(toAdd);
            return new AliasFamily(result);
        }

        /**
         * Removes from every set the locations strictly below loc (same base, loc's path a proper
         * parent), while loc itself stays. Sets shrunk to one location are discarded. The
         * survivors are re-joined rather than added back directly because, once shrunk, they may
         * be covered by an untouched member.
         */
        public AliasFamily kill(Location loc) throws AliasAnalyzer.TooComplexForAliasesException {
            FSet<AliasSet> toDelete = FHashSet.emptySet();
            FSet<AliasSet> toAdd = FHashSet.emptySet();
            for (AliasSet prekill : this.family) {
                AliasSet postkill = prekill.kill(loc);
                // Reference comparison works because AliasSet.kill returns the same object when
                // nothing was removed.
                if (prekill != postkill) {
                    toDelete = toDelete.with(prekill);
                    if (postkill.size() > 1) {
                        toAdd = toAdd.with(postkill);
                    }
                }
            }
            if (toDelete.isEmpty()) {
                return this;
            }
            AliasFamily result = new AliasFamily(this.family.difference(toDelete));
            AliasFamily remainingAfterKill = new AliasFamily(toAdd);
            return result.join(remainingAfterKill);
        }

        /**
         * Same scheme as kill, but drops every location whose base is not in live;
         * computeAliasesAtExit applies it at block exit so dead bases do not reach successors.
         */
        public AliasFamily restrict(FSet<NstSpliceSsi.BaseLoc> live) throws AliasAnalyzer.TooComplexForAliasesException {
            FSet<AliasSet> toDelete = FHashSet.emptySet();
            // Unlike kill, the survivors are collected through with, so they are pruned against
            // each other before the join.
            AliasFamily toAdd = new AliasFamily();
            for (AliasSet prekill : this.family) {
                AliasSet postkill = prekill.killDeadLocs(live);
                if (prekill != postkill) {
                    toDelete = toDelete.with(prekill);
                    if (postkill.size() > 1) {
                        toAdd = toAdd.with(postkill);
                    }
                }
            }
            if (toDelete.isEmpty()) {
                return this;
            }
            AliasFamily result = new AliasFamily(this.family.difference(toDelete));
            return result.join(toAdd);
        }

        /**
         * Value equality over the member sets; processBlock relies on it to detect that a block's
         * entry or exit has stopped changing.
         */
        public boolean equals(Object o) {
            return (o instanceof AliasFamily) && this.family.equals(((AliasFamily) o).family);
        }

        public int hashCode() {
            return this.family.hashCode();
        }

        public String toString() {
            return this.family.toString();
        }
    }

    /**
     * Immutable group of locations that may alias, plus the assignment evidence that produced it.
     * Equality and hashing use only the locations, so two sets that differ only in evidence count
     * as the same member.
     */
    private static class AliasSet implements Iterable<Location> {

        private final FSet<Location> pts;
        private final FTreeSet<AliasAnalyzer.AliasEvidence> assns;

        AliasSet(FSet<Location> pts, FTreeSet<AliasAnalyzer.AliasEvidence> assns) {
            this.pts = pts;
            this.assns = assns;
        }

        /**
         * Locations over the access-path limit are left out, so the set can end up smaller than
         * locs; families ignore it if fewer than two remain. A null assignment gives empty
         * evidence.
         */
        AliasSet(IRAssignmentStmt assn, Location... locs) {
            FSet<Location> locset = FHashSet.emptySet();
            Location[] locationArr = locs;
            int length = locs.length;
            int i = 0;
            while (true) {
                if (i >= length) {
                    break;
                }
                Location loc = locationArr[i];
                if (FlowSensitive.checkLocation(loc)) {
                    locset = locset.with(loc);
                }
                i++;
            }
            this.pts = locset;
            this.assns = assn != null ? new FTreeSet<>(new AliasAnalyzer.AssignmentEvidence(assn)) : FTreeSet.emptySet();
        }

        public FSet<AliasAnalyzer.AliasEvidence> getEvidence() {
            return this.assns;
        }

        @Override // java.lang.Iterable
        public Iterator<Location> iterator() {
            return this.pts.iterator();
        }

        public int size() {
            return this.pts.size();
        }

        /**
         * Returns this unchanged, without adding assn's evidence, when loc fails the path limit.
         */
        public AliasSet with(Location loc, IRAssignmentStmt assn) {
            if (FlowSensitive.checkLocation(loc)) {
                return new AliasSet(this.pts.with(loc), assn != null ? this.assns.with(new AliasAnalyzer.AssignmentEvidence(assn)) : this.assns);
            }
            return this;
        }

        /**
         * For each member on loc's base whose path equals loc's or lies below it, lists the
         * member's path with loc's leading selectors removed. Example: member y.f.g and loc y give
         * f.g.
         */
        @NotNull
        private FList<AccessPath> suffixForMatch(Location loc) {
            FList<AccessPath> composes = FTreeList.emptyList();
            for (Location el : this) {
                if (loc.base.equals(el.base) && (loc.accessPath.isParentOf(el.accessPath) || loc.accessPath.equals(el.accessPath))) {
                    composes = composes.withLast(AccessPath.chopHead(el.accessPath, loc.accessPath.size()));
                }
            }
            return composes;
        }

        /**
         * For each member on loc's base whose path equals loc's or is a parent of it, collects
         * loc's path with the member's leading selectors removed. A member is passed over when
         * loc's barrier position is non-negative and smaller than the member's path length; a
         * negative position means no barrier. compose then applies the suffixes to the whole set.
         */
        @Nullable
        public AliasSet suffixSetForMatch(Location loc) {
            FList<AccessPath> composes = FTreeList.emptyList();
            AccessPath locAp = loc.accessPath;
            int barrierPos = locAp.getAliasBarrierPosition();
            for (Location el : this) {
                if (loc.base.equals(el.base) && ((locAp.isChildOf(el.accessPath) || locAp.equals(el.accessPath)) && (barrierPos < 0 || barrierPos >= el.accessPath.size()))) {
                    composes = composes.withLast(AccessPath.chopHead(locAp, el.accessPath.size()));
                }
            }
            return compose(composes);
        }

        /**
         * A single identity suffix means loc matched a member exactly, so the set is returned as
         * is. Otherwise every suffix is appended to every member and over-long results are
         * dropped. Null is returned when fewer than two locations remain, which includes the case
         * of no suffixes at all. The result keeps this set's evidence.
         */
        @Nullable
        private AliasSet compose(FList<AccessPath> compositions) {
            if (compositions.size() == 1 && compositions.get(0) == AccessPath.IDENTITY) {
                return this;
            }
            FHashSet<Location> hashSet = FHashSet.emptySet();
            for (AccessPath composition : compositions) {
                Iterator<Location> it = iterator();
                while (it.hasNext()) {
                    Location loc = it.next();
                    Location composedLoc = new Location(loc.base, loc.accessPath.compose(composition));
                    if (FlowSensitive.checkLocation(composedLoc)) {
                        hashSet = hashSet.with(composedLoc);
                    }
                }
            }
            if (hashSet.size() < 2) {
                return null;
            }
            return new AliasSet(hashSet, this.assns);
        }

        /**
         * Returns this itself when no member lies strictly below loc; AliasFamily.kill depends on
         * that identity.
         */
        public AliasSet kill(Location loc) {
            FHashSet<Location> toRemove = FHashSet.emptySet();
            for (Location elem : this) {
                if (isStrictPrefixOf(loc, elem)) {
                    toRemove = toRemove.with(elem);
                }
            }
            if (toRemove.isEmpty()) {
                return this;
            }
            return new AliasSet(this.pts.difference(toRemove), this.assns);
        }

        /**
         * Drops members whose base is not in livelocs and returns this itself when all are live,
         * which AliasFamily.restrict depends on.
         */
        public AliasSet killDeadLocs(FSet<NstSpliceSsi.BaseLoc> livelocs) {
            FSet<Location> dead = FHashSet.emptySet();
            for (Location elem : this) {
                if (!livelocs.contains(elem.base)) {
                    dead = dead.with(elem);
                }
            }
            if (dead.isEmpty()) {
                return this;
            }
            return new AliasSet(this.pts.difference(dead), this.assns);
        }

        public boolean isSubsetEq(AliasSet o) {
            return this.pts.isSubset(o.pts);
        }

        /**
         * True when o looks like this set with one common suffix appended: the sizes are equal,
         * and each member here has a strictly longer counterpart in o on the same base whose extra
         * selectors equal the suffix fixed by the first match. Example: {a.x, b} subsumes {a.x.s,
         * b.s} but not {a.x.s, b.t}. Because getAliasesFor extends a matching set by any suffix,
         * such an o adds nothing.
         */
        public boolean subsumes(AliasSet o) {
            if (this.pts.size() != o.size()) {
                return false;
            }
            AccessPath oSuffix = null;
            for (Location myLoc : this) {
                boolean oIsNotOk = true;
                Iterator<Location> it = o.iterator();
                while (true) {
                    if (it.hasNext()) {
                        Location oLoc = it.next();
                        if (myLoc.base.equals(oLoc.base) && myLoc.accessPath.isParentOf(oLoc.accessPath)) {
                            AccessPath diff = oLoc.accessPath.chopHead(myLoc.accessPath.size());
                            boolean ok = false;
                            if (oSuffix == null) {
                                oSuffix = diff;
                                ok = true;
                            } else if (oSuffix.equals(diff)) {
                                ok = true;
                            }
                            if (ok) {
                                oIsNotOk = false;
                                break;
                            }
                        }
                    } else {
                        break;
                    }
                }
                if (oIsNotOk) {
                    return false;
                }
            }
            return true;
        }

        public boolean isEmpty() {
            return this.pts.isEmpty();
        }

        private static boolean isStrictPrefixOf(Location prefix, Location full) {
            return prefix.base.equals(full.base) && prefix.accessPath.isParentOf(full.accessPath);
        }

        public boolean equals(Object other) {
            return (other instanceof AliasSet) && this.pts.equals(((AliasSet) other).pts);
        }

        public int hashCode() {
            return this.pts.hashCode();
        }

        public String toString() {
            return this.pts.toString();
        }
    }

    /**
     * Writes a readable trace of the fixed-point computation to a file, each entry led by a blank
     * line. Output is buffered, so the file may be incomplete until close is called.
     */
    static class Debug {
        @NotNull
        private PrintStream out;

        Debug(@NotNull String filename) throws IOException {
            this.out = new PrintStream(new BufferedOutputStream(new FileOutputStream(filename)));
        }

        void close() {
            this.out.close();
        }

        void enterFunc(@NotNull String name) {
            this.out.println();
            this.out.println("==> " + name);
        }

        void enterBlock(int index, @NotNull AliasFamily graph) {
            this.out.println();
            this.out.println("Entering block " + Integer.toString(index) + ":");
            this.out.println(graph.toString());
        }

        void exitBlock(int index, @NotNull AliasFamily graph) {
            this.out.println();
            this.out.println("Exiting block " + Integer.toString(index) + ":");
            this.out.println(graph.toString());
        }

        void queried(@NotNull Location loc) {
            this.out.println();
            this.out.println("Queried: " + loc.toString());
        }

        void results(@NotNull FSet<AliasAnalyzer.Alias> results) {
            this.out.println("Results: " + results.toString());
        }

        void afterAssn(@NotNull IRAssignmentStmt assn, @NotNull AliasFamily graph) {
            this.out.println();
            this.out.println("After " + assn.toString());
            this.out.println(graph.toString());
        }
    }

    /**
     * Only the per-block timer is created here; liveness data and the block maps are built anew on
     * each buildAliases run.
     */
    protected FlowSensitive(FunMeta fm, IRFunDecl decl, boolean enableForcedGlobals) {
        super(fm, decl, enableForcedGlobals);
        this.exitSets = null;
        this.liveLocs = null;
        this.perBlockTimeLimit = new AliasAnalyzer.Timeout(BLOCKTIME);
    }

    @Override // cn.com.solbevel.scan.analyzer.alias.AliasAnalyzer
    @NotNull
    protected String getName() {
        return "FlowSensitive";
    }

    /**
     * Answers from the cache filled by buildAliases. A statement that the analysis never reached,
     * including one queried before the analysis ran, gets no aliases.
     */
    @Override // cn.com.solbevel.scan.analyzer.alias.AliasAnalyzer
    @NotNull
    protected FSet<AliasAnalyzer.Alias> getAliasesPreceding(IRStatement stmt, Location spellingLoc) {
        AliasFamily family = this.aliasesPrecedingCache.get(stmt);
        if (family == null) {
            return FHashSet.emptySet();
        }
        return family.getAliasesFor(spellingLoc);
    }

    @Override // cn.com.solbevel.scan.analyzer.alias.AliasAnalyzer
    protected void buildAliases(IRFunDecl decl) throws AliasAnalyzer.TooComplexForAliasesException {
        if (DEBUG) {
            dbg.enterFunc(decl.getUniqueName());
        }
        this.liveLocs = new LivenessAnalyzer(decl);
        this.entrySets = new IdentityHashMap<>();
        this.exitSets = new IdentityHashMap<>();
        TopologicalQueue worklist = new TopologicalQueue(decl.getBasicBlockGraph());
        for (BasicBlock block : decl.getBasicBlockGraph()) {
            worklist.add(block);
            this.exitSets.put(block, new AliasFamily());
        }
        try {
            try (Timer.Handle alias_analyzer_FixedPoint = Timer.push("AliasAnalyzer.FixedPoint")) {
                Map<BasicBlock, Integer> updateCounts = new IdentityHashMap<>();
                int visitLimit = 10;
                while (!worklist.isEmpty()) {
                    BasicBlock current = worklist.remove();
                    // The timer covers one block at a time, so the budget applies per block rather
                    // than to the whole function.
                    this.perBlockTimeLimit.start();
                    boolean updated = processBlock(current);
                    this.perBlockTimeLimit.end(false);
                    if (updated) {
                        Integer currCount = updateCounts.get(current);
                        if (currCount == null) {
                            currCount = 1;
                        } else {
                            currCount = Integer.valueOf(currCount.intValue() + 1);
                        }
                        // Counts exit changes, not visits: a block whose exit stays the same never
                        // approaches the limit. Example: the eleventh change to one block throws.
                        if (currCount.intValue() > 10) {
                            throw new AliasAnalyzer.TooComplexForAliasesException("fixed-point block visits");
                        }
                        updateCounts.put(current, currCount);
                        current.getSuccs().forEach(succ -> {
                            worklist.add(succ);
                        });
                    }
                }
            }
        } finally {
            // Runs both after success and after an abort, dropping the per-run state so that only
            // the statement cache remains.
            this.perBlockTimeLimit.end(true);
            this.entrySets = null;
            this.exitSets = null;
            this.liveLocs = null;
        }
    }

    /**
     * Appends one selector to loc's path; a null location or selector returns loc unchanged.
     */
    private static Location locationWithPath(Location loc, AccessPath.Selector selector) {
        return (loc == null || selector == null) ? loc : new Location(loc.base, AccessPath.compose(loc.accessPath, selector));
    }

    /**
     * Returns true only when a new exit family was stored, which tells buildAliases to re-queue
     * the successors. An unchanged entry skips the block entirely; the first visit always proceeds
     * because prevIn is null and equals(null) is false. Blocks without successors are still
     * walked, which fills the statement cache, but their exit family is not stored because no
     * block reads it.
     */
    private boolean processBlock(BasicBlock block) throws AliasAnalyzer.TooComplexForAliasesException {
        AliasFamily prevIn = this.entrySets.get(block);
        AliasFamily incoming = joinExitSets(block.getPreds());
        if (incoming.equals(prevIn)) {
            return false;
        }
        if (DEBUG) {
            dbg.enterBlock(block.index(), incoming);
        }
        this.entrySets.put(block, incoming);
        AliasFamily outgoing = computeAliasesAtExit(block);
        if (block.getSuccs().isEmpty()) {
            return false;
        }
        AliasFamily prevOut = this.exitSets.get(block);
        if (prevOut.equals(outgoing)) {
            return false;
        }
        if (DEBUG) {
            dbg.exitBlock(block.index(), outgoing);
        }
        this.exitSets.put(block, outgoing);
        return true;
    }

    /**
     * Storing the family before applying the statement records the aliases that hold just before
     * it, and immutability keeps that snapshot intact as currFamily is replaced. Statements other
     * than assignments and calls leave the family as it is. Dead bases are removed only at block
     * exit, not after each statement.
     */
    private AliasFamily computeAliasesAtExit(BasicBlock block) throws AliasAnalyzer.TooComplexForAliasesException {
        AliasFamily currFamily = this.entrySets.get(block);
        if (currFamily == null) {
            currFamily = new AliasFamily();
        }
        for (IRStatement stmt : block) {
            this.aliasesPrecedingCache.put(stmt, currFamily);
            if (stmt instanceof IRAssignmentStmt) {
                currFamily = processAssignment((IRAssignmentStmt) stmt, currFamily);
            } else if (stmt instanceof IRCallStmt) {
                currFamily = processCallStmt((IRCallStmt) stmt, currFamily);
            }
        }
        if (this.liveLocs != null) {
            currFamily = currFamily.restrict(this.liveLocs.getBasesLiveAtExit(block));
        }
        return currFamily;
    }

    /**
     * A block with no predecessors, such as the function entry, starts from an empty family.
     */
    private AliasFamily joinExitSets(Iterable<BasicBlock> blocks) throws AliasAnalyzer.TooComplexForAliasesException {
        AliasFamily result = new AliasFamily();
        for (BasicBlock block : blocks) {
            AliasFamily incoming = this.exitSets.get(block);
            result = result.join(incoming);
        }
        return result;
    }

    /**
     * Uses the first AliasMethodRule for this call whose in and out parameters both resolve to
     * actual arguments, passing over rules whose parameters the call lacks. The in-argument then
     * plays the left side of an assignment, and the out-argument, read through the rule's path
     * plus a dereference, plays the right side, with no assignment evidence. Without such a rule
     * the family is returned unchanged.
     */
    private AliasFamily processCallStmt(IRCallStmt stmt, AliasFamily family) throws AliasAnalyzer.TooComplexForAliasesException {
        IRFunCall call = stmt.getCall();
        RuleSet ruleSet = Rules.getRuleSet();
        Iterable<? extends SKYRule> rules = ruleSet.getRulesForFunCall(call, AliasMethodRule.class);
        IRLocation aliasee0 = null;
        AccessPath aliasee0Path = null;
        IRLocation aliasee = null;
        AccessPath aliasee1Path = null;
        Iterator<? extends SKYRule> it = rules.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            SKYRule rule = it.next();
            AliasMethodRule aliasMethodRule = (AliasMethodRule) Util.cast(rule);
            ParameterLocation inLoc = aliasMethodRule.getInParameterLocation();
            if (inLoc != null && inLoc.getParameter() != null) {
                try {
                    aliasee0 = Parameter.getArgument(call, inLoc.getParameter());
                    aliasee0Path = AccessPath.compose(inLoc.getAccessPath(), AccessPath.DEREFERENCE);
                    ParameterLocation outLoc = aliasMethodRule.getOutParameterLocation();
                    if (outLoc != null && outLoc.getParameter() != null) {
                        try {
                            aliasee = Parameter.getArgument(call, outLoc.getParameter());
                            aliasee1Path = AccessPath.compose(outLoc.getAccessPath(), AccessPath.DEREFERENCE);
                            break;
                        } catch (Parameter.NoSuchArgumentException e) {
                            aliasee = null;
                        }
                    }
                } catch (Parameter.NoSuchArgumentException nse) {
                    aliasee0 = null;
                }
            }
        }
        if (aliasee0 != null && aliasee != null) {
            return doAsgnAliasing(null, getSpellingLoc(aliasee0), getSpellingLoc(aliasee, aliasee1Path), family);
        }
        return family;
    }

    /**
     * Only assignments whose left side may hold a pointer are modelled. The right side picks the
     * aliased location: a plain location is read through a dereference; an address-of expression
     * names its operand itself, or an indexed access's base; a call matched by an
     * AliasReturnMethodRule uses the first argument that resolves for a rule's in parameter, read
     * through that rule's path plus a dereference. Any other right side, or one that resolves to
     * nothing, returns the family unchanged and also leaves the left side's old aliases in place.
     */
    private AliasFamily processAssignment(@NotNull IRAssignmentStmt assn, @NotNull AliasFamily family) throws AliasAnalyzer.TooComplexForAliasesException {
        IRLocation lhs = assn.getLhs();
        IRExpression rhsExpr = assn.getRhs();
        Type lhsType = lhs.getTypeAsWritten(true);
        if (!lhsType.isPossiblePointerType()) {
            return family;
        }
        IRLocation rhs = null;
        // Stays IDENTITY in the address-of case, so the location the left side points to becomes
        // an alias of the operand itself.
        AccessPath rhsPath = AccessPath.IDENTITY;
        if (rhsExpr instanceof IRLocation) {
            rhs = (IRLocation) rhsExpr;
            rhsPath = AccessPath.compose(AccessPath.IDENTITY, AccessPath.DEREFERENCE);
        } else if (rhsExpr instanceof IROpExp) {
            IROpExp opExp = (IROpExp) Util.cast(rhsExpr);
            if (opExp.getOperator() == IROperators.REF) {
                IRExpression operand = opExp.getLhs();
                if (operand instanceof IRIndexedAccess) {
                    IRIndexedAccess ia = (IRIndexedAccess) Util.cast(operand);
                    rhs = ia.getBase();
                } else if (operand instanceof IRLocation) {
                    rhs = (IRLocation) Util.cast(operand);
                }
            }
        } else if (rhsExpr instanceof IRFunCall) {
            IRFunCall call = (IRFunCall) Util.cast(rhsExpr);
            RuleSet ruleSet = Rules.getRuleSet();
            Iterable<? extends SKYRule> rules = ruleSet.getRulesForFunCall(call, AliasReturnMethodRule.class);
            Iterator<? extends SKYRule> it = rules.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                SKYRule rule = it.next();
                AliasReturnMethodRule aliasReturnMethodRule = (AliasReturnMethodRule) Util.cast(rule);
                ParameterLocation inLoc = aliasReturnMethodRule.getInParameterLocation();
                if (inLoc != null && inLoc.getParameter() != null) {
                    try {
                        rhs = Parameter.getArgument(call, inLoc.getParameter());
                        rhsPath = AccessPath.compose(inLoc.getAccessPath(), AccessPath.DEREFERENCE);
                        break;
                    } catch (Parameter.NoSuchArgumentException nse) {
                        rhs = null;
                    }
                }
            }
        }
        if (rhs == null) {
            return family;
        }
        AliasFamily result = doAsgnAliasing(assn, getSpellingLoc(lhs), getSpellingLoc(rhs, rhsPath), family);
        if (DEBUG) {
            dbg.afterAssn(assn, result);
        }
        return result;
    }

    /**
     * Models lhs = rhs. First every location that may name lhs, meaning lhs and its aliases, is
     * killed, which drops the locations strictly below it. Then each of those locations, extended
     * by a dereference, is aliased to the right side and to every location reached through a
     * suffix alias of it. For example, the pair (z, f) from getSuffixAliasesFor makes the left
     * location plus dereference plus f an alias of z. A null rhs only performs the kills.
     */
    private AliasFamily doAsgnAliasing(@Nullable IRAssignmentStmt assn, @Nullable Location lhsSpelling, @Nullable Location rhsSpelling, @NotNull AliasFamily family) throws AliasAnalyzer.TooComplexForAliasesException {
        FSet<Pair<Location, AccessPath>> rhsSuffixLocs = FHashSet.emptySet();
        boolean tmpVarRightSpelling = false;
        if (rhsSpelling != null) {
            rhsSuffixLocs = rhsSuffixLocs.union(family.getSuffixAliasesFor(rhsSpelling));
            rhsSuffixLocs = rhsSuffixLocs.with(Pair.of(rhsSpelling, AccessPath.IDENTITY));
            tmpVarRightSpelling = Tools.isTempVarName(rhsSpelling.base.getFriendlyName());
        }
        // Computed before any kill, so the overwritten set reflects the aliases in force before
        // this assignment.
        FSet<Location> lhsLocs = family.getAllLocsFor(lhsSpelling);
        for (DefLocation lhsloc : lhsLocs) {
            family = family.kill(lhsloc.getLoc());
        }
        if (rhsSuffixLocs.isEmpty()) {
            return family;
        }
        FSet<Location> lhsLocs2 = appendAll(lhsLocs, AccessPath.DEREFERENCE);
        // When either side's base has a temporary-variable name, the new sets carry no evidence.
        IRAssignmentStmt evidence = (tmpVarRightSpelling || (lhsSpelling != null && Tools.isTempVarName(lhsSpelling.base.getFriendlyName()))) ? null : assn;
        AliasFamily independentAliases = new AliasFamily();
        for (Location left : lhsLocs2) {
            Iterator<Pair<Location, AccessPath>> it = rhsSuffixLocs.iterator();
            while (it.hasNext()) {
                Pair<Location, AccessPath> iter = it.next();
                Location right = iter.getLeft();
                // The skip test below groups as null OR (same base AND (equal OR left a parent of
                // right OR (left a child of right AND not allowSelfAlias))), so only the child
                // case can be let through.
                Location leftWithSuffix = AliasAnalyzer.locationWithPath(left, iter.getRight());
                // skip locations that would alias themselves or an overlapping path of the same base
                if (leftWithSuffix == null || leftWithSuffix.base.equals(right.base)
                        && (leftWithSuffix.accessPath.equals(right.accessPath)
                        || leftWithSuffix.accessPath.isParentOf(right.accessPath)
                        || leftWithSuffix.accessPath.isChildOf(right.accessPath)
                        && !allowSelfAlias(leftWithSuffix.accessPath, right.accessPath))) {
                    continue;
                }
                // Each pair becomes its own two-location set, gathered in a fresh family so that
                // with drops pairs covered by others before the single join.
                independentAliases = independentAliases.with(new AliasSet(evidence, leftWithSuffix, right));
                pollTimeout();
                if (this.perBlockTimeLimit.isExpired()) {
                    throw new AliasAnalyzer.TooComplexForAliasesException("block time");
                }
            }
        }
        // One join merges the new pairs into the post-kill family, dropping any that a surviving
        // set already covers.
        return family.join(independentAliases);
    }

    /**
     * Exception to the overlap skip that applies only to JavaScript sources: a left path that ends
     * in a dereference directly after a field named "~environment" may alias a shorter path on the
     * same base.
     */
    private boolean allowSelfAlias(AccessPath left, AccessPath right) {
        if (!this.meta.getSourceLanguage().isJavaScript() || !left.getTail().equals(AccessPath.DEREFERENCE)) {
            return false;
        }
        AccessPath.Selector sel = left.chopTail().getTail();
        return (sel instanceof AccessPath.FieldAccess) && ((AccessPath.FieldAccess) sel).getFieldName().equals("~environment");
    }

    /**
     * Appends sel to every location in inset, returning a new set and leaving inset untouched.
     */
    private static FSet<Location> appendAll(FSet<Location> inset, AccessPath.Selector sel) {
        FSet<Location> composed = FHashSet.emptySet();
        for (Location loc : inset) {
            composed = composed.with(locationWithPath(loc, sel));
        }
        return composed;
    }

    /**
     * Rejects locations whose access path fails the default analysis limit; the AliasSet
     * constructors, with and compose filter through it, which keeps paths bounded when repeated
     * steps keep extending them.
     */
    private static boolean checkLocation(@NotNull Location loc) {
        return AliasAnalyzer.checkPath(loc.accessPath, TaintModel.Limiters.DEFAULT_ANALYSIS_ACCESS_PATH_LIMIT);
    }
}
