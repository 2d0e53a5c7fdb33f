/*
 * Builds a graph of locations that may name the same storage for one function, ignoring statement
 * order, and answers alias queries from that graph. buildAliases first visits every block: each
 * assignment that may hold a pointer, and each call passthrough that its profile marks as
 * aliasing, can add DEREFERENCE edges from the nodes of the written location to the nodes of the
 * read location. computeNames then pushes each root's own name along the edges, so every node
 * collects the spellings that reach it. getAliasesPreceding follows a query's access path through
 * the graph and memoizes the answer. When a node gathers too many names, the access-path limit is
 * tightened, and the tightened limit is kept per function in LIMITERS for later analyzers.
 */
package cn.com.solbevel.scan.analyzer.alias;

import cn.com.solbevel.messaging.MessageManager;
import cn.com.solbevel.parse.ir.IROperators;
import cn.com.solbevel.scan.analyzer.callgraph.CallTarget;
import cn.com.solbevel.scan.analyzer.preproc.BasicBlock;
import cn.com.solbevel.scan.analyzer.taint.ProfileCache;
import cn.com.solbevel.scan.analyzer.taint.model.Debug;
import cn.com.solbevel.scan.analyzer.taint.model.FunctionProfile;
import cn.com.solbevel.scan.analyzer.taint.model.PassthroughNode;
import cn.com.solbevel.scan.analyzer.taint.model.TaintModel;
import cn.com.solbevel.scan.analyzer.util.Location;
import cn.com.solbevel.scan.analyzer.util.NstSpliceSsi;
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
import cn.com.solbevel.scan.metadata.BuiltinFunMeta;
import cn.com.solbevel.scan.metadata.FieldMeta;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.StorageMeta;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.metadata.UnknownFieldMeta;
import cn.com.solbevel.scan.metadata.UnknownFunMeta;
import cn.com.solbevel.scan.model.AccessPath;
import cn.com.solbevel.scan.model.Parameter;
import cn.com.solbevel.scan.model.ParameterLocation;
import cn.com.solbevel.scan.util.Twin;
import cn.com.solbevel.scan.util.collections.IdentityHashSet;
import cn.com.solbevel.util.Util;
import cn.com.solbevel.util.fset.FHashSet;
import cn.com.solbevel.util.fset.FSet;
import cn.com.solbevel.util.fset.FTreeSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A flow-insensitive alias analysis.
 */
class FlowInsensitive extends AliasAnalyzer {
	/**
	 * A labelled step from one graph node to another, holding the evidence for the alias it
	 * records; edges added by extend carry no evidence.
	 */
	private static class Edge implements Comparable<Edge> {
		private final Node dest;
		private final AccessPath.Selector label;
		private final AliasEvidence why;
		public Edge(final Node dest, final AccessPath.Selector label, final AliasEvidence why) {
			this.dest = dest;
			this.label = label;
			this.why = why;
		}

		public Node getTo() {
			return dest;
		}

		public AccessPath.Selector getLabel() {
			return label;
		}

		/**
		 * Wraps the single evidence item in a set so that CachedAlias.extend can union it into a
		 * name's accumulated evidence; a null evidence gives an empty set.
		 */
		public FTreeSet<AliasEvidence> getEvidence() {
			FTreeSet<AliasEvidence> result = FTreeSet.emptySet();
			if (why != null)
				result = result.with(why);
			return result;
		}

		/**
		 * Equality and hashing use only destination and label, while compareTo also orders by
		 * evidence, and the forward sets are FTreeSets that order by compareTo.
		 */
		@Override
		public int hashCode() {
			return dest.hashCode() ^ label.hashCode();
		}

		@Override
		public boolean equals(final Object o) {
			if (this == o)
				return true;
			if (!(o instanceof Edge))
				return false;
			final Edge other = (Edge) o;
			if (!dest.equals(other.dest) || !label.equals(other.label))
				return false;
			return true;
		}

		/**
		 * Orders by selector, then by destination creation id, then by evidence, which gives a
		 * deterministic iteration order for each forward set.
		 */
		public int compareTo(final Edge e) {
			if (this == e)
				return 0;
			int cmp = label.compareTo(e.label);
			if (cmp != 0)
				return cmp;
			cmp = Long.compare(dest.id, e.dest.id);
			if (cmp != 0)
				return cmp;
			return Util.compare(why, e.why, 1);
		}

