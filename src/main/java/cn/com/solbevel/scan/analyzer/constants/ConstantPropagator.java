/*
 * Computes, for each function in the back end's universe, the possible constant values and the
 * possible types of each positional parameter and of the return value. Results are stored in the
 * program model as one map per function under two keys, one for the value worker and one for the
 * type worker. analyze runs fixed phases in order: seed parameter entries, process every function
 * once, then run two worklist passes until no entry changes, reset resolvers, and prune. During
 * processing, call sites meet argument sets into callee parameter entries and return sites meet
 * into the function's RETURN entry, under a per-function lock; each change requeues the callee or
 * the callers. The static flags completedLocal and completedGlobal and the per-instance finalPass
 * decide whether lookups report TOP, BOTTOM or null.
 */
package cn.com.solbevel.scan.analyzer.constants;

import cn.com.solbevel.java.common.SkyCSharpConfig;
import cn.com.solbevel.java.progress.ProgressUtil;
import cn.com.solbevel.java.progress.TimeUtil;
import cn.com.solbevel.java.structural.IRNodeAndTemp;
import cn.com.solbevel.java.structural.StructuralCommon;
import cn.com.solbevel.messaging.MessageManager;
import cn.com.solbevel.parse.ir.IRModifierSet;
import cn.com.solbevel.parse.ir.IRModifiers;
import cn.com.solbevel.scan.analyzer.callgraph.CallGraphBuilder;
import cn.com.solbevel.scan.analyzer.callgraph.CallTarget;
import cn.com.solbevel.scan.analyzer.callgraph.ReachingTypeResolver;
import cn.com.solbevel.scan.analyzer.callgraph.TypeRange;
import cn.com.solbevel.scan.backend.AnalysisStatusDispatcher;
import cn.com.solbevel.scan.backend.BackEnd;
import cn.com.solbevel.scan.backend.data.Lifetime;
import cn.com.solbevel.scan.backend.data.ModelKey;
import cn.com.solbevel.scan.backend.data.ProgramModel;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRAssignmentStmt;
import cn.com.solbevel.scan.ir.nodes.IRCompilationUnit;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFieldAccess;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.nodes.IRReturnStmt;
import cn.com.solbevel.scan.ir.nodes.IRStatement;
import cn.com.solbevel.scan.ir.nodes.IRThrowStmt;
import cn.com.solbevel.scan.ir.nodes.IRVarAccess;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;
import cn.com.solbevel.scan.ir.util.CallsiteCollector;
import cn.com.solbevel.scan.ir.util.memory.IRRef;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.scan.meta.Symbol;
import cn.com.solbevel.scan.metadata.FieldMeta;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.model.Parameter;
import cn.com.solbevel.scan.util.Parallelizer;
import cn.com.solbevel.scan.util.Ref;
import cn.com.solbevel.scan.util.Timer;
import cn.com.solbevel.scan.util.collections.ThreadSafe;
import cn.com.solbevel.scan.util.serialization.ProgramModelInputStream;
import cn.com.solbevel.scan.util.serialization.ProgramModelOutputStream;
import cn.com.solbevel.util.Util;
import cn.com.solbevel.util.fset.FHashSet;
import cn.com.solbevel.util.fset.FList;
import cn.com.solbevel.util.fset.FSet;

import com.google.common.cache.CacheBuilder;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/*
 * Constant Propagation.
 * 
 * Determines all possible constant values that a variable or formal parameter may have at runtime.
 */
public class ConstantPropagator implements AnalysisStatusDispatcher.Listener {

	/**
	 * Wrapper class for the elements of the constant lattice.
	 */
	abstract static class LatticeElement implements Serializable {
		/**
		 * Enumeration for different types of meet over all paths operators on lattice elements.
		 */
        private static enum MeetOperator {

            /**
             * Accepts lattice values of length 1, and returns them if the values are equal, or returns *bottom*
             */
            SINGLE_VALUED {
                // Keeps lhs only when both sides hold exactly one element and are equal; {3} with
                // {3} gives {3}, while {3} with {4}, or {3} with {3,4}, gives the shared BOTTOM
                // set.
                @Override
                public Set<LatticeElement> meet(final Set<LatticeElement> lhs, final Set<LatticeElement> rhs) {
                    return (lhs.size() == 1 && rhs.size() == 1 && Util.eq(lhs, rhs)) ? lhs : ConstantPropagator.BOTTOM;
                }
            },
            /**
             * Accepts values of any size, returns a set consisting of the values in the union of the two sets.
             */
            UNION {
                @Override
                public Set<LatticeElement> meet(final Set<LatticeElement> lhs, final Set<LatticeElement> rhs) {
                    // Builds a fresh set, so neither input is changed; insertion order is lhs
                    // first, then the new rhs elements, so {a,b} with {b,c} yields {a,b,c}.
                    final Set<LatticeElement> union = new LinkedHashSet<ConstantPropagator.LatticeElement>();
                    union.addAll(lhs);
                    union.addAll(rhs);
                    return union;
                }
            },

            /**
             * Accepts values of any size, returns a set consisting of element common to both sets.
             */
            INTERSECTION {
                @Override
                public Set<LatticeElement> meet(final Set<LatticeElement> lhs, final Set<LatticeElement> rhs) {
                    // Starts from a new union and removes each element missing from either side,
                    // so {a,b} with {b,c} leaves {b}; the inputs stay untouched.
                    final Set<LatticeElement> intersection = UNION.meet(lhs, rhs);
                    for (final Iterator<LatticeElement> iter = intersection.iterator(); iter.hasNext();) {
                        final LatticeElement value = iter.next();
                        if (lhs.contains(value) && rhs.contains(value))
                            continue;
                        iter.remove();
                    }
                    return intersection;
                }
            },

            /**
             * Returns the values if both sets are equal, or returns *bottom*
             */
            EXACT {
                @Override
                public Set<LatticeElement> meet(final Set<LatticeElement> lhs, final Set<LatticeElement> rhs) {
                    return Util.eq(lhs, rhs) ? lhs : ConstantPropagator.BOTTOM;
                }
            };

            /**
             * Each constant supplies its own combine step; the static meet below selects UNION.
             */
            abstract Set<LatticeElement> meet(Set<LatticeElement> lhs, Set<LatticeElement> rhs);
        }

		/**
		 * null means "no value yet", so the other side is returned as it is. BOTTOM absorbs
		 * everything and TOP is the identity; anything else is unioned. Examples: meet(null,{5}) =
		 * {5}, meet(TOP,{5}) = {5}, meet({5},{6}) = {5,6}, meet({5},BOTTOM) = BOTTOM.
		 */
		private static Set<LatticeElement> meet(final Set<LatticeElement> lhs, final Set<LatticeElement> rhs) {
            if (lhs == null) {
                return rhs;
            }
            if (rhs == null) {
                return lhs;
            }
            // These checks use set equality, not identity, so any one-element set holding the
            // bottom (or top) element matches, not only the shared instances.
            if (ConstantPropagator.BOTTOM.equals(lhs) || ConstantPropagator.BOTTOM.equals(rhs))
                return ConstantPropagator.BOTTOM;
            if (ConstantPropagator.TOP.equals(lhs)) {
                return rhs;
            }
            if (ConstantPropagator.TOP.equals(rhs)) {
                return lhs;
            }
            MeetOperator operator = MeetOperator.UNION;

            return operator.meet(lhs, rhs);
        }

        /**
         * Single marker instances. Their equals is identity, and readResolve maps deserialized
         * copies back to them, so == checks still hold after a model is read back.
         */
        private static final TopElement TOP = new TopElement();

        private static final BottomElement BOTTOM = new BottomElement();

    }

    /**
     * Visits parameter declarations to set the initial lattice values of each function's parameters.
     */
    private static class NodeVisitor extends IRVisitorAdapter<Void, Void> {
        private final BackEnd backEnd;

        public NodeVisitor() {
            this.backEnd = BackEnd.getInstance();
        }

