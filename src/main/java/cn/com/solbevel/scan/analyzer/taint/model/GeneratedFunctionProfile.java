/*
 * Holds the taint summary computed for one function: sinks and sources keyed by parameter
 * location, passthroughs keyed by an input/output location pair and then by flag transformation,
 * an optional map-rule profile, and the issues found inside the function. The add methods take
 * nodes in. They first rewrite vararg positions and trim each location to a per-kind access path
 * limit. When the sink or source map grows past its cap, compact tightens that limit and merges
 * entries that land on the same location. store() writes non-empty data and issues to the cache
 * service under serializeID and swaps each field for a reference holder; later reads go through
 * getShallow() or DataRef.get(), which reloads from the cache when needed. shouldRevisitCallers
 * compares an old and a new profile to decide whether callers must be analyzed again.
 */
package cn.com.solbevel.scan.analyzer.taint.model;

import cn.com.solbevel.java.cache.CacheManagerService;
import cn.com.solbevel.java.common.SkyCSharpConfig;
import cn.com.solbevel.java.rules.flags.TaintFlagTransformation;
import cn.com.solbevel.java.util.LoggerUtil;
import cn.com.solbevel.messaging.Message;
import cn.com.solbevel.messaging.MessageManager;
import cn.com.solbevel.scan.analyzer.TimeLimitExceededException;
import cn.com.solbevel.scan.analyzer.metadata.FunAttribute;
import cn.com.solbevel.scan.analyzer.taint.FunctionAnalyzer;
import cn.com.solbevel.scan.analyzer.taint.model.TaintModel.AccessPathLimit;
import cn.com.solbevel.scan.analyzer.taint.model.TaintModel.Issue;
import cn.com.solbevel.scan.analyzer.taint.model.taintpath.CallTPN;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.ir.util.memory.ReferenceFactory;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.model.AccessPath;
import cn.com.solbevel.scan.model.Parameter;
import cn.com.solbevel.scan.model.ParameterLocation;
import cn.com.solbevel.scan.util.Canonicalizer;
import cn.com.solbevel.scan.util.Func2;
import cn.com.solbevel.scan.util.Ref;
import cn.com.solbevel.scan.util.Timer;
import cn.com.solbevel.scan.util.Twin;
import cn.com.solbevel.scan.util.collections.ThreadSafe;
import cn.com.solbevel.scan.util.collections.TightMap;
import cn.com.solbevel.scan.util.collections.TightSet;
import cn.com.solbevel.scan.util.serialization.BackEndSerializable;
import cn.com.solbevel.util.Util;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static cn.com.solbevel.scan.analyzer.taint.model.TaintModel.Limiters.DEFAULT_PROFILE_ACCESS_PATH_LIMIT;
import static cn.com.solbevel.scan.analyzer.taint.model.TaintModel.Limiters.MAX_CHAIN_DEPTH;
import static cn.com.solbevel.scan.analyzer.taint.model.TaintModel.Limiters.MAX_PASSTHROUGH;
import static cn.com.solbevel.scan.analyzer.taint.model.TaintModel.Limiters.MAX_PASSTHROUGH_CHAIN_DEPTH;
import static cn.com.solbevel.scan.analyzer.taint.model.TaintModel.Limiters.MAX_SINK;
import static cn.com.solbevel.scan.analyzer.taint.model.TaintModel.Limiters.MAX_SOURCE;
import static cn.com.solbevel.scan.analyzer.taint.model.TaintModel.Limiters.checkLocation;

/**
 * Taint profile computed for an analyzed function: its sinks, sources, passthroughs and issues.
 */
public class GeneratedFunctionProfile extends FunctionProfile implements FunAttribute {
    /**
     * Sinks, sources and passthroughs. This starts as a plain in-memory Ref and becomes a DataRef
     * once store() has written non-empty data to the cache; empty data stays in the plain Ref.
     */
    private Ref<Data> data = new Ref.Simple<>(new Data());
    /**
     * Issues found in this function. This becomes an IssueRef once store() has written a non-empty
     * set; an empty set stays in the plain Ref.
     */
    private Ref<TightSet<Issue>> issues = new Ref.Simple<>(new TightSet.Linked<>());
    /**
     * Size of the issue set as of the last addIssue. getIssueCount and toString read this field,
     * so they never have to fetch the set back from the cache.
     */
    private int issueCount = 0;
    private final FunMeta owner;
    /**
     * 1 when the owner takes an implicit globals argument, otherwise 0. The add paths pass it to
     * checkLocation as the minimum field depth, but only for GLOBALS locations; every other
     * parameter gets 0.
     */
    private final int globalMinFieldDepth;
    /**
     * A null passthroughLimit turns passthrough recording off entirely: add and
     * applyPassthroughLimitOnce return at once, and toString prints '-' for passes. sinkLimit and
     * sourceLimit may be replaced by tighter limits in compact.
     */
    AccessPathLimit passthroughLimit;
    AccessPathLimit sinkLimit;
    AccessPathLimit sourceLimit;
    /**
     * Map-rule profile set through setMapProfile, with null meaning no map rule. The limiting
     * constructor copies it from its base, and shouldRevisitCallers, hasMapRule and
     * getMapRuleProfile read it.
     */
    private MapFunctionProfile mapProfile = null;

    /**
     * Used by applyLimit when two sink entries collapse onto one location: it builds a fresh node
     * holding the links of both, so the merged depth comes from every link of both nodes.
     */
    private static final Func2<SinkNode, SinkNode, SinkNode> SINK_COMBINER = (Func2<SinkNode, SinkNode, SinkNode>)(n1, n2) -> {
        final SinkNodeImpl result = new SinkNodeImpl();
        result.addLinks(n1);
        result.addLinks(n2);
        return result;
    };
    /**
     * Source counterpart of SINK_COMBINER, used by applyLimit when two source entries collapse
     * onto one location.
     */
    private static final Func2<SourceNode, SourceNode, SourceNode> SOURCE_COMBINER = (Func2<SourceNode, SourceNode, SourceNode>)(n1, n2) -> {
        final SourceNodeImpl result = new SourceNodeImpl();
        result.addLinks(n1);
        result.addLinks(n2);
        return result;
    };

    /**
     * Both flags are constant true, so store() always writes non-empty profile data and non-empty
     * issue sets to the cache.
     */
    private static final boolean SWAP_ISSUE_DATA = true;
    private static final boolean SWAP_PROFILE_DATA = true;

    /**
     * Set when add or setMapProfile drops a node for exceeding a chain-depth limit. Read by
     * getRenderSummary and the isLimited...ChainDepths queries.
     */
    private boolean limitedMaxPassthroughChainDepth;
    private boolean limitedMaxChainDepth;
    /**
     * Used only by canonicalize when issues are added. store() nulls both canonicalizers, so
     * addIssue must not be called after store().
     */
    private transient Canonicalizer<Pair<Link, TaintPath>> canonicalizedLinks = new Canonicalizer<>(false);
    private transient Canonicalizer<TaintPath> canonicalizedTaintPaths;
    {
        // Seeds the path canonicalizer with the shared empty path before any issue passes through
        // canonicalize.
        canonicalizedTaintPaths = new Canonicalizer<>(false);
        canonicalizedTaintPaths.get(TaintPath.getEMPTYPATH());
    }
    /**
     * Key under which this profile's data and issues are written to, read from and cleared from
     * the cache. The public constructor draws a fresh value from the static counter; the limiting
     * constructor does not assign one, so it stays null there and clear() does nothing.
     */
    private Long serializeID;
    private static AtomicLong serializeIDCounter = new AtomicLong();
    private static final String EXCEEDSLIMIT = " exceeds limit ";
    private static final String DEPTH = " depth ";
    private static final String OFDEPTH = " of depth ";