		@Override
		public String toString() {
			return label.toString();
		}
	}

	/**
	 * One node of the alias graph: its outgoing edges, plus the names (base plus access path) that
	 * computeNames has found to reach it.
	 */
	private static class Node {
		private static final AtomicLong NEXT_ID = new AtomicLong();
		/**
		 * Ids come from a shared counter, so they also reflect creation order across all graphs;
		 * Edge.compareTo uses them to order destinations.
		 */
		private final long id = NEXT_ID.getAndIncrement();
		private FSet<Edge> forward = FTreeSet.emptySet();
		/**
		 * Keyed and valued by the same CachedAlias, whose equality ignores evidence, so a node
		 * holds at most one entry per base and path; the lookup returns the stored entry and its
		 * evidence.
		 */
		private Map<CachedAlias, CachedAlias> cache = new HashMap<>();

		@NotNull
		public Collection<CachedAlias> getNames() {
			return cache.values();
		}

		/**
		 * Returns true only when the name is new or its evidence orders before the stored entry;
		 * computeNames uses that result to decide whether to propagate the name further.
		 */
		public boolean addName(@Nullable final CachedAlias toAdd) throws TooComplexForAliasesException {
			if (toAdd == null)
				return false;
			final CachedAlias existing = this.cache.get(toAdd);
			if (existing != null && existing.compareEvidenceTo(toAdd) <= 0) {
				return false;
			}
			this.cache.put(toAdd, toAdd);
			// The entry is stored before the size check, so a thrown exception leaves the node
			// over ALIAS_SET_LIMIT until compact prunes it.
			if (this.cache.size() > ALIAS_SET_LIMIT)
				throw new TooComplexForAliasesException("set size");
			return true;
		}

		@SuppressWarnings("WeakerAccess")
		@NotNull
		public FSet<Edge> getForward() {
			return forward;
		}

		public boolean addForward(final Edge e) {
			final int before = forward.size();
			forward = forward.with(e);
			return before != forward.size();
		}

		/**
		 * Drops names whose paths fail checkPath under the given limit; a false result tells the
		 * caller that even the pruned set is still over ALIAS_SET_LIMIT.
		 */
		private boolean compact(final @NotNull TaintModel.AccessPathLimit limit) {
			final Iterator<Map.Entry<CachedAlias, CachedAlias>> iter = this.cache.entrySet().iterator();
			while (iter.hasNext()) {
				final Map.Entry<CachedAlias, CachedAlias> entry = iter.next();
				final CachedAlias value = entry.getValue();
				if (!checkPath(value.path, limit)) {
					iter.remove();
				}
			}
			return this.cache.size() <= ALIAS_SET_LIMIT;
		}
	}

	/**
	 * Maps each base location to its root node; size counts every node created, and growthLimit
	 * caps how many nodes a single addAlias may create.
	 */
	private static class AliasGraph {
		private static final int PERMITTED_GROWTH = 50;
		private final Map<NstSpliceSsi.BaseLoc, Node> roots;
		private int size;
		private int growthLimit;
		@SuppressWarnings("WeakerAccess")
		public AliasGraph() {
			this.roots = new HashMap<>();
			this.size = 0;
			this.growthLimit = 0;
		}

		@SuppressWarnings("WeakerAccess")
		@NotNull
		public FSet<Alias> getAliasesFor(final Location spelling) {
			final Node root = this.roots.get(spelling.base);
			if (root == null)
				return FHashSet.emptySet();
			return getAliases(root, spelling.accessPath, spelling);
		}

		@NotNull
		private FSet<Alias> getAliases(final Node n, final AccessPath path, final Location spelling) {
			FSet<Alias> results = FHashSet.emptySet();
			if (path != AccessPath.IDENTITY) {
				final AccessPath.Selector head = path.getHead();
				final AccessPath remainder = path.chopHead();
				for (final Edge e : n.getForward()) {
					if (e.getLabel().equals(head)) {
						results = results.union(getAliases(e.getTo(), remainder, spelling));
					}
				}
			}

			if (!results.isEmpty()) // If we matched one or more outgoing edges, we've filled in all the outer aliases
				return results;

			// We have reach the end of the path; compute the results
			final Collection<CachedAlias> preAliases = n.getNames();
			for (final CachedAlias prealias : preAliases) {
				final Location aliasLoc = prealias.getLocation(path);

				// The queried location is itself one of the names, so it is dropped here.
				if (spelling.equals(aliasLoc))
					continue;

				results = results.with(new AliasByDeduction(aliasLoc, spelling, prealias.getEvidence()));
			}
			return results;
		}