        /**
         * Recurses first. Then, for a declaration whose direct parent is a function declaration (a
         * formal parameter), it seeds both the value and the type maps of that function.
         * Positional parameters of a Java or C function named main start at BOTTOM, since no call
         * site in the program supplies them. Every other positional parameter starts at TOP,
         * meaning no call site has contributed yet. Non-positional parameters get no entry.
         */
        @Override
        public Void visit(final IRVarDecl decl, final Void data) {
            super.visit(decl, null);
            final IRNode parent = decl.getParent();
            if (!(parent instanceof IRFunDecl))
                return null;

            final IRFunDecl funDecl = (IRFunDecl) parent;
            final FunMeta fm = funDecl.findFunMeta();
            // getParamLatticeMap creates the per-function map when it is absent, so this visit
            // also creates the maps that later passes and lookups share.
            final ConcurrentMap<Parameter, Set<LatticeElement>> consts = getParamLatticeMap(backEnd, fm, VALUE_WORKER);
            final ConcurrentMap<Parameter, Set<LatticeElement>> types = getParamLatticeMap(backEnd, fm, TYPE_WORKER);
            final Parameter param = Parameter.forParameterDecl(decl);
            if (param instanceof Parameter.Positional) {
                final Language srcLang = fm.getSourceLanguage();
                if (fm.getSimpleName().equals("main") && (srcLang.isJava() || srcLang.isC())) {
                    consts.put(param, BOTTOM);
                    types.put(param, BOTTOM);
                } else {
                    consts.put(param, TOP);
                    types.put(param, TOP);
                }
            }
            return null;
        }
    }

    /**
     * Worklist for the parallel passes. It starts with every function of the universe, in the
     * universe's iteration order. Requeued functions are accepted only when they are non-null and
     * in the universe. Because it is a LinkedHashSet, a function that is already waiting keeps its
     * earlier place instead of being added twice.
     */
    private static class OrderedUniqueQueue implements Parallelizer.WorkQueue<FunMeta> {
        private final LinkedHashSet<FunMeta> queue = new LinkedHashSet<FunMeta>();

        private final FSet<FunMeta> universe;

        public OrderedUniqueQueue(final FSet<FunMeta> universe) {
            this.universe = universe;
            queue.addAll(universe);
        }

        @Override
        public void add(final Set<FunMeta> toAdd) {
            toAdd.stream().filter(fm -> fm != null).filter(universe::contains).forEach(queue::add);
        }

        @Override
        @Nullable
        public FunMeta pollExcluding(final Collection<FunMeta> exclude) {
            for (final Iterator<FunMeta> iter = queue.iterator(); iter.hasNext();) {
                final FunMeta fm = iter.next();
                if (!exclude.contains(fm)) {
                    iter.remove();
                    return fm;
                }
            }
            return null;
        }

        @Override
        public int size() {
            return queue.size();
        }
    }

    /**
     * Lattice adapter for type ranges: TypeRange.ANY maps to TOP and TypeRange.UNKNOWN maps to
     * BOTTOM. Expressions are resolved by the declaration's reaching type resolver.
     */
    private static class TypeWorker extends Worker<TypeRange> {

        TypeWorker() {
            super("Types");
        }

        @Override
        public Resolver getResolver(@Nullable final IRFunDecl decl) {
            // A missing declaration, or one without a body, yields no resolver.
            // resolveLatticeValues then returns null, and applyJump falls back to TOP, or to
            // BOTTOM in the final pass.
            if (decl == null || decl.getBody() == null)
                return null;

            // Resetting before each use drops the state from the resolver's previous run on this
            // declaration, so a revisit resolves again against the current lattice.
            decl.resetReachingTypeResolver();
            return new TypeResolver(decl.getReachingTypeResolver());
        }

        @Override
        public void resetResolver(final IRFunDecl decl) {
            decl.resetReachingTypeResolver();
        }

        @Override
        boolean isTop(final TypeRange type) {
            return TypeRange.ANY.equals(type);
        }

        @Override
        boolean isBottom(final TypeRange type) {
            return TypeRange.UNKNOWN.equals(type);
        }

        @Override
        TypeRange topElement() {
            return TypeRange.ANY;
        }

        @Override
        TypeRange bottomElement() {
            return TypeRange.UNKNOWN;
        }

        private class TypeResolver implements Resolver {
            private ReachingTypeResolver resolver;

            public TypeResolver(final ReachingTypeResolver resolver) {
                this.resolver = resolver;
            }

            @Override
            public Set<LatticeElement> resolve(final IRExpression arg) {
                // ANY and UNKNOWN among the resolved types become the TOP and BOTTOM markers
                // through wrap; other types are wrapped one by one.
                return wrap(resolver.getAllTypes(arg));
            }
        }
    }

    /**
     * Lattice adapter for constant values. UnknownConstantValue.INSTANCE is TOP and
     * UnresolvableConstant.INSTANCE is BOTTOM, both compared by identity.
     */
    private static class ValueWorker extends Worker<ConstantValue> {

        ValueWorker() {
            super("Values");
        }

        @Override
        public Resolver getResolver(final @Nullable IRFunDecl decl) {
            if (decl == null || decl.getBody() == null)
                return null;

            decl.resetConstantValueResolver();
            return new ValueResolver(decl.getConstantValueResolver());
        }

        @Override
        public void resetResolver(final @Nullable IRFunDecl decl) {
            // Besides the constant value resolver, two more per-declaration resolvers are reset.
            // resetLocalResolvers calls this once per function after all passes, so their cached
            // state from propagation is dropped.
            decl.resetConstantValueResolver();
            decl.resetIgnoreAcrossMethodValueCVR();
            decl.resetFunctionPointerResolver();
        }

        @Override
        boolean isTop(final ConstantValue value) {
            return value == UnknownConstantValue.INSTANCE;
        }

        @Override
        boolean isBottom(final ConstantValue value) {
            return value == UnresolvableConstant.INSTANCE;
        }

        @Override
        ConstantValue topElement() {
            return UnknownConstantValue.INSTANCE;
        }

        @Override
        ConstantValue bottomElement() {
            return UnresolvableConstant.INSTANCE;
        }

        private class ValueResolver implements Resolver {
            private ConstantValueResolver resolver;

            public ValueResolver(final ConstantValueResolver resolver) {
                this.resolver = resolver;
            }

            @Override
            public Set<LatticeElement> resolve(final IRExpression arg) {
                return wrap(resolver.getAllConstantValues(arg));
            }
        }
    }

    /**
     * Live map from function to the number of times processFunction ran on it; freeData clears it
     * when analyze finishes.
     */
    public ConcurrentMap<FunMeta, Integer> getVisits() {
        return visits;
    }

    private static <K, V> ConcurrentMap<K, V> createSoftMap() {
        // Guava cache with soft values: the JVM may drop entries under memory pressure, so a
        // missing key only means the value is not cached.
        return CacheBuilder.newBuilder().softValues().<K, V>build().asMap();
    }

    private void debugWriteStateOfTheWorld() {
        if (debugEnabled) {
            debug.stateOfWorldPart1(RESOLVED_TARGETS);
            debug.stateOfWorldPart2(ConstantPropagator.VALUE_WORKER, backEnd);
            debug.stateOfWorldPart2(ConstantPropagator.TYPE_WORKER, backEnd);
        }
    }

    /**
     * The body runs only while INSTANCE is null, so a second call does nothing until eventFired
     * clears it. Order matters: initialize seeds parameter entries before localPass reads them,
     * finalPasses sets finalPass so TOP turns into BOTTOM, and pruning and completion run after
     * every lattice update. An exception is logged as a warning. The finally block still frees
     * shared data and sets both completion flags, so later lookups behave as after a finished run.
     */
    public static void analyze(CallGraphBuilder callGraphBuilder) {
        try (final Timer.Handle ignored = Timer.push("ConstantPropagator")) {
            if (ENABLE_INTERPROCEDURAL_CONSTANT_RESOLUTION && INSTANCE == null) {
                INSTANCE = new ConstantPropagator();
                INSTANCE.initialize();
                INSTANCE.localPass();
                INSTANCE.propagationPasses();
                INSTANCE.finalPasses();
                INSTANCE.resetLocalResolvers();
                INSTANCE.complete();
                List<IRCompilationUnit> cunits = BackEnd.getInstance().getNsts();
                // Runs after complete has set completedGlobal, so any lookups made here through
                // getInstance get post-completion answers, where TOP and BOTTOM are scrubbed to
                // null.
                callGraphBuilder.buildFieldConstantValue(cunits);
            }
        } catch (final Exception e) {
            MessageManager.warnInternal("Constant Propagation: failed due to exception", e);
        } finally {
            freeStaticData();
            if (INSTANCE != null)
                INSTANCE.freeData();
            completedLocal = true;
            completedGlobal = true;
        }
    }