    /**
     * Stores the three limits exactly as given; no trimming happens until nodes are added.
     */
    GeneratedFunctionProfile(final FunMeta owner, final AccessPathLimit sourceLimit, final AccessPathLimit sinkLimit, final AccessPathLimit passthroughLimit) {
        super();
        this.owner = owner;
        globalMinFieldDepth = owner.hasImplicitGlobalsArg() ? 1 : 0;
        this.passthroughLimit = passthroughLimit;
        this.sinkLimit = sinkLimit;
        this.sourceLimit = sourceLimit;
        serializeID = serializeIDCounter.getAndIncrement();
    }

    /**
     * Returns a restricted copy only when the base records passthroughs (non-null limit) and
     * apLimit compares strictly below that limit; in every other case the base itself is shared.
     * For example, a base built with a null passthrough limit is always returned unchanged.
     */
    static GeneratedFunctionProfile getLimitedProfile(final GeneratedFunctionProfile base, final AccessPathLimit apLimit) {
        if(base.passthroughLimit != null) {
            if(apLimit.compareTo(base.passthroughLimit) < 0) {
                return new GeneratedFunctionProfile(base, apLimit);
            }
        }
        return base;
    }

    /**
     * Copies the base's entries and sets all three limits to apLimit. putAll copies map
     * references, so each passthrough key shares its inner flag map with the base. Sinks and
     * sources are copied as they are, without re-limiting; only passthrough keys are trimmed to
     * apLimit.
     */
    private GeneratedFunctionProfile(final GeneratedFunctionProfile from, final AccessPathLimit apLimit) {
        super();
        owner = from.owner;
        globalMinFieldDepth = from.globalMinFieldDepth;
        passthroughLimit = apLimit;
        sinkLimit = apLimit;
        sourceLimit = apLimit;
        final Data thisData = data.get();
        // Reads through getShallow because the base may already be stored. In that case the copied
        // sink and source values are depth-only nodes that cannot be iterated.
        final Data fromData = from.getShallow();
        thisData.sinks.putAll(fromData.sinks);
        thisData.sources.putAll(fromData.sources);
        thisData.passes.putAll(fromData.passes);
        if(null != from.mapProfile) mapProfile = from.mapProfile;
        // Re-keys the copied passthroughs under apLimit, merging any that now share a key.
        applyPassthroughLimitOnce(owner.getSourceLanguage(), thisData, apLimit);
        applyPassthroughLimitIteratively(thisData);
    }

    /// BEGIN MODEL IMPLEMENTATION ///

    public Node getTargetNode(final TargetedLink target) {
        // The target location is first rewritten for varargs so that it matches the form add
        // stored it under.
        ParameterLocation pl = target.getTargetParameterLocation();
        pl = checkForVararg(pl);
        Data d;
        // During issue calculation the full data is read, because links are needed there and the
        // shallow nodes throw on iteration. At other times the shallow copy is enough and avoids
        // reloading the full data from the cache.
        if(TaintModel.getInstance().inIssueCalc()) {
            d = data.get();
        } else {
            d = getShallow();
        }
        switch(target.getTargetType()) {
            case SINK: {
                return findNode(d.sinks, pl);
            }
            case SOURCE: {
                return findNode(d.sources, pl);
            }
            default:
                // Only SINK and SOURCE targets are answerable here; any other target type throws.
                throw new UnsupportedOperationException(target.getTargetType().toString());
        }
    }

    /**
     * Tries an exact lookup first. For JavaScript var-arg misses it falls back in this order: the
     * same path under key "0" of the dereferenced var-arg, then the bare dereference, then the
     * var-arg identity. For example, a miss on VAR_ARG with path p next tries VAR_ARG with
     * dereference·"0"·p.
     */
    private <N extends Node> N findNode(final Map<ParameterLocation, N> map, ParameterLocation pl) {
        N node = map.get(pl);
        if(null == node && pl.parameter == Parameter.VAR_ARG && owner.getSourceLanguage().isJavaScript()) {
            AccessPath ap = pl.accessPath;
            ap = AccessPath.create(AccessPath.DEREFERENCE, new AccessPath.MapKey("0")).compose(ap);
            node = map.get(new ParameterLocation(Parameter.VAR_ARG, ap));
            if(null != node) return node;
            node = map.get(new ParameterLocation(Parameter.VAR_ARG, AccessPath.create(AccessPath.DEREFERENCE)));
            if(null != node) return node;
            node = map.get(new ParameterLocation(Parameter.VAR_ARG, AccessPath.IDENTITY));
        }
        return node;
    }

    /**
     * Expands a VAR_ARG location into locations specific to the call site; any other location, or
     * a null callSite, comes back as a one-element list. start is the index of the callee's vararg
     * slot: the resolved callee's parameter-type count minus one (never below 0), or 0 when the
     * call has no resolution.
     */
    private List<ParameterLocation> flatten(final IRFunCall callSite, final ParameterLocation p) {
        if(p.parameter == Parameter.VAR_ARG && null != callSite) {
            int start = 0;
            final FunMeta fm = callSite.getPrimaryFunResolution();
            if(null != fm) {
                assert fm.isVarArg() : fm.getCanonicalName();
                start = fm.getParameterTypes().length;
                if(start > 0) start--;
            }
            final List<ParameterLocation> result = new ArrayList<>();
            final List<IRLocation> arglist = callSite.getArglist();
            // JS: a keyed element of the variadic argument maps onto the rest parameter
            if(null != fm && owner.getSourceLanguage().isJavaScript() && p.accessPath.size() >= 2 && p.accessPath.get(0) == AccessPath.DEREFERENCE && p.accessPath.get(1) instanceof AccessPath.MapKey) {
                result.add(new ParameterLocation(Parameter.forParameterIndex(fm, start), p.accessPath));
                return result;
            }
            // rest parameters take the whole variadic argument
            if(null != fm && (fm.hasMapRestParameter() || fm.hasRestParameter())) {
                result.add(new ParameterLocation(Parameter.forParameterIndex(fm, start), p.accessPath));
                return result;
            }
            // One location per actual argument from the vararg slot onward, each with the same
            // access path. For example, a callee with 3 parameter types gives start 2, and a call
            // with 5 arguments yields locations for arguments 2, 3 and 4. If there are fewer
            // arguments than start, the list is empty.
            for(int i = start; i < arglist.size(); i++) {
                result.add(new ParameterLocation(Parameter.forArgument(arglist.get(i)), p.accessPath));
            }
            return result;
        } else {
            return Collections.singletonList(p);
        }
    }

    /**
     * Maps a positional parameter at or beyond the owner's vararg position onto the VAR_ARG parameter.
     */
    private ParameterLocation checkForVararg(ParameterLocation pl) {
        // Leaves the location unchanged when the owner is not variadic or the parameter is not
        // positional.
        if(! owner.isVarArg() || !(pl.parameter instanceof Parameter.Positional)) return pl;

        try {
            // A raw index equal to the last declared parameter is the vararg slot itself, so it
            // becomes VAR_ARG with the same path.
            final int rawIndex = Parameter.getRawIndex(owner, pl.parameter);
            if(rawIndex == owner.getParameterTypes().length - 1) {
                pl = new ParameterLocation(Parameter.VAR_ARG, pl.accessPath);
            }
        } catch(final Parameter.NoSuchArgumentException nse) {
            AccessPath ap = pl.accessPath;
            if(owner.getSourceLanguage().isJavaScript()) {
                final Parameter restParam = Parameter.forParameterIndex(owner, owner.getParameterTypes().length - 1);
                final int delta = ((Parameter.Positional) pl.parameter).getPosition() - ((Parameter.Positional) restParam).getPosition();
                ap = AccessPath.create(AccessPath.DEREFERENCE, new AccessPath.MapKey(Integer.toString(delta))).compose(ap);
            }
            pl = new ParameterLocation(Parameter.VAR_ARG, ap);
        }
        return pl;
    }