		/**
		 * Links every node reached by lhs to every node reached by rhs with a DEREFERENCE edge, so
		 * that lhs.* picks up the names of rhs.
		 */
		public void addAlias(final @NotNull Location lhs, final @NotNull Location rhs, final @Nullable AliasEvidence why) throws TooComplexForAliasesException {
			// Ignore aliasing a location with itself
			if (locationWithSelector(lhs, AccessPath.DEREFERENCE).equals(rhs))
				return;

			// Resetting the budget here lets each call create up to PERMITTED_GROWTH nodes.
			// Example: with size 10 the limit becomes 60, and the 51st newNode call in this alias
			// throws.
			this.growthLimit = this.size + PERMITTED_GROWTH;
			final Set<Node> left = getFrontier(lhs);
			final Set<Node> right = getFrontier(rhs);
			for (Node headNode : left) {
				for (Node tailNode : right) {
					headNode.addForward(new Edge(tailNode, AccessPath.DEREFERENCE, why));
				}
			}
		}

		@NotNull
		private Node newNode() throws TooComplexForAliasesException {
			// size is incremented even when the call throws, so a failed call still uses up
			// budget.
			if (size++ < growthLimit) {
				return new Node();
			}
			throw new TooComplexForAliasesException("growth size");
		}

		@NotNull
		private Set<Node> getFrontier(final Location loc) throws TooComplexForAliasesException {
			Node root = this.roots.get(loc.base);
			if (root == null) {
				root = newNode();
				this.roots.put(loc.base, root);
			}

			return getFrontier(root, loc.accessPath, new HashSet<>());
		}

		@NotNull
		private Set<Node> getFrontier(final Node node, final AccessPath path, final Set<Node> result) throws TooComplexForAliasesException {
			if (path == AccessPath.IDENTITY) {
				result.add(node);
				return result;
			}
			int sizeBefore = result.size();

			final AccessPath.Selector head = path.getHead();
			final AccessPath remainder = path.chopHead();
			for (final Edge e : node.getForward()) {
				if (e.getLabel().equals(head)) {
					getFrontier(e.getTo(), remainder, result);
				}
			}
			if (sizeBefore == result.size()) {
				result.add(extend(node, path));
			}
			return result;
		}

		@NotNull
		private Node extend(final Node node, final AccessPath path) throws TooComplexForAliasesException {
			if (path == AccessPath.IDENTITY)
				return node;

			final Node dest = newNode();
			node.addForward(new Edge(dest, path.getHead(), null));
			return extend(dest, path.chopHead());
		}
	}

	/**
	 * A name that reaches a node: a base plus the labels crossed from its root, with the evidence
	 * collected along the way. Equality ignores evidence.
	 */
	@SuppressWarnings("ClassCanBeRecord")
	private static class CachedAlias {
		private final @NotNull NstSpliceSsi.BaseLoc base;
		private final @NotNull AccessPath path;
		private final @NotNull FTreeSet<AliasEvidence> evidence;
		public CachedAlias(final NstSpliceSsi.BaseLoc base) {
			this.base = base;
			this.path = AccessPath.IDENTITY;
			this.evidence = FTreeSet.emptySet();
		}
		private CachedAlias(final @NotNull NstSpliceSsi.BaseLoc base, final @NotNull AccessPath path, final @NotNull FTreeSet<AliasEvidence> evidence) {
			this.base = base;
			this.path = path;
			this.evidence = evidence;
		}

		@NotNull
		public Location getLocation(final AccessPath remainder) {
			return new Location(base, path.compose(remainder));
		}

		@NotNull
		public FTreeSet<AliasEvidence> getEvidence() {
			return evidence;
		}