    /**
     * True once analyze finished or readState restored a finished instance, and also whenever
     * interprocedural resolution is switched off.
     */
    public static boolean isComplete() {
        return completedGlobal || !ENABLE_INTERPROCEDURAL_CONSTANT_RESOLUTION;
    }

    private static <P> void unexpectedException(Throwable t, P obj) {
		// Error handler shared by the parallel loops; it reports the throwable through
		// MessageManager.error with code 1.
		MessageManager.error(1, t);
    }

    /**
     * Visits every compilation unit in parallel with one NodeVisitor, which holds only the BackEnd
     * reference and writes into concurrent maps. Progress is reported in steps of totalTasks / 4
     * units; for 10 units that is every 2. Returns the static INSTANCE, which analyze assigned
     * before calling.
     */
    private ConstantPropagator initialize() {
        TimeUtil.start(TimeUtil.Part.THIRTEENTH);
        FList<IRCompilationUnit> cunits = BackEnd.getInstance().getNsts();
        ProgressUtil.start(ProgressUtil.Proportion.THIRTEENTH, cunits.size());
        final int totalTasks = cunits.size();
        final int stepSize = totalTasks / 4;
        final AtomicInteger completed = new AtomicInteger();
        final AtomicInteger hurdle = new AtomicInteger(stepSize);
        final NodeVisitor visitor = new NodeVisitor();
        MessageManager.logStatus("Constant Propagation: starting initialization of " + totalTasks + " compilation units");

        Parallelizer.multithreadP0("ConstantPropagation.Visits", "ConstantPropagation", cunits, cu -> {
            cu.accept(visitor, null);
            ProgressUtil.click();
            Parallelizer.reportProgress("Constant Propagation: initialized ", completed, " compilation units", hurdle, stepSize);
        }, ConstantPropagator::unexpectedException);

        ProgressUtil.end();
        TimeUtil.end();
        return INSTANCE;
    }

    /**
     * Prunes both lattices and registers INSTANCE for status events, so eventFired can drop it
     * after a scan. It then sets completedGlobal, which makes lookups treat missing or TOP entries
     * as BOTTOM, and makes scrubTB return null for TOP and BOTTOM.
     */
    private void complete() {
        pruneLattice(VALUE_WORKER.getLatticeAttr());
        pruneLattice(TYPE_WORKER.getLatticeAttr());
        backEnd.getDispatcher().registerListener(INSTANCE);
        completedGlobal = true;
        MessageManager.logStatus("Constant Propagation: completed");
    }

    /**
	 * Removes <i>*top*</i> and <i>*bottom*</i> entries from the lattice, and functions left without entries
	 */
    private void pruneLattice(final ModelKey<FunMeta, ConcurrentMap<Parameter, Set<LatticeElement>>> latticeAttribute) {
        final ConcurrentMap<FunMeta, ConcurrentMap<Parameter, Set<LatticeElement>>> paramLattice = backEnd.getProgramModel().getMap(latticeAttribute);
        for (final Map.Entry<FunMeta, ConcurrentMap<Parameter, Set<LatticeElement>>> latticeEntry : paramLattice.entrySet()) {
            final FunMeta fm = latticeEntry.getKey();
            final ConcurrentMap<Parameter, Set<LatticeElement>> attr = latticeEntry.getValue();
            for (final Iterator<Map.Entry<Parameter, Set<LatticeElement>>> iter = attr.entrySet().iterator(); iter.hasNext();) {
                final Map.Entry<Parameter, Set<LatticeElement>> entry = iter.next();
                // Identity comparison: only the shared TOP and BOTTOM instances are removed; an
                // equal set built elsewhere is kept.
                if (BOTTOM != entry.getValue() && TOP != entry.getValue())
                    continue;
                iter.remove();
            }
            if (attr.isEmpty())
                backEnd.getProgramModel().remove(latticeAttribute, fm);
        }
    }

    /**
     * Clears the caches shared by all instances; runs in analyze's finally block, after success or
     * failure.
     */
    private static void freeStaticData() {
        RESOLVED_TARGETS.clear();
        LATTICE_MODIFICATION_LOCKS.clear();
    }

    private void freeData() {
        // Drops the function set and visit counts; the lattice maps stay in the program model for
        // later lookups.
        universe = null;
        visits.clear();
    }

    public static ConstantPropagator getInstance() {
        // Stays null until localPass (or readState) sets completedLocal. Code running during
        // initialize or the first pass therefore gets no instance, and everything after it does.
        return INSTANCE != null && completedLocal ? INSTANCE : null;
    }

    /**
     * Used by analyze. The back end's universe becomes the set of functions processed in each pass
     * and accepted by the worklist.
     */
    private ConstantPropagator() {
        backEnd = BackEnd.getInstance();
        universe = new FHashSet<FunMeta>(backEnd.getUniverse());
        debug = new Debug();
        debugEnabled = debug.enabled();
        verboseDebugEnabled = debug.verbose();
    }

    /**
     * Used by readState. The empty universe means this instance can answer lookups from the
     * program model but has no functions to process.
     */
    private ConstantPropagator(final BackEnd backEnd) {
        this.backEnd = backEnd;
        universe = FHashSet.<FunMeta>emptySet();
        debug = new Debug();
        debugEnabled = debug.enabled();
        verboseDebugEnabled = debug.verbose();
    }

    /**
     * First pass: each function is processed once in parallel, computing jumps from its own call
     * sites and return sites. completedLocal is set after it, so getInstance returns the instance
     * from then on.
     */
    private void localPass() {
        TimeUtil.start(TimeUtil.Part.FOURTEENTH);
        ProgressUtil.start(ProgressUtil.Proportion.FOURTEENTH, universe.size());
        MessageManager.logStatus("Constant Propagation: initial constants for " + universe.size() + " functions");
        if (debugEnabled)
          debug.write("\n--- Starting phase: Initial ---");

        // Jump functions
        Parallelizer.multithreadP0("ConstantPropagation.Initial", "ConstantPropagation.Initial", universe, this::processFunction, ConstantPropagator::unexpectedException);

        debugWriteStateOfTheWorld();
        completedLocal = true;

        ProgressUtil.end();
        TimeUtil.end();
    }

    /**
     * Worklist phase. The queue starts with the whole universe and receives the functions that
     * processFunction returns whenever a parameter or return entry changed. It runs until nothing
     * changes or visit limits have forced entries to BOTTOM. finalPass is still false here, so
     * unresolved inputs stay TOP.
     */
    private void propagationPasses() {
        TimeUtil.start(TimeUtil.Part.FIFTEENTH);
        ProgressUtil.start(ProgressUtil.Proportion.FIFTEENTH, universe.size());

        MessageManager.logStatus("Constant Propagation: propagating constant parameters for " + universe.size() + " functions");
        if (debugEnabled)
          debug.write("\n--- Starting phase: Propagate ---");
        Parallelizer.multithreadRQ("ConstantProp.Propagate", Parallelizer.getNumberThreads("ConstantPropagation.Propagate"), new OrderedUniqueQueue(universe), this::processFunction,
                ConstantPropagator::unexpectedException);

        debugWriteStateOfTheWorld();
        ProgressUtil.end();
        TimeUtil.end();
    }