    /// BEGIN RENDER ABSTRACTION ///

    public String getRenderSummary() {
        // Debug text listing the three current limits and both chain-depth flags.
        return "sourceLimit = " + sourceLimit +
                "\nsinkLimit = " + sinkLimit +
                "\npassthroughLimit = " + passthroughLimit +
                "\nlimitedMaxChainDepth = " + limitedMaxChainDepth +
                "\nlimitedMaxPassthroughChainDepth = " + limitedMaxPassthroughChainDepth;
    }

    /**
     * The render views pass a null call site, so var-arg locations are shown unflattened.
     */
    public List<Pair<ParameterLocation, Node>> getSinksForRender() { return getSinks(null); }

    public List<Pair<ParameterLocation, Node>> getSourcesForRender() { return getSources(null); }

    public List<Pair<Twin<ParameterLocation>, PassthroughNode>> getPassthroughsForRender() { return getPassthroughs(null); }

    public Collection<Issue> getRootsForRender() { return getIssues(); }

    /**
     * Get all sinks of this profile as seen from the given context.
     *
     * @param callSite the IRFunCall for which we need sink information, or null for per-function
     * @return the sinks for that context
     */
    public List<Pair<ParameterLocation, Node>> getSinks(final IRFunCall callSite) {
        // Reads the shallow copy, so after store() the returned nodes carry only a depth and throw
        // if iterated. One entry can yield several pairs when flatten expands a var-arg location.
        final Data d = getShallow();
        final List<Pair<ParameterLocation, Node>> result = new ArrayList<>(d.sinks.size());
        for(final Map.Entry<ParameterLocation, SinkNode> entry : d.sinks.entrySet()) {
            for(final ParameterLocation pl : flatten(callSite, entry.getKey())) {
                result.add(Pair.of(pl, entry.getValue()));
            }
        }
        return result;
    }

    /**
     * Source counterpart of getSinks, with the same shallow-data and flattening behavior.
     */
    public List<Pair<ParameterLocation, Node>> getSources(final IRFunCall callSite) {
        final Data d = getShallow();
        final List<Pair<ParameterLocation, Node>> result = new ArrayList<>(d.sources.size());
        for(final Map.Entry<ParameterLocation, SourceNode> entry : d.sources.entrySet()) {
            for(final ParameterLocation pl : flatten(callSite, entry.getKey())) {
                result.add(Pair.of(pl, entry.getValue()));
            }
        }
        return result;
    }

    /**
     * Emits every pairing of a flattened input with a flattened output, each paired with every
     * node stored under that key. For example, 2 input locations times 3 output locations times 2
     * flag transformations gives 12 pairs.
     */
    public List<Pair<Twin<ParameterLocation>, PassthroughNode>> getPassthroughs(final IRFunCall callSite) {
        final Data d = getShallow();
        final List<Pair<Twin<ParameterLocation>, PassthroughNode>> result = new ArrayList<>(d.passes.size());
        for(final Map.Entry<Twin<ParameterLocation>, Map<TaintFlagTransformation, PassthroughNode>> entry : d.passes.entrySet()) {
            final Map<TaintFlagTransformation, PassthroughNode> data = entry.getValue();
            // A key mapped to a null inner map is reported as an internal warning and skipped, not
            // thrown.
            if(null == data) {
                MessageManager.warnInternal(20377, owner, entry.getKey());
                continue;
            }
            final Iterable<ParameterLocation> leftLocs = flatten(callSite, entry.getKey().left);
            final Iterable<ParameterLocation> rightLocs = flatten(callSite, entry.getKey().right);
            for(final ParameterLocation left : leftLocs) {
                for(final ParameterLocation right : rightLocs) {
                    final Twin<ParameterLocation> io = new Twin<>(left, right);
                    for(final PassthroughNode node: data.values()) result.add(Pair.of(io, node));
                }
            }
        }
        return result;
    }

    /**
     * Once the data has been stored, this is the in-memory shallow copy, whose sink and source
     * nodes carry only a depth. After sort() or a reload in DataRef.get(), the shallow copy is
     * null and this rebuilds it from the full data.
     */
    private Data getShallow() {
        // Before store() the data is a plain Ref, and its full value serves as the shallow view.
        if(!(data instanceof DataRef)) return data.get();
        final DataRef ref = (DataRef)data;
        // Built lazily. sort() and a reload in DataRef.get() both clear the field, and ref.get()
        // may itself have to read the full data back from the cache.
        if(null == ref.shallow) ref.shallow = mkShallow(ref.get());
        return ref.shallow;
    }

    /// END RENDER ABSTRACTION ///

    void setHashKeys() {
        // Reads the soft reference directly rather than calling DataRef.get(), so when the full
        // data has been collected nothing is reloaded and no keys are set. Every source and sink
        // node gets an equality key built from this profile, its location and its node type.
        final Data d = data instanceof DataRef ? ((DataRef)data).full.get() : data.get();
        if(null != d) {
            for(final Map.Entry<ParameterLocation, SourceNode> entry : d.sources.entrySet()) {
                ((NodeImpl) entry.getValue()).setEqualityKeys(this, entry.getKey());
            }
            for(final Map.Entry<ParameterLocation, SinkNode> entry : d.sinks.entrySet()) {
                ((NodeImpl) entry.getValue()).setEqualityKeys(this, entry.getKey());
            }
        }
    }

    /**
     * Replaces each full source and sink node with a new node whose links are in sorted order, and
     * gives it a fresh equality key; addLinks recomputes the depth. As in setHashKeys, nothing
     * happens when the full data has been collected.
     */
    void sort() {
        final Data d = data instanceof DataRef ? ((DataRef)data).full.get() : data.get();
        if(null != d) {
            for(final Map.Entry<ParameterLocation, SourceNode> entry : d.sources.entrySet()) {
                final NodeImpl si = (NodeImpl) entry.getValue();
                final LinkedHashSet<Link> newLinks = sort(si.links);
                final SourceNodeImpl newSourceValue = new SourceNodeImpl(newLinks);
                newSourceValue.setEqualityKeys(this, entry.getKey());
                entry.setValue(newSourceValue);
            }
            for(final Map.Entry<ParameterLocation, SinkNode> entry : d.sinks.entrySet()) {
                final NodeImpl si = (NodeImpl) entry.getValue();
                final LinkedHashSet<Link> newLinks = sort(si.links);
                final SinkNodeImpl newSinkValue = new SinkNodeImpl(newLinks);
                newSinkValue.setEqualityKeys(this, entry.getKey());
                entry.setValue(newSinkValue);
            }
        }
        // The shallow copy still refers to the old nodes, so it is dropped and getShallow rebuilds
        // it from the new ones.
        if (data instanceof DataRef) {
            ((DataRef)data).shallow = null;
        }
    }

    /**
     * Sorts by Link's natural order. The LinkedHashSet then keeps that order for later iteration.
     */
    private LinkedHashSet<Link> sort(final Set<Link> links) {
        final ArrayList<Link> tmp = new ArrayList<>(links);
        Collections.sort(tmp);
        return new LinkedHashSet<>(tmp);
    }

    /// END MODEL IMPLEMENTATION ///