		@Nullable
		public CachedAlias extend(final Edge e, final TaintModel.AccessPathLimit limit) {
			final AccessPath extended = this.path.compose(e.getLabel());
			if (!checkPath(extended, limit)) {
				return null;
			}
			return new CachedAlias(this.base, extended, this.evidence.union(e.getEvidence()));
		}

		public int compareEvidenceTo(final @NotNull CachedAlias other) {
			return this.evidence.compareTo(other.evidence);
		}

		@Override
		public int hashCode() {
			return base.hashCode() ^ path.hashCode();
		}

		@Override
		public boolean equals(final Object o) {
			if (this == o)
				return true;
			if (!(o instanceof CachedAlias))
				return false;
			final CachedAlias oca = (CachedAlias)o;
			if (!base.equals(oca.base) || !path.equals(oca.path))
				return false;
			return true;
		}

		@Override
		public String toString() {
			return base.toString() + '.' + path.toString();
		}
	}

	/**
	 * Shared across all analyzers and keyed by identity; it holds only limits that were tightened,
	 * so later analyses of the same function start at the tighter limit.
	 */
	private static final Map<FunMeta, TaintModel.AccessPathLimit> LIMITERS = new IdentityHashMap<>();
	@SuppressWarnings({"PointlessBooleanExpression", "ConstantConditions"})
	private static final boolean ENABLE_INTERPROCEDURAL_ALIASES = true;
	private final AliasGraph graph;
	private final ProfileCache profileCache;
	/**
	 * Memo of answers to queries; since answers are computed lazily, the graph and names must be
	 * complete before the first query for a spelling.
	 */
	private final Map<Location, FSet<Alias>> cache = new HashMap<>();
	/**
	 * Tightened in place by compact when nodes gather too many names.
	 */
	private TaintModel.AccessPathLimit limit;

	private final Debug.Visit debug;


	protected FlowInsensitive(final FunMeta fm, final IRFunDecl decl, final boolean enableForcedGlobals, final ProfileCache profileCache, final Debug.Visit debug) {
		super(fm, decl, enableForcedGlobals);
		this.graph = new AliasGraph();
		this.profileCache = profileCache;
		this.limit = LIMITERS.getOrDefault(fm, TaintModel.Limiters.DEFAULT_ANALYSIS_ACCESS_PATH_LIMIT);
		this.debug = debug;
	}

	@Override
	@NotNull
	protected String getName() {
		return "FlowInsensitive";
	}

	@Override
	@NotNull
	protected FSet<Alias> getAliasesPreceding(final IRStatement ignored, final Location spelling) {
		// The statement is ignored because one flow-insensitive graph answers for every point in
		// the function.
		return this.cache.computeIfAbsent(spelling, loc -> this.graph.getAliasesFor(loc));
	}

	/**
	 * Statement edges must all exist before computeNames runs, since names only propagate along
	 * edges present at that time.
	 */
	@Override
	protected void buildAliases(final IRFunDecl decl) throws TooComplexForAliasesException {
		for (final BasicBlock block : decl.getBasicBlockGraph()) {
			processBlock(block);
			pollTimeout();
		}
		computeNames();
		// Storing only non-default limits keeps the shared map to functions that needed
		// tightening.
		if (this.limit != TaintModel.Limiters.DEFAULT_ANALYSIS_ACCESS_PATH_LIMIT) {
			LIMITERS.put(this.meta, this.limit);
		}
	}

	private void processBlock(final BasicBlock block) {
		for (final IRStatement stmt : block) {
			try {
				if (stmt instanceof IRAssignmentStmt) {
					processAssignment((IRAssignmentStmt) stmt);
				} else if (stmt instanceof IRCallStmt) {
					processCallStmt((IRCallStmt) stmt);
				}
			} catch (final TooComplexForAliasesException e) {
				MessageManager.log("Statement too complex for alias analysis; skipping.  Function " + this.meta.getCanonicalName()
						+ " at " + stmt.getSourceInfo().toShortString());
			}
		}
	}

	private void processCallStmt(final IRCallStmt stmt) throws TooComplexForAliasesException {
		processCallAliases(null, stmt.getCall());
	}