    /**
     * Repeats the worklist with finalPass set. From then on applyJump, processReturns, the scrub
     * helpers and the lookups turn TOP into BOTTOM. An argument no resolver could evaluate now
     * contributes BOTTOM instead of TOP, so no entry computed here stays TOP.
     */
    private void finalPasses() {
        TimeUtil.start(TimeUtil.Part.SIXTEENTH);
        ProgressUtil.start(ProgressUtil.Proportion.SIXTEENTH);

        MessageManager.logStatus("Constant Propagation: propagating unresolved constants for " + universe.size() + " functions");
        if (debugEnabled)
          debug.write("\n--- Starting phase: Unresolved ---");

        finalPass = true;
        Parallelizer.multithreadRQ("ConstantProp.Final", Parallelizer.getNumberThreads("ConstantPropagation.Unresolved"), new OrderedUniqueQueue(universe), this::processFunction,
                ConstantPropagator::unexpectedException);

        ProgressUtil.end();

        TimeUtil.end();

        debugWriteStateOfTheWorld();
    }

    private void resetLocalResolvers() {
        // Only declarations whose IR node getNodeIfAvailable returns are reset; functions without
        // a reference or an available node are skipped.
        for (final FunMeta function : universe) {
            final IRRef<IRFunDecl> declRef = function.getNSTRef();
            IRFunDecl decl = null;

            if (declRef != null) {
                decl = declRef.getNodeIfAvailable();
            }
            if (decl != null) {
				VALUE_WORKER.resetResolver(decl);
				TYPE_WORKER.resetResolver(decl);
			}
        }
    }

    /**
     * Returns a map of the formal parameters of the function with their lattice elements for the given worker.
     */
    @NotNull
    public static ConcurrentMap<Parameter, Set<LatticeElement>> getParamLatticeMap(final BackEnd backEnd, final FunMeta funMeta, final Worker worker) {
        final ProgramModel pm = backEnd.getProgramModel();
        return pm.getOrCons(worker.getLatticeAttr(), funMeta, () -> new ConcurrentHashMap<Parameter, Set<LatticeElement>>());
    }

    /**
     * A null function shares the class object as its key. Synchronizing on the returned object
     * makes the read, meet and write on one function's map a single step.
     */
    private static Object getLatticeModificationLock(final @Nullable FunMeta funMeta) {
        final Object key = (funMeta == null) ? ConstantPropagator.class : funMeta;
        return Parallelizer.competitiveCacheStore(LATTICE_MODIFICATION_LOCKS, key, new Object());
    }

    /**
     * Maps a node to the metadata of its enclosing function declaration; null when the node is
     * null or has no enclosing declaration.
     */
    private static @Nullable FunMeta getFunMeta(final @Nullable IRNode deref) {
        final IRFunDecl enclosingFunDecl = (deref == null) ? null : deref.getEnclosingFunDecl();
        return enclosingFunDecl == null ? null : enclosingFunDecl.findFunMeta();
    }

    /**
     * Processes multiple dataflow propagation attributes for each function.
     *
     * @return the functions that need to be requeued
     */
    @NotNull
    @ThreadSafe
    private Set<FunMeta> processFunction(final FunMeta fm) {
        if (!fm.definitionAvailable())
            return Collections.<FunMeta>emptySet();

        boolean isInEnum = false;
        final TypeMeta enclosingType = fm.getEnclosingType();
        if (enclosingType != null && enclosingType.checkModifiers(IRModifiers.ENUM)) {
            isInEnum = true;
        }
        final int visitsCount = visits.merge(fm, 1, Integer::sum);
        // && binds tighter than ||, so this reads (not enum and over 100 visits) or (enum and over
        // 512 visits).
        final boolean forceToBottom = !isInEnum && (visitsCount > MAX_VISITS_PER_FUNCTION) || isInEnum && (visitsCount > MAX_ENUM_VISITS_PER_FUNCTION);
        if (forceToBottom) {
            MessageManager.warnInternal("Constant Propagation: function ${0} processed maximum times, setting to unresolvable (may cause non-determinism)", fm);
        }

        final Set<FunMeta> requeues = new HashSet<FunMeta>();
        requeues.addAll(processFunction(fm, VALUE_WORKER, forceToBottom));
        requeues.addAll(processFunction(fm, TYPE_WORKER, forceToBottom));

        ProgressUtil.click();

        return requeues;
    }

    /**
     * Processes a dataflow propagation attribute for a function.
     *
     * @return the functions that need to be requeued
     */
    @NotNull
    @ThreadSafe
    private Set<FunMeta> processFunction(final FunMeta fm, final Worker worker, final boolean forceToBottom) {
        if (debugEnabled)
          debug.write(worker.workerName + " :: Processing function " + fm);

        final IRFunDecl decl = fm.getDecl();
        if (decl == null)
            return Collections.<FunMeta>emptySet();

        final Worker.Resolver resolver = worker.getResolver(decl);

        final Set<FunMeta> toRequeue = new HashSet<FunMeta>();
        toRequeue.addAll(processCallsites(fm, decl, worker, resolver, forceToBottom));
        toRequeue.addAll(processReturns(fm, decl, worker, resolver, forceToBottom));
        return toRequeue;
    }

    /**
     * Locate the next statement relative to the passed statement, if any can be found
     */
    private static @Nullable IRStatement nextStatement(final IRStatement s) {
        final IRNode parent = s.getParent();
        final int i = parent.indexOf(s);
        if (i + 1 == parent.getChildCount())
            return null;
        return (IRStatement) parent.getChild(i + 1);
    }

    /**
     * Finds the enum constant field a call works on. The receiver from getTaintFunCallInstance
     * must be an expression whose written type is an enum, or that has no written type, and it
     * must finally be a field access. Null is returned as soon as a check fails.
     */
    private static FieldMeta getThisEnumFieldMeta(IRFunCall call) {
        FieldMeta thisEnumFieldMeta = null;
        FunMeta primaryFunResolution = call.getPrimaryFunResolution();
        if (primaryFunResolution == null) {
            return thisEnumFieldMeta;
        }
        final IRNodeAndTemp instanceNodeAndTemp = StructuralCommon.getTaintFunCallInstance(call);
        if (instanceNodeAndTemp == null) {
            return thisEnumFieldMeta;
        }
        IRNode thisNode = instanceNodeAndTemp.getNode();
        if (!(thisNode instanceof IRExpression)) {
            return thisEnumFieldMeta;
        }
        IRExpression thisExpression = (IRExpression) thisNode;
        Type typeAsWritten = thisExpression.getTypeAsWritten();
        // Without a written type the enum check is skipped, and the field-access test below
        // decides alone.
        if (typeAsWritten != null) {
            TypeMeta typeMeta = typeAsWritten.getTypeMeta();
            if (typeMeta == null) {
                return thisEnumFieldMeta;
            }
            if (!typeMeta.checkModifiers(IRModifiers.ENUM)) {
                return thisEnumFieldMeta;
            }
        }

        // Constructor call into a temporary: when the next statement is "X = tmp" for the same
        // temporary declaration, X replaces the receiver, so X is used if it is a field access.
        if (!(thisExpression instanceof IRFieldAccess) && primaryFunResolution.isConstructor()) {
            IRNode tempVar = instanceNodeAndTemp.getTempVar();
            if (tempVar instanceof IRVarAccess) {
                IRVarAccess varAccess = (IRVarAccess) tempVar;
                IRVarDecl resolvedDecl = varAccess.getResolvedDecl();
                if (resolvedDecl != null) {
                    final IRStatement enclosingStatement = call.getEnclosingStatement();
                    if (enclosingStatement != null) {
                        IRStatement nextStatement = nextStatement(enclosingStatement);
                        if (nextStatement instanceof IRAssignmentStmt) {
                            IRAssignmentStmt assignmentStmt = (IRAssignmentStmt) nextStatement;
                            IRExpression rhs = assignmentStmt.getRhs();
                            if (rhs instanceof IRVarAccess) {
                                IRVarAccess rhsVarAccess = (IRVarAccess) rhs;
                                if (resolvedDecl.equals(rhsVarAccess.getResolvedDecl())) {
                                    IRLocation location = assignmentStmt.getLhs();
                                    thisExpression = location;
                                }
                            }
                        }
                    }
                }
            }
        }

        if (thisExpression instanceof IRFieldAccess) {
            final IRFieldAccess fieldAccess = (IRFieldAccess) thisExpression;
            thisEnumFieldMeta = fieldAccess.getFieldResolution();
        }

        return thisEnumFieldMeta;
    }