    @Override
    public List<EntryPoint> getEntryPoints(final IRFunDecl decl) {
        // Generated profiles report no entry points and no cleanses.
        return Collections.emptyList();
    }

    @Override
    public List<Pair<ParameterLocation, PassthroughNode>> getCleanses(final IRFunCall callSite) {
        return Collections.emptyList();
    }

    /**
     * Records a sink or source node. Nodes deeper than MAX_CHAIN_DEPTH are dropped, and the fact
     * is flagged. The location is rewritten for varargs and then trimmed to the current per-kind
     * limit; a null from checkLocation means the location cannot be represented, and the node is
     * dropped.
     */
    public void add(ParameterLocation p, final Node n, final Debug.Visit debug) {
        if(n.getDepth() > MAX_CHAIN_DEPTH) {
            debug.taint(() -> "Node " + n + DEPTH + n.getDepth() + " exceeds limit " + MAX_CHAIN_DEPTH);
            limitedMaxChainDepth = true;
            return;
        }
        p = checkForVararg(p);
        final Data d = data.get();
        switch(n.getType()) {
            case SINK: {
                p = checkLocation(owner.getSourceLanguage(), p, sinkLimit, p.parameter == Parameter.GLOBALS ? globalMinFieldDepth : 0);
                if (p == null) {
                    return;
                }
                // The node is read as an Iterable of links, so a depth-only shallow node here
                // would throw when iterated.
                final SinkNodeImpl oldSink = (SinkNodeImpl) d.sinks.get(p);
                if(null == oldSink) {
                    // A new location is given its own node copy and may push the map over
                    // MAX_SINK. compact runs only on this branch, because merging links into an
                    // existing entry never adds a key.
                    d.sinks.put(p, new SinkNodeImpl((Iterable<Link>) n));
                    sinkLimit = compact(d.sinks, sinkLimit, MAX_SINK, SINK_COMBINER, false, debug);
                } else {
                    // Merging can only lower the stored node's depth, because depth keeps the
                    // minimum over all added links.
                    oldSink.addLinks((Iterable<Link>) n);
                }
                break;
            }
            case SOURCE: {
                p = checkLocation(owner.getSourceLanguage(), p, sourceLimit, p.parameter == Parameter.GLOBALS ? globalMinFieldDepth : 0);
                if (p == null) {
                    return;
                }
                final SourceNodeImpl oldSource = (SourceNodeImpl) d.sources.get(p);
                if(null == oldSource) {
                    d.sources.put(p, new SourceNodeImpl((Iterable<Link>) n));
                    // The source limit returned by compact replaces the field, so later source
                    // additions are trimmed to the tighter limit.
                    sourceLimit = compact(d.sources, sourceLimit, MAX_SOURCE, SOURCE_COMBINER, true, debug);
                } else {
                    oldSource.addLinks((Iterable<Link>) n);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Repeats while the map holds more than maxNodes entries: it tightens the limit one step and
     * re-keys every entry under it. It stops early when tighten() returns an equal limit, so the
     * map can stay above maxNodes. If, say, a tightened limit trimmed both a.x and a.y to a, the
     * combiner would merge them and three entries would become two.
     */
    private <T extends Node> AccessPathLimit compact(final Map<ParameterLocation, T> data, AccessPathLimit limit, final int maxNodes, final Func2<T, T, T> combiner, boolean isSource, Debug.Visit debug) {
        int currentSize;
        while((currentSize = data.size()) > maxNodes) {
            Timer.incrementCounter(isSource ? "Taint.limited.profile.source" : "Taint.limited.profile.sink");
            final AccessPathLimit newLimit = limit.tighten();
            if(newLimit.equals(limit)) break; // nothing more that can be done
            limit = newLimit;
            applyLimit(data, limit, combiner, isSource);
            debug.def("Tightened limit on " + owner + " to " + limit + " to compact from " + currentSize + " to " + data.size());
        }
        return limit;
    }

    /**
     * Rebuilds the map in its existing order, re-keying each entry through checkLocation; entries
     * that land on the same key are merged by the combiner, earlier entry first. The same map
     * object is cleared and refilled, so references the caller holds stay valid.
     */
    private <T extends Node> void applyLimit(final Map<ParameterLocation, T> data, final AccessPathLimit limit, final Func2<T, T, T> combiner, boolean isSource) {
        final Map<ParameterLocation, T> newData = new LinkedHashMap<>();
        for(final Map.Entry<ParameterLocation, T> e : data.entrySet()) {
            ParameterLocation k = e.getKey();
            k = checkLocation(owner.getSourceLanguage(), k, limit, k.parameter == Parameter.GLOBALS ? globalMinFieldDepth : 0);
            // A null here is treated as impossible and throws IllegalStateException.
            if(k == null) throw new IllegalStateException();
            // Counts each key whose path got shorter under the new limit.
            if(k.accessPath.size() < e.getKey().accessPath.size()) Timer.incrementCounter(isSource ? "Taint.limited.profile.source.paths" : "Taint.limited.profile.sink.paths");
            final T existing = newData.get(k);
            if(existing == null) {
                newData.put(k, e.getValue());
            } else {
                final T nn = combiner.apply(existing, e.getValue());
                newData.put(k, nn);
            }
        }
        data.clear();
        data.putAll(newData);
    }

    /**
     * Because a key subsumes itself, with check true an existing node for the same key and flag
     * transformation is kept and the new node is dropped; resolveConflictingPassthroughs is
     * reached only when check is false. The subsumption scan is linear in the number of keys.
     */
    private static void putPassthrough(final Map<Twin<ParameterLocation>, Map<TaintFlagTransformation, PassthroughNode>> data, final Twin<ParameterLocation> key, final PassthroughNode value, final boolean check) {
        // don't add a more specific path when a less specific one already has this flag transformation
        final TaintFlagTransformation flagOps = value.getFlagOps();
        if(check) {
            for(final Twin<ParameterLocation> candidateKey : data.keySet()) {
                if(subsumes(candidateKey, key)) {
                    final Map<TaintFlagTransformation, PassthroughNode> candidateMap = data.get(candidateKey);
                    if(candidateMap.containsKey(flagOps)) {
                        return;
                    }
                }
            }
        }
        // Inner maps are created per key and map each flag transformation to exactly one node.
        Map<TaintFlagTransformation, PassthroughNode> collection = data.get(key);
        if(null == collection) {
            collection = new TightMap<>();
            collection.put(flagOps, value);
            data.put(key, collection);
        } else {
            PassthroughNode existing = collection.get(flagOps);
            if(null == existing) {
                collection.put(flagOps, value);
            } else {
                PassthroughNode choice = resolveConflictingPassthroughs(existing, value);
                collection.put(flagOps, choice);
            }
        }
        // The Iterator's remove keeps the scan valid while keys are deleted; a key left with no
        // flag transformations is removed entirely. The new key itself is skipped by the equality
        // test.
        if(check) {
            // purge this flag transformation from the more specific paths the new key subsumes
            for(Iterator<Twin<ParameterLocation>> it = data.keySet().iterator(); it.hasNext(); ) {
                final Twin<ParameterLocation> subsumedKey = it.next();
                if(subsumes(key, subsumedKey) && ! key.equals(subsumedKey)) {
                    final Map<TaintFlagTransformation, PassthroughNode> subsumedMap = data.get(subsumedKey);
                    subsumedMap.remove(flagOps);
                    if(subsumedMap.isEmpty()) it.remove();
                }
            }
        }
    }

    /**
     * Decides which node wins by tracing three comparisons in turn. A positive confidence
     * comparison picks newPN and a negative one oldPN. Otherwise a negative visible-length
     * comparison keeps oldPN and a positive one takes newPN. Then the subpath comparison is
     * applied the same way. Full ties keep oldPN.
     */
    private static PassthroughNode resolveConflictingPassthroughs(final PassthroughNode oldPN, final PassthroughNode newPN) {
        final int confidenceComparison = Util.compare(oldPN.getConfidence(), newPN.getConfidence(), 1);
        if(confidenceComparison != 0) return confidenceComparison > 0 ? newPN : oldPN;
        final int lengthComparison = Util.compare(oldPN.getSubPath().getVisiblePathLength(), newPN.getSubPath().getVisiblePathLength(), 1);
        if(lengthComparison != 0) return lengthComparison < 0 ? oldPN : newPN;
        final int pathComparison = Util.compare(oldPN.getSubPath(), newPN.getSubPath(), 1);
        if(pathComparison != 0) return pathComparison < 0 ? oldPN : newPN;
        if(! Util.eq(oldPN, newPN)) {
            return oldPN;
        }
        return oldPN;
    }

    /**
     * a covers b when both sides have the identical parameter (reference equality) and each of a's
     * paths equals or is a parent of b's path. For example, (p0.f -> ret) covers (p0.f.g -> ret),
     * and every key covers itself.
     */
    private static boolean subsumes(final Twin<ParameterLocation> a, final Twin<ParameterLocation> b) {
        if(
            a.left.parameter == b.left.parameter
                && a.right.parameter == b.right.parameter
                && (a.left.accessPath.equals(b.left.accessPath) || a.left.accessPath.isParentOf(b.left.accessPath))
                && (a.right.accessPath.equals(b.right.accessPath) || a.right.accessPath.isParentOf(b.right.accessPath))
        ) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Records a passthrough. It returns without change when the input is the whole GLOBALS object,
     * when passthroughs are off, when either path has more fields than maxFieldDepth, or when
     * checkLocation rejects either side. The field count is tested before trimming, so an
     * over-deep path is rejected rather than shortened.
     */
    public void add(final ParameterLocation in, final ParameterLocation out, PassthroughNode n, final Debug.Visit debug) {
        if(in.parameter == Parameter.GLOBALS && in.accessPath.size() == 0) return; // never return globals!
        if(passthroughLimit == null) return; // no passthroughs
        final ParameterLocation pin = checkForVararg(in);
        final ParameterLocation pout = checkForVararg(out);
        if(pin.accessPath.getFieldCount() > passthroughLimit.maxFieldDepth) return;
        if(pout.accessPath.getFieldCount() > passthroughLimit.maxFieldDepth) return;
        final ParameterLocation checkin = checkLocation(owner.getSourceLanguage(), pin, passthroughLimit, pin.parameter == Parameter.GLOBALS ? globalMinFieldDepth : 0);
        final ParameterLocation checkout = checkLocation(owner.getSourceLanguage(), pout, passthroughLimit, pout.parameter == Parameter.GLOBALS ? globalMinFieldDepth : 0);
        if(checkin == null || checkout == null) return;
        assert CallTPN.checkValidProfileLocation(checkin) : checkin;
        assert CallTPN.checkValidProfileLocation(checkout) : checkout;
        final Data d = data.get();
        final Twin<ParameterLocation> key = new Twin<>(checkin, checkout);

        // if the passthrough has a recursive cycle, prefer the shallower one from the previous profile
        if(hasRecursiveCycle(n)) {
            PassthroughNode oldPassthrough = null;
            final GeneratedFunctionProfile oldProfile = TaintModel.getInstance().getGeneratedProfile(owner);
            if(null != oldProfile) {
                final Map<TaintFlagTransformation, PassthroughNode> passthroughMap = oldProfile.getShallow().passes.get(key);
                if(null != passthroughMap) oldPassthrough = passthroughMap.get(n.getFlagOps());
            }
            if(null != oldPassthrough && oldPassthrough.getDepth() < n.getDepth()) {
                final PassthroughNode fn = n;
                final PassthroughNode fold = oldPassthrough;
                debug.taint(() -> "Recursive Node " + fn + OFDEPTH + fn.getDepth() + " being replaced with previous passthrough " + fold + OFDEPTH + fold.getDepth());
                n = oldPassthrough;
            }
        }
        if(n.getDepth() > MAX_PASSTHROUGH_CHAIN_DEPTH) {
            final PassthroughNode fn = n;
            debug.taint(() -> "Node " + fn + DEPTH + fn.getDepth() + " exceeds limit " + MAX_PASSTHROUGH_CHAIN_DEPTH);
            limitedMaxPassthroughChainDepth = true;
            return;
        }
        putPassthrough(d.passes, key, n, true);
    }

    /**
     * True when any node on the passthrough's subpath reports a recursive cycle through the owner.
     */
    private boolean hasRecursiveCycle(final PassthroughNode passthrough) {
        for(final TaintPathNode node : passthrough.getSubPath()) {
            if(node.hasRecursiveCycle(owner)) {
                return true;
            }
        }
        return false;
    }

    public void firePassthroughLimiter(final AccessPathLimit pathLimit) throws FunctionAnalyzer.TightenLimitsException {
        final Data d = data.get();
        if(d.passes.size() > MAX_PASSTHROUGH) {}
        applyPassthroughLimitIteratively(d);
    }

    private void applyPassthroughLimitIteratively(final Data d) {
    }

    /**
     * Drains d.passes entry by entry, removing each entry as it is read, so d.passes holds only
     * unvisited entries while the loop runs. Entries with more fields than maxFieldDepth are
     * dropped. Both ends are trimmed with a minimum field depth of 1 for every parameter, unlike
     * add, which uses it only for GLOBALS. The re-keyed entries are collected in newPasses and put
     * back at the end.
     */
    private static void applyPassthroughLimitOnce(final Language context, final Data d, final AccessPathLimit passthroughLimit) {
        if(passthroughLimit == null) return;
        final Map<Twin<ParameterLocation>, Map<TaintFlagTransformation, PassthroughNode>> newPasses = new LinkedHashMap<>();
        for(final Iterator<Map.Entry<Twin<ParameterLocation>, Map<TaintFlagTransformation, PassthroughNode>>> iterator = d.passes.entrySet().iterator(); iterator.hasNext(); ) {
            final Map.Entry<Twin<ParameterLocation>, Map<TaintFlagTransformation, PassthroughNode>> passEntry = iterator.next();
            iterator.remove();
            ParameterLocation i = passEntry.getKey().left;
            if(i.accessPath.getFieldCount() > passthroughLimit.maxFieldDepth) continue;
            i = checkLocation(context, i, passthroughLimit, 1);
            ParameterLocation o = passEntry.getKey().right;
            if(o.accessPath.getFieldCount() > passthroughLimit.maxFieldDepth) continue;
            o = checkLocation(context, o, passthroughLimit, 1);
            // Both ends already passed the field-count test, so a null here is treated as
            // impossible.
            if(i == null || o == null) throw new IllegalStateException();
            final Twin<ParameterLocation> newKey = new Twin<>(i, o);
            // The first entry for a new key keeps its inner map by reference.
            if(! d.passes.containsKey(newKey) && ! newPasses.containsKey(newKey)) {
                newPasses.put(newKey, passEntry.getValue());
            } else {
                // On a collision the collected map is copied into a fresh TightMap before merging,
                // so the merge never changes an inner map that arrived by reference, such as one
                // shared with the base profile in the limiting constructor. Each node is then
                // merged with check false, which routes equal flag transformations through
                // resolveConflictingPassthroughs.
                final Map<TaintFlagTransformation, PassthroughNode> existing = newPasses.get(newKey);
                if(null != existing) {
                    final Map<TaintFlagTransformation, PassthroughNode> merged = new TightMap<>();
                    merged.putAll(existing);
                    newPasses.put(newKey, merged);
                }
                for(final PassthroughNode nn : passEntry.getValue().values()) {
                    putPassthrough(newPasses, newKey, nn, false);
                }
            }
        }
        d.passes.putAll(newPasses);
    }

    /**
     * An issue equal to one already held replaces it only when it compares lower. The size check
     * runs after insertion, so the issue that reaches the configured cap is already in the set
     * when TimeLimitExceededException is thrown.
     */
    public void addIssue(Issue issue) {
        issue = canonicalize(issue);
        final TightSet<Issue> iset = this.issues.get();
        if(! iset.add(issue)) {
            final Issue x = issues.get().get(issue);
            if(issue.compareTo(x) < 0) {
                issues.get().remove(x);
                issues.get().add(issue);
            }
        }
        issueCount = iset.size();
        // 设置一个方法内缺陷报错上限，阈值可配置
        if (issueCount >= SkyCSharpConfig.getMaxIssueCountInEachMethod()) {
            throw new TimeLimitExceededException(new Message(Message.INTERNAL_WARNING, "方法内缺陷数量过多"));
        }
    }

    /**
     * Drops both canonicalizers, then writes non-empty data and non-empty issues to the cache
     * under serializeID and swaps in reference holders. The asserts expect both fields to still be
     * plain Refs, as they are before any store.
     */
    public void store() {
        this.canonicalizedLinks = null;
        this.canonicalizedTaintPaths = null;

        assert issues instanceof Ref.Simple : "this is wasted effort if we are calling ref.get() to read in and then write back out the same data";
        // getIssues returns the in-memory set here, since issues is still a plain Ref.
        final TightSet<Issue> ii = (TightSet<Issue>) getIssues();
        assert data instanceof Ref.Simple : "this is wasted effort if we are calling ref.get() to read in and then write back out the same data";
        final Data dd = data.get();

        // 落地 profile 数据 放大二级缓存
        if (SWAP_PROFILE_DATA) {
            if (!(dd.passes.isEmpty() && dd.sources.isEmpty() && dd.sinks.isEmpty())) {
                CacheManagerService.writeProfileData(serializeID, dd);
                // The DataRef builds its shallow copy right away, while the full data is still
                // strongly reachable.
                data = new DataRef(dd);
            }
        }

        // 缺陷落地
        if (SWAP_ISSUE_DATA) {
            if (!ii.isEmpty()) {
                CacheManagerService.writeIssuesData(serializeID, ii);
                issues = new IssueRef(ii);
            }
        }
    }

    /**
     * Removes both cache entries for this profile. Any Throwable is logged with the owner's name
     * instead of being propagated.
     */
    public void clear() {
        if (serializeID != null) {
            try {
                CacheManagerService.clearProfileData(serializeID);
                CacheManagerService.clearIssuesData(serializeID);
            } catch (Throwable t) {
                LoggerUtil.getLogger().error(owner.getCanonicalName() + "方法缓存移除失败", t);
            }
        }
    }

    public int getIssueCount() {
        return issueCount;
    }

    /**
     * Returns the in-memory set while it is still reachable; otherwise it reads the set from the
     * cache. The read result is not kept, so each call after collection reads the cache again.
     */
    Set<Issue> getIssues() {
        final TightSet<Issue> result = issues.get();
        if (null != result) {
            return result;
        } else {
            // 二级缓存读取
            return CacheManagerService.readIssuesData(serializeID);
        }
    }

    public boolean isGenerated() { return true; }

    /**
     * Inner class, so it uses the enclosing profile's serializeID and setHashKeys. The full data
     * sits behind a SoftReference that the collector may clear under memory pressure. The shallow
     * copy is held strongly so depth-only queries never need a reload.
     */
    private final class DataRef implements Ref<Data>, BackEndSerializable {
        private transient Reference<Data> full;
        private Data shallow;

        public DataRef(final Data full) {
            this.full = new SoftReference<>(full);
            this.shallow = mkShallow(full);
        }

        @ThreadSafe
        @Override
        public synchronized Data get() {
            // full is transient and may also have been cleared by the collector; in both cases the
            // data is reloaded from the cache by serializeID. The method is synchronized, so only
            // one thread at a time can reload and replace the reference.
            Data result = this.full == null ? null : this.full.get();
            if (result != null) {
                return result;
            }

            // 二级缓存读取
            result = CacheManagerService.readProfileData(serializeID);

            this.full = new SoftReference<>(result);
            // Node hash keys are transient, so reloaded nodes lack them; during issue calculation
            // they are rebuilt at once. setHashKeys reads the reference just set, and result keeps
            // the data strongly reachable meanwhile.
            if (TaintModel.getInstance().inIssueCalc())
                setHashKeys();
            // After a reload the full data is the only copy kept, and getShallow() rebuilds the
            // shallow copy when it is next needed.
            this.shallow = null;
            return result;
        }

        /**
         * Deserialization leaves the transient field null, so it is replaced with a reference made
         * from null, and the first get() reloads from the cache.
         */
        private Object readResolve() {
            this.full = ReferenceFactory.createReference(null);
            return this;
        }
    }

    /**
     * Unlike DataRef, this holder never reloads. get() returns null once the set is gone, and
     * getIssues then reads the cache itself.
     */
    private static final class IssueRef implements Ref<TightSet<Issue>>, BackEndSerializable {
        private transient Reference<TightSet<Issue>> r;

        public IssueRef(final TightSet<Issue> ii) {
            this.r = ReferenceFactory.createReference(ii);
        }

        @Override
        public TightSet<Issue> get() {
            return this.r == null ? null : this.r.get();
        }
    }

    /**
     * With no old profile the answer is true unless the new profile has no sources, sinks, passes
     * or map rule. Otherwise the method returns true at the first difference found in the map
     * rule, key sets, flag sets, passthrough details or sink and source depths, and false when
     * none is found. Both sides are read through getShallow, so stored profiles are compared
     * without loading links.
     */
    public static boolean shouldRevisitCallers(@Nullable final GeneratedFunctionProfile oldProfile, @NotNull final GeneratedFunctionProfile newProfile) {
        final Data newData = newProfile.getShallow();
        if (null == oldProfile) {
            if (newData.sources.isEmpty() && newData.sinks.isEmpty() && newData.passes.isEmpty() && newProfile.mapProfile == null) {
                return false;   // new profile is empty
            } else {
                return true;
            }
        } else {
            // check the map rule profile first
            if (null != oldProfile.mapProfile) {
                // With an old map rule present, callers are revisited when the old rule does not
                // cover the new one or when depth or confidence differ. Float.compare treats NaN
                // as equal to itself and 0.0 as different from -0.0.
                if (!oldProfile.mapProfile.isSuperSet(newProfile.mapProfile)) {
                    return true;
                }
                if (oldProfile.mapProfile.getDepth() != newProfile.mapProfile.getDepth()) {
                    return true;
                }
                if (Float.compare(oldProfile.mapProfile.getConfidence(), newProfile.mapProfile.getConfidence()) != 0) {
                    return true;
                }
            } else if (newProfile.mapProfile != null) {
                return true;
            }

            final Data oldData = oldProfile.getShallow();

            // new profile passes keys cover the old ones
            if (!newData.passes.keySet().containsAll(oldData.passes.keySet())) {
                return true;
            }

            // old profile passes keys cover the new ones
            if (!oldData.passes.keySet().containsAll(newData.passes.keySet())) {
                return true;
            }

            // old profile sinks keys cover the new ones
            if (!oldData.sinks.keySet().containsAll(newData.sinks.keySet())) {
                return true;
            }

            // new profile sinks keys cover the old ones
            if (!newData.sinks.keySet().containsAll(oldData.sinks.keySet())) {
                return true;
            }

            // old profile sources keys cover the new ones
            if (!oldData.sources.keySet().containsAll(newData.sources.keySet())) {
                return true;
            }

            // new profile sources keys cover the old ones
            if (!newData.sources.keySet().containsAll(oldData.sources.keySet())) {
                return true;
            }

            // check old profile passes
            for (final Map.Entry<Twin<ParameterLocation>, Map<TaintFlagTransformation, PassthroughNode>> e : oldData.passes.entrySet()) {
                final Map<TaintFlagTransformation, PassthroughNode> oldPassthruMap = e.getValue();
                final Map<TaintFlagTransformation, PassthroughNode> newPassthruMap = newData.passes.get(e.getKey());
                if (newPassthruMap == null) {
                    return true;
                }
                if (!oldPassthruMap.keySet().containsAll(newPassthruMap.keySet())) {
                    return true;
                }
                if (!newPassthruMap.keySet().containsAll(oldPassthruMap.keySet())) {
                    return true;
                }
                for (final Map.Entry<TaintFlagTransformation, PassthroughNode> f : oldPassthruMap.entrySet()) {
                    final PassthroughNode oldPassthru = f.getValue();
                    final PassthroughNode newPassthru = newPassthruMap.get(f.getKey());
                    if (newPassthru == null) {
                        return true;
                    }
                    if (oldPassthru.getDepth() != newPassthru.getDepth()) {
                        return true;
                    }
                    if (Float.compare(oldPassthru.getConfidence(), newPassthru.getConfidence()) != 0) {
                        return true;
                    }
                    if (!oldPassthru.getSubPath().equals(newPassthru.getSubPath())) {
                        return true;
                    }
                }
            }

            // check old profile sinks depth
            for (final Map.Entry<ParameterLocation, ? extends LinkedNode> e : oldData.sinks.entrySet()) {
                final LinkedNode newSink = newData.sinks.get(e.getKey());
                final LinkedNode oldSink = e.getValue();
                if (newSink == null || newSink.getDepth() != oldSink.getDepth()) {
                    return true;
                }
            }
            // check old profile sources depth
            for (final Map.Entry<ParameterLocation, ? extends LinkedNode> e : oldData.sources.entrySet()) {
                final LinkedNode newSource = newData.sources.get(e.getKey());
                final LinkedNode oldSource = e.getValue();
                if (newSource == null || newSource.getDepth() != oldSource.getDepth()) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * True exactly when a map-rule profile has been set.
     */
    @Override public boolean hasMapRule() {
        if (mapProfile != null) {
            return true;
        } else {
            return false;
        }
    }

    @Override public MapFunctionProfile getMapRuleProfile() {
        return mapProfile;
    }

    /**
     * Map-rule counterpart of the passthrough cycle check: true when any node on the map profile's
     * subpath reports a recursive cycle through the owner.
     */
    private boolean hasRecursiveCycle(final MapFunctionProfile profile) {
        for(final TaintPathNode node : profile.getSubPath()) {
            if(node.hasRecursiveCycle(owner)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Follows the same rules as passthrough add. A recursive profile gives way to the held
     * profile's map rule when that rule is strictly shallower. A result deeper than
     * MAX_PASSTHROUGH_CHAIN_DEPTH is dropped, leaving any earlier map rule in place.
     */
    public void setMapProfile(MapFunctionProfile profile, final Debug.Visit debug) {
        if (hasRecursiveCycle(profile)) {
            MapFunctionProfile oldMapFunctionProfile = null;
            final GeneratedFunctionProfile oldProfile = TaintModel.getInstance().getGeneratedProfile(owner);
            if (null != oldProfile) {
                oldMapFunctionProfile = oldProfile.getMapRuleProfile();
            }
            if (null != oldMapFunctionProfile && oldMapFunctionProfile.getDepth() < profile.getDepth()) {
                final MapFunctionProfile fn = profile;
                final MapFunctionProfile fold = oldMapFunctionProfile;
                debug.taint(() -> "Recursive MapFunctionProfile " + fn + OFDEPTH + fn.getDepth() + " being replaced with previous mapFunctionProfile " + fold + OFDEPTH + fold.getDepth());
                profile = oldMapFunctionProfile;
            }
        }
        if(profile.getDepth() > MAX_PASSTHROUGH_CHAIN_DEPTH) {
            final MapFunctionProfile fn = profile;
            debug.taint(() -> "MapFunctionProfile " + fn + DEPTH + fn.getDepth() + " exceeds limit " + MAX_PASSTHROUGH_CHAIN_DEPTH);
            limitedMaxPassthroughChainDepth = true;
            return;
        }
        mapProfile = profile;
    }

    /**
     * Profiles of the same class are equal when their pass, sink and source key sets match and,
     * for each passthrough key, the flag sets and each node's confidence match. Depths, subpaths,
     * node links, map rules and issues are not compared. hashCode uses only the three key sets, so
     * it agrees with this.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final GeneratedFunctionProfile that = (GeneratedFunctionProfile) o;
        final Data d = getShallow();
        final Data thatd = that.getShallow();
        if(! d.passes.keySet().equals(thatd.passes.keySet())) return false;
        if(! d.sinks.keySet().equals(thatd.sinks.keySet())) return false;
        if(! d.sources.keySet().equals(thatd.sources.keySet())) return false;

        for(final Map.Entry<Twin<ParameterLocation>, Map<TaintFlagTransformation, PassthroughNode>> e : d.passes.entrySet()) {
            final Map<TaintFlagTransformation, PassthroughNode> mine = e.getValue();
            final Map<TaintFlagTransformation, PassthroughNode> theirs = thatd.passes.get(e.getKey());
            if(! mine.keySet().equals(theirs.keySet())) return false;
            for(Map.Entry<TaintFlagTransformation, PassthroughNode> f : mine.entrySet()) {
                final PassthroughNode minePassthrough = f.getValue();
                final PassthroughNode theirsPassthrough = theirs.get(f.getKey());
                if(! (Float.compare(minePassthrough.getConfidence(), theirsPassthrough.getConfidence()) == 0)) {
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    public int hashCode() {
        final Data d = getShallow();
        int result = d.sinks.keySet().hashCode();
        result = 31 * result + d.sources.keySet().hashCode();
        result = 31 * result + d.passes.keySet().hashCode();
        return result;
    }

    /**
     * Counts passthrough nodes across all flag transformations, not keys, and prints '-' when
     * passthroughs are off.
     */
    public String toString() {
        final Data d = getShallow();
        final StringBuilder result = new StringBuilder();
        result.append("{ sinks: ");
        result.append(d.sinks.size());
        result.append(", sources: ");
        result.append(d.sources.size());
        result.append(", passes: ");
        if(passthroughLimit != null) {
            int ptCount = 0;
            for(final Map<TaintFlagTransformation, PassthroughNode> m : d.passes.values()) {
                ptCount += m.size();
            }
            result.append(ptCount);
        } else {
            result.append('-');
        }
        result.append(", issues: ");
        result.append(issueCount);
        result.append(" }");
        return result.toString();
    }

    /**
     * Compares limits by reference, so any limit other than the default instance counts as
     * limited, such as one set by compact or by the limiting constructor.
     */
    public boolean isLimitedSinks() {
        if (sinkLimit != DEFAULT_PROFILE_ACCESS_PATH_LIMIT) {
            return true;
        }
        return false;
    }

    public boolean isLimitedSources() {
        if (sourceLimit != DEFAULT_PROFILE_ACCESS_PATH_LIMIT) {
            return true;
        }
        return false;
    }

    public boolean isLimitedPassthroughs() {
        if (passthroughLimit != DEFAULT_PROFILE_ACCESS_PATH_LIMIT) {
            return true;
        }
        return false;
    }

    public boolean isLimitedChainDepths() {
        return limitedMaxChainDepth;
    }

    public boolean isLimitedPassthroughChainDepths() {
        return limitedMaxPassthroughChainDepth;
    }

    /**
     * All three maps are LinkedHashMaps, so iteration follows insertion order. The render lists,
     * applyLimit's re-keying and the merges in applyPassthroughLimitOnce all rely on that order.
     */
    public static final class Data implements BackEndSerializable {
        private final Map<ParameterLocation, SinkNode> sinks;
        private final Map<ParameterLocation, SourceNode> sources;
        private final Map<Twin<ParameterLocation>, Map<TaintFlagTransformation, PassthroughNode>> passes = new LinkedHashMap<>();
        public Data() {
            super();
            this.sources = new LinkedHashMap<>();
            this.sinks = new LinkedHashMap<>();
        }
    }

    /**
     * Passthrough inner maps are shared with the full data, not copied. Each sink and source node
     * is replaced by a depth-only node.
     */
    private static Data mkShallow(final Data full) {
        final Data shallow = new Data();
        shallow.passes.putAll(full.passes);
        for(final Map.Entry<ParameterLocation, SinkNode> sinkEntry : full.sinks.entrySet()) {
            shallow.sinks.put(sinkEntry.getKey(), new SinkNodeShallow(sinkEntry.getValue()));
        }
        for(final Map.Entry<ParameterLocation, SourceNode> sourceEntry : full.sources.entrySet()) {
            shallow.sources.put(sourceEntry.getKey(), new SourceNodeShallow(sourceEntry.getValue()));
        }
        return shallow;
    }

    private static final class SourceNodeImpl extends NodeImpl implements SourceNode, BackEndSerializable {
        public SourceNodeImpl() {
            super();
        }

        public SourceNodeImpl(final Iterable<Link> links) {
            this();
            addLinks(links);
        }

        @Override
        public NodeType getType() {
            return NodeType.SOURCE;
        }
    }

    /**
     * Keeps only the full node's depth. Iteration and getHashKey throw, so any code that needs
     * links must read the full data, as getTargetNode does during issue calculation.
     */
    private static final class SourceNodeShallow implements SourceNode, BackEndSerializable {
        private final int depth;

        private SourceNodeShallow(final SourceNode full) {
            depth = full.getDepth();
        }

        @Override
        public int getDepth() {
            return depth;
        }

        @Override
        public Iterator<Link> iterator() {
            throw new UnsupportedOperationException();
        }

        @Override
        public HashKey getHashKey() {
            throw new UnsupportedOperationException();
        }

        @Override
        public NodeType getType() {
            return NodeType.SOURCE;
        }

        public String toString() {
            return "SourceNodeShallow: depth = " + depth;
        }
    }

    private static final class SinkNodeImpl extends NodeImpl implements SinkNode, BackEndSerializable {
        public SinkNodeImpl() {
            super();
        }

        public SinkNodeImpl(final Iterable<Link> links) {
            this();
            addLinks(links);
        }

        @Override
        public NodeType getType() {
            return NodeType.SINK;
        }
    }

    /**
     * Sink counterpart of SourceNodeShallow: it carries only the depth, and iteration and
     * getHashKey throw.
     */
    private static final class SinkNodeShallow implements SinkNode, BackEndSerializable {
        private final int depth;

        private SinkNodeShallow(final SinkNode full) {
            depth = full.getDepth();
        }

        @Override
        public int getDepth() {
            return depth;
        }

        @Override
        public Iterator<Link> iterator() {
            throw new UnsupportedOperationException();
        }

        @Override
        public HashKey getHashKey() {
            throw new UnsupportedOperationException();
        }

        @Override
        public NodeType getType() {
            return NodeType.SINK;
        }

        public String toString() {
            return "SinkNodeShallow: depth = " + depth;
        }
    }

    /**
     * Depth starts at Integer.MAX_VALUE, so a node with no links reports that value. Each added
     * link lowers it to at most that link's depth plus one; links at depths 2 and 5 give 3.
     */
    abstract static class NodeImpl implements LinkedNode, BackEndSerializable {
        protected final TightSet<Link> links;
        private int depth = Integer.MAX_VALUE;
        /**
         * Transient, so it is null after deserialization until setEqualityKeys runs; getHashKey
         * asserts that it is set.
         */
        private transient HashKey hashKey;

        protected NodeImpl() {
            super();
            this.links = new TightSet.Linked<>();
        }

        @Override public int getDepth() { return depth; }

        /**
         * Links already present compare equal in the set; the lower-comparing link of an equal
         * pair is kept. Depth is updated only when a link was actually added or swapped in, and it
         * never increases.
         */
        protected void addLinks(final Iterable<Link> newLinks) {
            for(final Link link : newLinks) {
                boolean added = links.add(link);
                if(! added) {
                    final Link x = links.get(link);
                    if(link.compareTo(x) < 0) {
                        links.remove(x);
                        added = links.add(link);
                        assert added;
                    }
                }
                if(added) this.depth = Math.min(this.depth, (link.getDepth() + 1));
            }
        }

        @Override
        public Iterator<Link> iterator() {
            return links.iterator();
        }

        public void setEqualityKeys(final GeneratedFunctionProfile profile, final ParameterLocation pl) {
            hashKey = new HashKey(profile, pl, this.getType());
        }

        @Override
        public LinkedNode.HashKey getHashKey() {
            assert hashKey != null;
            return hashKey;
        }

        /**
         * Identifies a node by its profile's identity, its location and its node type. hashCode
         * uses System.identityHashCode so that it agrees with the identity test in equals.
         */
        private static final class HashKey implements LinkedNode.HashKey {
            private final GeneratedFunctionProfile profile;
            private final ParameterLocation pl;
            private final NodeType type;

            private HashKey(final GeneratedFunctionProfile profile, final ParameterLocation pl, final NodeType type) {
                this.profile = profile;
                this.pl = pl;
                this.type = type;
            }

            @Override
            public boolean equals(final Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                final HashKey ref = (HashKey)o;
                // profiles are compared by identity
                return type == ref.type && profile == ref.profile && pl.equals(ref.pl);
            }

            @Override
            public int hashCode() {
                int result = System.identityHashCode(profile);
                result = 31 * result + pl.hashCode();
                result = 31 * result + type.hashCode();
                return result;
            }
        }

        @Override
        public String toString() {
            return getType() + ": depth = " + depth;
        }
    }

    /**
     * Passes the start source link and the start sink link, each paired with its taint path,
     * through the link canonicalizer and keeps the link it returns. The subpath goes through the
     * path canonicalizer. The issue is then rebuilt from these values, which fails once store()
     * has nulled the canonicalizers.
     */
    private Issue canonicalize(final Issue input) {
        final Link source = canonicalizedLinks.get(Pair.of(input.startSource, input.startSource.getTaintPath())).getLeft();
        final Link sink = canonicalizedLinks.get(Pair.of(input.startSink, input.startSink.getTaintPath())).getLeft();
        final TaintPath sp = canonicalizedTaintPaths.get(input.subPath);
        return new Issue(source, sink, sp);
    }
}