	/**
	 * assnLhs is the location the call result is assigned to, or null for a bare call statement.
	 * Without a profile cache no call contributes aliases.
	 */
	private void processCallAliases(final @Nullable Location assnLhs, final @NotNull IRFunCall call) throws TooComplexForAliasesException {
		final List<CallTarget> targets = this.cgb.getAllTargetsForCall(call);
		// Profiles for all targets are cached in one batch before each target's profile is read.
		if (this.profileCache != null) {
			this.profileCache.cacheProfiles(targets);
		}
		for (final CallTarget tgt : this.cgb.getAllTargetsForCall(call)) {
			final FunMeta tgtFun = tgt.getTarget();
			if (this.profileCache != null && ENABLE_INTERPROCEDURAL_ALIASES) {
				final FunctionProfile tgtProfile = this.profileCache.getProfile(tgtFun);
				processPassesAtCall(assnLhs, call, tgt, tgtProfile);
			}
		}
	}

	/**
	 * Turns each aliasing passthrough of the callee into a graph edge. The output side, with any
	 * trailing dereference removed, is the written location; the input side, with a trailing
	 * dereference added, is the read location.
	 */
	private void processPassesAtCall(final Location assnLhs, final IRFunCall call, final CallTarget tgt,
			final FunctionProfile tgtProfile) throws TooComplexForAliasesException {
		final Set<Pair<Twin<ParameterLocation>, PassthroughNode>> processedPasses = new HashSet<>();
		final List<Pair<Twin<ParameterLocation>, PassthroughNode>> passthroughs = tgtProfile.getPassthroughs(call);
		final FunMeta tgtMeta = tgt.getTarget();
		boolean firstDebug = true;
		for (final Pair<Twin<ParameterLocation>, PassthroughNode> pt : passthroughs) {
			// Duplicate passthrough entries would only re-add the same edge, so they are skipped.
			if (!processedPasses.add(pt))
				continue;
			final PassthroughNode node = pt.getRight();
			if (!node.isAliasing()) {
				continue;
			}
			final ParameterLocation in = pt.getLeft().left;
			final ParameterLocation out = pt.getLeft().right;

			final Type inTy = getType(call, tgtMeta, in);
			// Both ends must be able to hold a pointer, matching the check processAssignment
			// applies to its left side.
			if (!inTy.isPossiblePointerType())
				continue;
			final Type outTy = getType(call, tgtMeta, out);
			if (!outTy.isPossiblePointerType())
				continue;

			Location lhs;
			// A returned value aliases the assignment's left side. Example: if f returns its first
			// argument, x = f(y) yields lhs x and rhs y.*, the same edge as x = y.
			if (out.parameter == Parameter.RETURN) {
				lhs = AliasAnalyzer.locationWithPath(assnLhs, ensureNoDeref(out.accessPath));
			} else {
				try {
					lhs = getSpellingLoc(Parameter.getArgument(call, out.parameter), ensureNoDeref(out.accessPath));
				} catch (final Parameter.NoSuchArgumentException nse) {
					continue;
				}
			}
			// A missing argument or a spelling that cannot be resolved drops just this
			// passthrough.
			if (lhs == null)
				continue;
			Location rhs;

			try {
				rhs = getSpellingLoc(Parameter.getArgument(call, in.parameter), ensureDeref(in.accessPath));
			} catch (final Parameter.NoSuchArgumentException nse) {
				continue;
			}
			if (rhs == null)
				continue;
			if (this.debug.isOn()) {
				if (firstDebug)
					this.debug.def("Aliases from " + tgtMeta.getUniqueName() + " @ "
							+ call.getSourceInfo().toShortString());
				// The header line is printed once per call target, before that target's first
				// aliasing pair.
				firstDebug = false;
				this.debug.def("    " + rhs + " (" + in + ") -> " + lhs + " (" + out + ")");
			}
			final CallEvidence why = new PassthroughEvidence(call, tgt, in, out, node.getSubPath());
			this.graph.addAlias(lhs, rhs, why);
		}
	}