    /**
     * For each call in the function, and each target the call graph builder resolves, it computes
     * the argument set at every explicit positional index. That set is met into the target's
     * parameter entry. Targets outside the universe, or without parameter names, get no parameter
     * updates. Returns every target whose parameter set changed, plus callers requeued through
     * non-user return updates.
     */
    private Collection<FunMeta> processCallsites(final FunMeta funMeta, final IRFunDecl decl, final Worker worker, final Worker.Resolver resolver, final boolean visitsExceeded) {
        final List<FunMeta> requeues = new ArrayList<FunMeta>();
        if (decl == null)
            return requeues;
        final Set<IRFunCall> callsites = new HashSet<IRFunCall>();
        decl.accept(new CallsiteCollector(), callsites);
        for (final IRFunCall funcall : callsites) {
            FieldMeta thisEnumFieldMeta = null;
            // Only values are tagged with the enum field; type ranges are left as resolved.
            if (worker instanceof ValueWorker) {
                thisEnumFieldMeta = getThisEnumFieldMeta(funcall);
            }
            if (debugEnabled)
                debug.write(worker.workerName + " :: Processing funcall " + funcall + " in " + funMeta);
            final List<CallTarget> targets = backEnd.getCallGraphBuilder().getAllTargetsForCall(funcall);
            for (final CallTarget target : targets) {
                final FunMeta tgtFunMeta = target.getTarget();
                if (!tgtFunMeta.userDefined()) {
                    // Return values of non-user functions are processed without a declaration
                    final Collection<FunMeta> callers = processReturns(tgtFunMeta, null, worker, resolver, visitsExceeded);
                    requeues.addAll(callers);
                }
                if (tgtFunMeta != null && universe.contains(tgtFunMeta) && tgtFunMeta.getParameterNames() != null) {
                    boolean isInEnum = false;
                    final TypeMeta enclosingType = tgtFunMeta.getEnclosingType();
                    if (enclosingType != null && enclosingType.checkModifiers(IRModifiers.ENUM)) {
                        isInEnum = true;
                    }
                    final ConcurrentMap<Parameter, Set<LatticeElement>> tgtParamLatticeMap = getParamLatticeMap(backEnd, tgtFunMeta, worker);
                    boolean paramChanged = false;
                    // Count of explicit, non-variadic parameters: names minus implicit arguments,
                    // minus one for varargs. With 4 names, 1 implicit argument and varargs,
                    // indices 0 and 1 are processed and the variadic slot gets nothing from call
                    // sites.
                    final int finalPositionalIdx = tgtFunMeta.getParameterNames().size() - tgtFunMeta.getNumImplicitArgs() - (tgtFunMeta.isVarArg() ? 1 : 0);
                    for (int paramIdx = 0; paramIdx < finalPositionalIdx; paramIdx++) {
                        final Parameter tgtParamIndex = Parameter.getPositional(paramIdx);

                        if (verboseDebugEnabled)
                            debug.write(worker.workerName + " :: Param " + tgtParamIndex + " from funcall " + funcall + " in " + funMeta + " : processing");

                        // The lock spans read, meet and write, so two call sites updating the same
                        // target cannot lose each other's values; the asserts after the write
                        // check this.
                        synchronized (getLatticeModificationLock(tgtFunMeta)) {
                            final Set<LatticeElement> prevValue = tgtParamLatticeMap.get(tgtParamIndex);
                            if (verboseDebugEnabled)
                                debug.write(worker.workerName + " :: Param " + tgtParamIndex + " from funcall " + funcall + " in " + funMeta + " : prevValue = " + prevValue);

                            // BOTTOM absorbs every meet, so this parameter can no longer change
                            // and its argument is not resolved.
                            if (BOTTOM == prevValue) {
                                // Already bottom: the value cannot change any more
                                continue;
                            }

                            Set<LatticeElement> newValue;
                            if (visitsExceeded) {
                                newValue = BOTTOM;
                            } else {
                                final IRLocation arg = getArg(funcall, tgtParamIndex);
                                newValue = applyJump(arg, resolver);
                                // Tags each resolved constant value with the enum field the call
                                // runs on, changing the wrapped ConstantValue in place.
                                // getValuesAtReturn later filters return values by this tag.
                                if (thisEnumFieldMeta != null && newValue != null) {
                                    for (LatticeElement newElement : newValue) {
                                        if (newElement instanceof WrapperElement) {
                                            final WrapperElement wrapperElement = (WrapperElement) newElement;
                                            final Object object = wrapperElement.wrapped;
                                            if (object instanceof ConstantValue) {
                                                ConstantValue constantValue = (ConstantValue) wrapperElement.wrapped;
                                                constantValue.setSymbol(thisEnumFieldMeta);
                                            }
                                        }
                                    }
                                }
                            }
                            Set<LatticeElement> meet = LatticeElement.meet(prevValue, newValue);
                            // Caps the union, using the enum limit for targets in enum types. If
                            // the limit were 3, meeting {1,2} with {3,4} gives 4 elements and
                            // becomes BOTTOM. This cap is what keeps sets from growing without
                            // end.
                            if (!isInEnum && meet.size() > MAX_CONSTANT_VALUES || isInEnum && meet.size() > MAX_ENUM_CONSTANT_VALUES) {
                                MessageManager.logVerbose("Constant Propagation: param " + tgtParamIndex + " of " + funcall + " reached maximum # constant values, setting to unresolved");
                                meet = BOTTOM;
                            }

                            if (verboseDebugEnabled)
                                debug.write(worker.workerName + " :: Param " + tgtParamIndex + " of funcall " + funcall + " in " + funMeta + " : jump = " + newValue);

                            if (verboseDebugEnabled)
                                debug.write(worker.workerName + " :: Param " + tgtParamIndex + " of funcall " + funcall + " in " + funMeta + " : meet = " + meet);

                            // The first write uses putIfAbsent, later writes use replace with the
                            // expected old set; either assert fires only if the entry changed
                            // despite the lock.
                            if (prevValue == null) {
                                final Set<LatticeElement> prevValue2 = tgtParamLatticeMap.putIfAbsent(tgtParamIndex, meet);
                                assert prevValue2 == null : "race condition: previous value somehow updated concurrently to the meet";
                            } else {
                                final boolean replaced = tgtParamLatticeMap.replace(tgtParamIndex, prevValue, meet);
                                assert replaced : "race condition: previous value somehow updated concurrently to the meet";
                            }
                            // Any difference from the stored set, including a first write, marks
                            // the target for requeueing after all its parameters are processed.
                            paramChanged |= !Util.eq(meet, prevValue);
                        }
                    }

                    if (paramChanged) {
                        requeues.add(tgtFunMeta);
                        if (verboseDebugEnabled)
                            debug.write(worker.workerName + " :: Requeueing for param : " + tgtFunMeta);
                    }
                }
            }
        }

        return requeues;
    }

    /**
     * Accepts a known return type unless it is the root object type of Java or .NET; a type
     * without metadata is accepted. null is rejected.
     */
    private boolean isRightType(final @Nullable Type returnType) {
        if (returnType == null)
            return false;
        final TypeMeta typeMeta = returnType.getTypeMeta();
        if (typeMeta == null)
            return true;
        if (typeMeta.getSourceLanguage().isJava() && "java.lang.Object".equals(typeMeta.getCanonicalName()) || typeMeta.getSourceLanguage().isDotnet()
                && "System.Object".equals(typeMeta.getCanonicalName()))
            return false;
        return true;
    }

    /**
     * Return computation without a declaration, reached only for the type worker. A return type
     * accepted by isRightType becomes a one-element set, so a String return gives {String}.
     * Otherwise the result is TOP, or BOTTOM in the final pass. The seed is TOP, or BOTTOM when
     * visits are exceeded, and meeting with BOTTOM keeps BOTTOM.
     */
    private Set<LatticeElement> processReturns(final FunMeta funMeta, final Worker worker, final boolean visitsExceeded) {
        Set<LatticeElement> moap = visitsExceeded ? BOTTOM : TOP;
        Set<LatticeElement> retValue = null;
        if (worker instanceof TypeWorker) {
            final Type returnType = funMeta.getType();
            if (!isRightType(returnType)) {
                retValue = finalPass ? BOTTOM : TOP;
            } else {
                final Set<TypeRange> result = new HashSet<TypeRange>();
                result.add(new TypeRange(returnType, false));
                final TypeWorker typeWorker = (TypeWorker) worker;
                retValue = typeWorker.wrap(result);
            }
        }
        if (finalPass && TOP == retValue)
            retValue = BOTTOM;
        if (verboseDebugEnabled)
            debug.write(worker.workerName + " :: Return of function " + funMeta + " : jump " + retValue);
        moap = LatticeElement.meet(moap, retValue);
        return moap;
    }

    /**
     * Meets the jumps of all value-returning return statements, or the declared type for functions
     * without a declaration. The result is merged into the stored RETURN entry under the
     * function's lock. When that entry changed, the function's callers are returned so their call
     * sites run again. Void functions and entries already BOTTOM return early; without a
     * declaration only the type worker continues.
     */
    private Collection<FunMeta> processReturns(final FunMeta funMeta, final @Nullable IRFunDecl decl, final Worker worker, final @Nullable Worker.Resolver resolver, final boolean visitsExceeded) {
        if (debugEnabled)
          debug.write(worker.workerName + " :: Processing function " + funMeta + " return sites");

        final ConcurrentMap<Parameter, Set<LatticeElement>> ownParamLatticeMap = getParamLatticeMap(backEnd, funMeta, worker);
        if (funMeta.getReturnType() == Type.VOID || BOTTOM == ownParamLatticeMap.get(Parameter.RETURN))
            // Void functions return nothing; if already BOTTOM, the value cannot change
            return Collections.<FunMeta>emptyList();

        // Return sites
        if (decl == null && !(worker instanceof TypeWorker))
            return Collections.<FunMeta>emptyList();

        Set<LatticeElement> meetOverAllPaths = null;
        if (decl != null) {
            // The accumulator starts at TOP, or BOTTOM when visits are exceeded. defaultVisit
            // stops descending once it is BOTTOM, since no further return can change it.
            final IRVisitorAdapter<Void, Set<LatticeElement>> rv = new IRVisitorAdapter<Void, Set<LatticeElement>>() {
                private Set<LatticeElement> moap = visitsExceeded ? BOTTOM : TOP;

                @Override
                public void defaultVisit(final IRNode node, final @Nullable Void data) {
                    if (BOTTOM != moap) {
                        super.defaultVisit(node, data);
                    }
                }

                @Override
                public Set<LatticeElement> visit(final IRReturnStmt ret, final @Nullable Void data) {
                    super.visit(ret, data);
                    if (ret.valueReturn()) {
                        Set<LatticeElement> retValue = applyJump(ret.getExpression(), resolver);
                        // Each return's jump is met into the accumulator; {1} then {2} gives
                        // {1,2}, and one BOTTOM return makes the whole function BOTTOM.
                        if (finalPass && TOP == retValue) { // TOP can never be the final value
							retValue = BOTTOM;
						}
                        if (verboseDebugEnabled)
                            debug.write(worker.workerName + " :: Return " + ret + " of function " + funMeta + " : jump " + retValue);
                        moap = LatticeElement.meet(moap, retValue);
                    }
                    return null;
                }

                @Override
                public Set<LatticeElement> visit(final IRThrowStmt thr, final @Nullable Void data) {
                    /*
                     * this is impossible path since throws exception. Don't pollute meet over all paths with the exceptional values.
                     */
                    return null;
                }

                // accept returns the accumulated set from this visit, which meetOverAllPaths
                // receives.
                @Override
                public Set<LatticeElement> visit(final IRFunDecl funDecl, final @Nullable Void data) {
					super.visit(funDecl, data);
					return moap;
				}
            };
            meetOverAllPaths = decl.accept(rv, null);
        } else {
            meetOverAllPaths = processReturns(funMeta, worker, visitsExceeded);
        }

        boolean retValChanged;
        synchronized (getLatticeModificationLock(funMeta)) {
            final Set<LatticeElement> prevValue = ownParamLatticeMap.get(Parameter.RETURN);
            Set<LatticeElement> meet = LatticeElement.meet(meetOverAllPaths, prevValue);
            // Return entries are capped with MAX_CONSTANT_VALUES only, whether or not the function
            // is in an enum type.
            if (meet.size() > MAX_CONSTANT_VALUES) {
                MessageManager.logVerbose("Constant Propagation: return of " + funMeta + " reached maximum # constant values, setting to unresolved");
                meet = BOTTOM;
            }
            // In the final pass the return entry may not stay TOP; it becomes BOTTOM.
            if (finalPass && TOP == meet)
                meet = BOTTOM;

            if (verboseDebugEnabled)
                debug.write(worker.workerName + " :: Return of function " + funMeta + " : prev = " + prevValue);

            if (verboseDebugEnabled)
                debug.write(worker.workerName + " :: Return of function " + funMeta + " : jump = " + meetOverAllPaths);

            if (verboseDebugEnabled)
                debug.write(worker.workerName + " :: Return of function " + funMeta + " : meet = " + meet);

            if (prevValue == null) {
                final Set<LatticeElement> prevValue2 = ownParamLatticeMap.putIfAbsent(Parameter.RETURN, meet);
                assert prevValue2 == null : "race condition: previous return value somehow updated concurrently to the meet";
            } else {
                final boolean replaced = ownParamLatticeMap.replace(Parameter.RETURN, prevValue, meet);
                assert replaced : "race condition: previous return value somehow updated concurrently to the meet";
            }
            retValChanged = !Util.eq(meet, prevValue);
        }

        if (retValChanged) {
            if (verboseDebugEnabled) {
                for (final FunMeta caller : funMeta.getCallers()) {
                    debug.write(worker.workerName + " :: Requeueing : " + caller + " for return from " + funMeta);
                }
            }
            // Callers are requeued so their call sites and returns are processed again against the
            // updated return entry.
            return funMeta.getCallers();
        }

        return Collections.<FunMeta>emptyList();
    }

    /**
     * Returns the constant values a call may yield. When the call runs on an enum constant field,
     * values tagged with a different field are dropped, values tagged with that field are kept,
     * and untagged non-enum values pass. An untagged EnumConstant is copied and given the field as
     * its needed symbol. For example, {A tagged F1, B tagged F2} on a call through F1 gives {A}.
     */
    @Nullable
    public Set<ConstantValue> getValuesAtReturn(final @Nullable IRFunCall call) {
        Set<ConstantValue> constantValues = getLatticeElementAtReturn(call, VALUE_WORKER);
        if (constantValues != null) {
            final FieldMeta thisEnumFieldMeta = getThisEnumFieldMeta(call);
            if (thisEnumFieldMeta != null) {
                final Set<ConstantValue> result = new LinkedHashSet<ConstantValue>(constantValues.size());
                for (final ConstantValue constantValue : constantValues) {
                    if (constantValue == null) {
                        result.add(constantValue);
                    } else {
                        final Symbol symbol = constantValue.getSymbol();
                        if (symbol == null && thisEnumFieldMeta == null) {
                            result.add(constantValue);
                        } else if (symbol == null) {
                            if (constantValue instanceof EnumConstant) {
                                EnumConstant enumConstant = (EnumConstant) constantValue;
                                // Works on a copy, so the enum constant held in the shared lattice
                                // is left unchanged.
                                final EnumConstant copyEnumConstant = enumConstant.copy();
                                copyEnumConstant.setNeedSymbol(thisEnumFieldMeta);
                                result.add(copyEnumConstant);
                            } else {
                                result.add(constantValue);
                            }
                        } else if (thisEnumFieldMeta == null) {
                            result.add(constantValue);
                        } else if (thisEnumFieldMeta.equals(symbol)) {
                            result.add(constantValue);
                        }
                    }
                }
                constantValues = result;
            }
        }
        return constantValues;
    }

    @Nullable
    public Set<TypeRange> getTypesAtReturn(final @Nullable IRFunCall call) {
        return getLatticeElementAtReturn(call, TYPE_WORKER);
    }