	/**
	 * Starts from the callee's declared type for the parameter, unless the callee is builtin or
	 * unknown. It falls back to the type written at the call site: the assignment's left side for
	 * a return value, or the actual argument otherwise.
	 */
	@NotNull
	private Type getType(final IRFunCall call, final FunMeta tgtMeta, final ParameterLocation ploc) {
		/* Get the type of the base variable */
		Type result = null;
		if (tgtMeta != null && !// We don't know anything about built-in or unknown methods
				(tgtMeta instanceof BuiltinFunMeta || tgtMeta instanceof UnknownFunMeta)) {
			result = tgtMeta.getTypeForParameter(ploc.parameter);
		}

		if (result == null || result == Type.UNKNOWN) {
			IRLocation actual = null;
			if (ploc.parameter == Parameter.RETURN && call.getParent() instanceof IRAssignmentStmt) {
				final IRAssignmentStmt assn = (IRAssignmentStmt) call.getParent();
				actual = assn.getLhs();
			}
			if (ploc.parameter != Parameter.RETURN) {
				try {
					actual = Parameter.getArgument(call, ploc.parameter);
				} catch (final Parameter.NoSuchArgumentException e) {
					actual = null;
				}
			}
			if (actual != null) {
				result = actual.getTypeAsWritten();
			}
		}

		// Applies each selector to the type in turn. Any unknown step, or a map key or key-set
		// selector, gives UNKNOWN, and selectors not listed leave the type unchanged.
		AccessPath path = ploc.accessPath;
		while (true) {
			if (path == AccessPath.IDENTITY) {
				return result == null ? Type.UNKNOWN : result;
			}
			final AccessPath.Selector sel = path.getHead();
			path = path.chopHead();
			if (result == null || result == Type.UNKNOWN)
				return Type.UNKNOWN;

			if (sel == AccessPath.DEREFERENCE) {
				result = result.removePointers();
			} else if (sel == AccessPath.REFERENCE) {
				result = result.getPointer();
			} else if (sel instanceof AccessPath.FieldAccess) {
				final TypeMeta tm = result.getTypeMeta();
				if (tm == null)
					return Type.UNKNOWN;
				final String fieldName = ((AccessPath.FieldAccess) sel).getFieldName();
				final FieldMeta fm = tm.getField(fieldName);
				if (fm == null || (fm instanceof UnknownFieldMeta)) {
					return Type.UNKNOWN;
				}
				result = fm.getType();
			} else if (sel instanceof AccessPath.MapKey || sel == AccessPath.LAZY_MAP_KEY) {
				return Type.UNKNOWN;
			} else if (sel == AccessPath.MAP_KEY_SET) {
				return Type.UNKNOWN;
			} else if (sel instanceof AccessPath.ArrayIndex) {
				if (!(result instanceof Type.Array))
					return Type.UNKNOWN;
				result = ((Type.Array) result).getElement();
			} else if (sel instanceof AccessPath.Global) {
				final StorageMeta sm = ((AccessPath.Global) sel).getMeta();
				if (sm == null)
					return Type.UNKNOWN;
				result = sm.getType();
			}
		}
	}

	/**
	 * Example: IDENTITY becomes [*], [.f] becomes [.f,*], and [.f,*] is left as it is.
	 */
	private static AccessPath ensureDeref(final AccessPath path) {
		if (path == AccessPath.IDENTITY || path.getTail() != AccessPath.DEREFERENCE) {
			return path.compose(AccessPath.DEREFERENCE);
		}
		return path;
	}

	/**
	 * Removes at most one trailing dereference: [.f,*] becomes [.f], and IDENTITY stays IDENTITY.
	 */
	private static AccessPath ensureNoDeref(final AccessPath path) {
		if (path != AccessPath.IDENTITY && path.getTail() == AccessPath.DEREFERENCE) {
			return path.chopTail();
		}
		return path;
	}