    /**
     * Meets the RETURN entries of all call targets; no targets leaves TOP. A missing or TOP entry
     * is skipped for targets marked INFERRED. Otherwise it counts as BOTTOM once analysis
     * completed or in the final pass, and as TOP before that. The loop stops at the first BOTTOM.
     * Targets returning {1} and {2} give {1,2}; one BOTTOM target gives BOTTOM, which becomes null
     * after completion.
     */
    @Nullable
    private <T> Set<T> getLatticeElementAtReturn(final @Nullable IRFunCall call, final Worker<T> worker) {
        if (!ENABLE_INTERPROCEDURAL_CONSTANT_RESOLUTION)
            return null;

        if (call == null)
            return null;

        final Collection<CallTarget> targets = backEnd.getCallGraphBuilder().getAllTargetsForCall(call);
        Set<LatticeElement> meetOverAllTargets = TOP;
        for (final CallTarget target : targets) {
            final FunMeta tgtMeta = target.getTarget();
            final ConcurrentMap<Parameter, Set<LatticeElement>> tgtMap = getParamLatticeMap(backEnd, tgtMeta, worker);
            Set<LatticeElement> retSet = tgtMap.get(Parameter.RETURN);
            if (retSet == null || TOP == retSet) {
                final IRModifierSet modifiers = tgtMeta.getModifiers();
                if (modifiers != null && modifiers.contains(IRModifiers.INFERRED))
                    continue;

                retSet = completedGlobal || finalPass ? BOTTOM : TOP;
            }

            meetOverAllTargets = LatticeElement.meet(meetOverAllTargets, retSet);
            if (BOTTOM == meetOverAllTargets)
                break;
        }
        if (verboseDebugEnabled)
            debug.write(worker.workerName + " :: Lookup return of: " + call + " returned: " + meetOverAllTargets);
        return worker.unwrap(scrubTB(meetOverAllTargets));
    }

    public Set<ConstantValue> getValuesAtParam(final @Nullable IRVarDecl varDecl) {
        return getLatticeElementAtParam(varDecl, VALUE_WORKER);
    }

    public Set<TypeRange> getTypesAtParam(final @Nullable IRVarDecl varDecl) {
        return getLatticeElementAtParam(varDecl, TYPE_WORKER);
    }

    /**
     * A declaration that is not a positional parameter answers BOTTOM, whether forParameterDecl
     * throws or returns another kind. After completion scrubTB turns that into null; before it,
     * unwrap yields the worker's bottom element. Missing and TOP entries are handled as in the
     * return lookup.
     */
    private <T> Set<T> getLatticeElementAtParam(final @Nullable IRVarDecl varDecl, final Worker<T> worker) {
        if (!ENABLE_INTERPROCEDURAL_CONSTANT_RESOLUTION)
            return null;

        if (varDecl == null)
            return null;

        final Parameter param;
        try {
            param = Parameter.forParameterDecl(varDecl);
        } catch (final IllegalStateException ise) {
            /* The declaration does not map to a parameter */
            return worker.unwrap(scrubTB(BOTTOM));
        }
        if (!(param instanceof Parameter.Positional)) {
            return worker.unwrap(scrubTB(BOTTOM));
        }

        final ConcurrentMap<Parameter, Set<LatticeElement>> map = getParamLatticeMap(backEnd, getFunMeta(varDecl), worker);
        Set<LatticeElement> ret = map.get(param);
        if (ret == null || TOP == ret) {
            ret = completedGlobal || finalPass ? BOTTOM : TOP;
        }

        if (verboseDebugEnabled)
            debug.write(worker.workerName + " :: Lookup on: " + varDecl + " returned: " + ret);
        return worker.unwrap(scrubTB(ret));
    }

    /**
     * After completion, the shared TOP or BOTTOM set becomes null, meaning no usable answer.
     * Before completion both pass through, and unwrap turns them into the worker's top or bottom
     * element.
     */
    private Set<LatticeElement> scrubTB(final @Nullable Set<LatticeElement> in) {
        if (in == null)
            return null;
        return completedGlobal && (BOTTOM == in || TOP == in) ? null : in;
    }

    @NotNull
    private Set<LatticeElement> applyJump(final @Nullable IRExpression arg, final @Nullable Worker.Resolver resolver) {
        if (arg == null)
            return finalPass ? BOTTOM : TOP;
        final Set<LatticeElement> values = resolveLatticeValues(arg, resolver);
        return values == null || values.isEmpty() || values.contains(null) || TOP == values ? (finalPass ? BOTTOM : TOP) : values;
    }

    @Nullable
    private static IRLocation getArg(final IRFunCall funcall, final Parameter paramIdx) {
        IRLocation arg;
        try {
            arg = Parameter.getArgument(funcall, paramIdx);
        } catch (final Parameter.NoSuchArgumentException e) {
            arg = null;
        }
        return arg;
    }

    private Set<LatticeElement> resolveLatticeValues(final IRExpression arg, final Worker.Resolver resolver) {
        if (resolver == null) {
            return null;
        }

        Set<LatticeElement> results = resolver.resolve(arg);
        results = scrubRawCVRValuesHelper(results);
        if (results != null) {
            // A set above the cap becomes TOP (BOTTOM in the final pass), not an oversized stored
            // set.
            return results.size() > MAX_CONSTANT_VALUES ? finalPass ? BOTTOM : TOP : results;
        }
        return null;
    }

    /**
     * One BOTTOM element makes the whole set BOTTOM, and in the final pass so does one TOP
     * element. Otherwise TOP is removed from mixed sets and a lone TOP becomes the shared TOP
     * instance: {5,TOP} gives {5}, {TOP} gives TOP, {5,BOTTOM} gives BOTTOM. The remove changes
     * the given set in place.
     */
    private Set<LatticeElement> scrubRawCVRValuesHelper(@Nullable final Set<LatticeElement> results) {
        if (results == null) {
            return null;
        }

        if (results.contains(LatticeElement.BOTTOM)) {
            return BOTTOM;
        }

        if (finalPass && results.contains(LatticeElement.TOP)) {
            return BOTTOM;
        }

        if (results.size() > 1) {
            results.remove(LatticeElement.TOP);
        } else if (results.contains(LatticeElement.TOP)) {
            return TOP;
        }

        return results;
    }

    /**
     * Applies the same scrub rules to raw values resolved outside the propagator; after completion
     * TOP or BOTTOM come back as null.
     */
    public Set<ConstantValue> scrubRawValues(final @Nullable Set<ConstantValue> raw) {
        return scrubRawValues(raw, VALUE_WORKER);
    }

    public Set<TypeRange> scrubRawTypes(final @Nullable Set<TypeRange> raw) {
        return scrubRawValues(raw, TYPE_WORKER);
    }

    @Nullable
    private <T> Set<T> scrubRawValues(final @Nullable Set<T> raw, final Worker<T> worker) {
        final Set<LatticeElement> result = scrubRawCVRValuesHelper(worker.wrap(raw));
        // Before completion the shared TOP and BOTTOM unwrap to the worker's top or bottom
        // element; afterwards they become null, as in scrubTB.
        return result == null ? null : (!completedGlobal) ? worker.unwrap(result) : (result == TOP || result == BOTTOM) ? null : worker.unwrap(result);
    }

    @Nullable
    public static <T extends IRNode> T deref(final @Nullable Ref<T> ref) {
        return ref == null ? null : ref.get();
    }

    @Nullable
    public static <T extends IRNode> Ref<T> ref(final @Nullable T node) {
        return node == null ? null : IRNode.getRef(node);
    }

    @Override
    public void eventFired(final AnalysisStatusDispatcher.Event event) {
        if (event == AnalysisStatusDispatcher.Event.ANALYSIS_SCANNED) {
            INSTANCE = null;
            backEnd = null;
            completedLocal = false;
            completedGlobal = false;
        }
    }

    /**
     * Reads the single Boolean that writeState wrote. When it is true, it builds an instance on
     * the given back end with both phases marked complete; answers then come from what the program
     * model holds under the worker keys.
     */
    public static void readState(final ProgramModelInputStream pmis, final BackEnd backEnd) throws IOException, ClassNotFoundException {
        INSTANCE = null;
        if (ENABLE_INTERPROCEDURAL_CONSTANT_RESOLUTION) {
            final boolean constructed = (Boolean) pmis.readObject();
            if (constructed) {
                INSTANCE = new ConstantPropagator(backEnd);
                completedGlobal = true;
                completedLocal = true;
            }
        }
    }

    public static void writeState(final ProgramModelOutputStream pmos) throws IOException {
        // Only whether an instance existed is written; readState reads it under the same constant,
        // so both sides stay in step.
        if (ENABLE_INTERPROCEDURAL_CONSTANT_RESOLUTION) {
            pmos.writeObject(INSTANCE != null);
        }
    }

    @Nullable
    private static ConstantPropagator INSTANCE = null;

    /**
     * Set after the first pass (or on restore); getInstance stays null until then.
     */
    private static boolean completedLocal = false;

    /**
     * Per instance; once true, every computed TOP is turned into BOTTOM.
     */
    private boolean finalPass = false;

    /**
     * Set by complete and by readState. It makes lookups treat missing or TOP entries as BOTTOM
     * and scrub TOP or BOTTOM to null.
     */
    private static boolean completedGlobal = false;

    private static final ValueWorker VALUE_WORKER = new ValueWorker();

    private static final TypeWorker TYPE_WORKER = new TypeWorker();

    private static final int MAX_VISITS_PER_FUNCTION = 100; // Arbitrary limit for recursion

    private static final int MAX_ENUM_VISITS_PER_FUNCTION = 512;

    /**
     * Configured limits, read once when the class loads; larger sets collapse to BOTTOM or TOP as
     * described at each use.
     */
    private static final int MAX_CONSTANT_VALUES = SkyCSharpConfig.getMaxConstantLimit();

    private static final int MAX_ENUM_CONSTANT_VALUES = SkyCSharpConfig.getMaxEnumConstantLimit();

    private static final boolean ENABLE_INTERPROCEDURAL_CONSTANT_RESOLUTION = true;

    /**
     * Shared unmodifiable singletons compared by identity throughout. A freshly built set holding
     * only the top element is equal but not identical to it, so the helpers return these
     * instances.
     */
    private static final Set<LatticeElement> TOP = Collections.<LatticeElement>unmodifiableSet(new HashSet<LatticeElement>(Collections.singletonList(LatticeElement.TOP)));

    private static final Set<LatticeElement> BOTTOM = Collections.<LatticeElement>unmodifiableSet(new HashSet<LatticeElement>(Collections.singletonList(LatticeElement.BOTTOM)));

    /**
     * Incremented with merge, so concurrent visits to the same function count correctly.
     */
    private final ConcurrentMap<FunMeta, Integer> visits = new ConcurrentHashMap<FunMeta, Integer>();

    private BackEnd backEnd;

    private FSet<FunMeta> universe;

    private Debug debug;

    private final boolean debugEnabled;

    private final boolean verboseDebugEnabled;

    /**
     * Static soft-valued cache; this class passes it to the debug output and clears it in
     * freeStaticData.
     */
    private static final ConcurrentMap<Ref<IRFunCall>, List<FunMeta>> RESOLVED_TARGETS = createSoftMap();

    /**
     * Lock objects keyed by function, or by the class for a null function; cleared at the end of
     * analyze.
     */
    private static final ConcurrentHashMap<Object, Object> LATTICE_MODIFICATION_LOCKS = new ConcurrentHashMap<Object, Object>();

    /**
     * Fixed hash and identity equals keep a single top element in any set; readResolve preserves
     * this after deserialization.
     */
    private static class TopElement extends LatticeElement {
        @Override
        public String toString() {
            return "*top*";
        }

        @Override
        public int hashCode() {
            return 2;
        }

        @Override
        public boolean equals(final @Nullable Object obj) {
            return obj == this ? true : false;
        }

        private Object readResolve() {
            return LatticeElement.TOP;
        }
    }

    private static class BottomElement extends LatticeElement {
        @Override
        public String toString() {
            return "*bottom*";
        }

        @Override
        public int hashCode() {
            return 1;
        }

        @Override
        public boolean equals(final @Nullable Object obj) {
            return obj == this ? true : false;
        }

        private Object readResolve() {
            return LatticeElement.BOTTOM;
        }
    }

    /**
     * Equality and hash delegate to the wrapped object, so two wrappers of equal constants count
     * once in a set. wrap never wraps null, so wrapped is non-null.
     */
    private static class WrapperElement<T> extends LatticeElement {
        private final T wrapped;

        private WrapperElement(final T wrapped) {
            this.wrapped = wrapped;
        }

        @Override
        public String toString() {
            return wrapped.toString();
        }

        @Override
        public int hashCode() {
            return wrapped.hashCode();
        }

        @Override
        public boolean equals(final @Nullable Object obj) {
            if (obj == this)
                return true;
            if (!(obj instanceof WrapperElement<?>))
                return false;
            final WrapperElement<?> other = (WrapperElement<?>) obj;
            return wrapped.equals(other.wrapped);
        }
    }

    /**
     * Each worker owns one program-model key, named after it, with PHASE_ONE lifetime. Subclasses
     * define which of their values are top and bottom and how expressions are resolved.
     */
    static abstract class Worker<T> {
        private final ModelKey<FunMeta, ConcurrentMap<Parameter, Set<LatticeElement>>> attr;

        final String workerName;

        Worker(final String attrName) {
            workerName = attrName;
            attr = ProgramModel.mkKey("ConstantPropagator.ParamLattice." + attrName, Lifetime.PHASE_ONE);
        }

        public ModelKey<FunMeta, ConcurrentMap<Parameter, Set<LatticeElement>>> getLatticeAttr() {
            return attr;
        }

        abstract Resolver getResolver(@Nullable IRFunDecl decl);

        abstract void resetResolver(IRFunDecl decl);

        /**
         * Keeps the input order. A null element stays null, so applyJump sees the set as
         * unresolved; top and bottom values become the markers, and everything else is wrapped.
         */
        public Set<LatticeElement> wrap(final @Nullable Set<T> input) {
            if (input == null)
                return null;
            final Set<LatticeElement> ret = new LinkedHashSet<ConstantPropagator.LatticeElement>(input.size());
            for (final T element : input) {
                if (element == null) {
                    ret.add(null);
                    continue;
                }
                if (isTop(element)) {
                    ret.add(LatticeElement.TOP);
                    continue;
                }
                if (isBottom(element)) {
                    ret.add(LatticeElement.BOTTOM);
                    continue;
                }
                ret.add(new WrapperElement<>(element));
            }
            return ret;
        }

        abstract boolean isTop(T value);

        abstract boolean isBottom(T value);

        /**
         * The shared TOP or BOTTOM set, checked by identity, becomes a singleton of the worker's
         * own element. Other sets are converted element by element, and markers inside them map
         * the same way.
         */
        public Set<T> unwrap(final @Nullable Set<LatticeElement> latticeElements) {
            if (latticeElements == null)
                return null;
            if (latticeElements == TOP)
                return Collections.singleton(this.topElement());
            if (latticeElements == BOTTOM)
                return Collections.singleton(this.bottomElement());
            final Set<T> result = new LinkedHashSet<T>(latticeElements.size());
            for (final LatticeElement e : latticeElements) {
                if (e == null) { // Just to be sure
                    result.add(null);
                    continue;
                }
                if (e == LatticeElement.BOTTOM) {
                    result.add(this.bottomElement());
                    continue;
                }
                if (e == LatticeElement.TOP) {
                    result.add(this.topElement());
                    continue;
                }
                assert e instanceof WrapperElement<?>;
                @SuppressWarnings("unchecked")
                final T wrapped = (T) ((WrapperElement<?>) e).wrapped;
                result.add(wrapped);
            }
            return result;
        }

        abstract T topElement();

        abstract T bottomElement();

        /**
         * Resolves one expression inside the function the resolver was built for, returning a
         * wrapped set, or null when nothing resolved.
         */
        interface Resolver {
            Set<LatticeElement> resolve(IRExpression arg);
        }
    }

}