	/**
	 * Only assignments whose left side may hold a pointer are considered; a call on the right is
	 * handed to processCallAliases, which uses the profile's passthroughs instead.
	 */
	private void processAssignment(final IRAssignmentStmt assn) throws TooComplexForAliasesException {
		IRLocation lhs = assn.getLhs();
		final Type lhsType = lhs.getTypeAsWritten(true);
		if (!lhsType.isPossiblePointerType())
			return;
		final Location lhsSpelling = getSpellingLoc(lhs);
		if (lhsSpelling == null)
			return;

		final IRExpression rhsExpr = assn.getRhs();

		if (rhsExpr instanceof IRFunCall) {
			processCallAliases(lhsSpelling, (IRFunCall) rhsExpr);
			return;
		}

		IRLocation rhs = null;
		AccessPath rhsPath = AccessPath.IDENTITY;
		if (rhsExpr instanceof IRLocation) {
			rhs = (IRLocation) rhsExpr;
			// Copying a location aliases lhs.* with rhs.*, so the right side is spelled with a
			// dereference; taking an address (&y) keeps the identity path, so that lhs.* aliases y
			// itself.
			rhsPath = AccessPath.compose(AccessPath.IDENTITY, AccessPath.DEREFERENCE);
		} else if (rhsExpr instanceof IROpExp) {
			final IROpExp opExp = (IROpExp) Util.cast(rhsExpr);
			if (opExp.getOperator() == IROperators.REF) {
				final IRExpression operand = opExp.getLhs();
				if (operand instanceof IRIndexedAccess) {
					// For &a[i] the index is dropped and the whole base a is used.
					final IRIndexedAccess ia = (IRIndexedAccess) Util.cast(operand);
					rhs = ia.getBase();
				} else if (operand instanceof IRLocation) {
					rhs = (IRLocation) Util.cast(operand);
				}
			}
		}

		if (rhs == null)
			return;

		final Location rhsSpelling = getSpellingLoc(rhs, rhsPath);
		if (rhsSpelling == null)
			return;

		AliasEvidence why = null;

		// Edges that involve temporaries get no evidence, so names that cross them add nothing to
		// their evidence sets.
		if (!Tools.isTempVarName(lhsSpelling.base.getFriendlyName())
				&& !Tools.isTempVarName(rhsSpelling.base.getFriendlyName())) {
			why = new AssignmentEvidence(assn);
		}

		this.graph.addAlias(lhsSpelling, rhsSpelling, why);
	}

	/**
	 * Seeds each root with its own base name, then takes names from the end of a worklist and
	 * extends them across each outgoing edge. A name is queued again only when addName reports
	 * that it is new or has better evidence, so the loop stops once no node changes.
	 */
	private void computeNames() throws TooComplexForAliasesException {
		final List<Pair<Node, CachedAlias>> worklist = new ArrayList<>();
		for (final Map.Entry<NstSpliceSsi.BaseLoc, Node> entry : this.graph.roots.entrySet()) {
			final Node node = entry.getValue();
			final CachedAlias alias = new CachedAlias(entry.getKey());
			node.addName(alias);
			worklist.add(Pair.of(node, alias));
		}

		while (!worklist.isEmpty()) {
			final Pair<Node, CachedAlias> pair = worklist.remove(worklist.size() - 1);
			final Node node = pair.getLeft();
			final CachedAlias name = pair.getRight();
			for (final Edge edge : node.getForward()) {
				final Node dest = edge.getTo();
				final CachedAlias extended = name.extend(edge, this.limit);
				try {
					if (!dest.addName(extended))
						continue;
					worklist.add(Pair.of(dest, extended));
				} catch (final TooComplexForAliasesException e) {
					// After a successful compact the limit is tighter; the pair is queued again,
					// and names that exceed the new limit stop spreading when extend returns null.
					if (compact()) // We've recovered
						worklist.add(Pair.of(dest, extended));
					else
						throw e;
				}
			}
			pollTimeout();
		}
	}

	/**
	 * Tightens the limit step by step. At each step it prunes the names of every node reachable
	 * from the roots, and starts over with a tighter limit if any node is still over
	 * ALIAS_SET_LIMIT. It returns false once tighten gives back the same limit.
	 */
	private boolean compact() {
		tighten:
		for (;;) {
			final TaintModel.AccessPathLimit tightened = this.limit.tighten();
			if (tightened == this.limit)
				return false;
			this.limit = tightened;
			final Set<Node> visited = new IdentityHashSet<>();
			// The identity-based visited set lets the walk handle cycles and shared nodes,
			// visiting each node once per tightening step.
			final List<Node> worklist = new ArrayList<>(this.graph.roots.values());
			while (!worklist.isEmpty()) {
				final Node node = worklist.remove(worklist.size() - 1);
				if (!visited.add(node))
					continue;
				// Still too many names at this limit; tighten further
				if (!node.compact(this.limit))
					continue tighten;
				for (Edge e : node.getForward())
					worklist.add(e.getTo());
			}
			return true;
		}
	}
}
