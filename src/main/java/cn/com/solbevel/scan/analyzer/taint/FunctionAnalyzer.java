/*
 * Runs one pass of interprocedural taint propagation for a single function and tells the driver
 * which functions to visit next. Structural rule matches are collected first, because the use-def
 * finder looks them up while the SSI is being built. Building the SSI is what fills the shared
 * lists of sink uses, structural sinks, returns, parameter exit uses and global exit uses, through
 * the builder's and use-def finder's callbacks. analyze then resolves each collected use to its
 * definition chains. Each chain is turned into an issue, a profile entry or a global taint,
 * depending on where the chain starts.
 */
package cn.com.solbevel.scan.analyzer.taint;

import cn.com.solbevel.java.rules.Conditional;
import cn.com.solbevel.java.rules.MapRule.MapOpSubRule;
import cn.com.solbevel.java.rules.RuleSet;
import cn.com.solbevel.java.rules.Rules;
import cn.com.solbevel.java.rules.SKYRule;
import cn.com.solbevel.java.rules.TaintConditionEvaluator;
import cn.com.solbevel.java.rules.flags.TaintFlagTransformation;
import cn.com.solbevel.java.rules.flags.TaintFlagTransformer;
import cn.com.solbevel.java.rules.structural.AbstractTaintStructuralRule;
import cn.com.solbevel.java.rules.structural.SinkStructuralRule;
import cn.com.solbevel.java.rules.structural.SourceStructuralRule;
import cn.com.solbevel.java.rules.structural.TransferStructuralRule;
import cn.com.solbevel.parse.ir.SourceLocation;
import cn.com.solbevel.scan.analyzer.alias.AliasAnalyzer;
import cn.com.solbevel.scan.analyzer.callgraph.CallTarget;
import cn.com.solbevel.scan.analyzer.constants.ConstantValue;
import cn.com.solbevel.scan.analyzer.dataflow.DataflowAnalyzer;
import cn.com.solbevel.scan.analyzer.dataflow.DataflowSsi;
import cn.com.solbevel.scan.analyzer.dataflow.DefinitionResolver.DefChainNode;
import cn.com.solbevel.scan.analyzer.dataflow.DefinitionResolver.DefChainTerminalNode;
import cn.com.solbevel.scan.analyzer.dataflow.DefinitionResolver.Declaration;
import cn.com.solbevel.scan.analyzer.dataflow.DefinitionResolver.InputPoint;
import cn.com.solbevel.scan.analyzer.dataflow.DefinitionResolver.NoFlowException;
import cn.com.solbevel.scan.analyzer.preproc.BasicBlock;
import cn.com.solbevel.scan.analyzer.preproc.BlockMap;
import cn.com.solbevel.scan.analyzer.taint.model.EntryPoint;
import cn.com.solbevel.scan.analyzer.taint.model.FunctionProfile;
import cn.com.solbevel.scan.analyzer.taint.model.Link;
import cn.com.solbevel.scan.analyzer.taint.model.Node;
import cn.com.solbevel.scan.analyzer.taint.model.PassthroughNode;
import cn.com.solbevel.scan.analyzer.taint.model.Reason;
import cn.com.solbevel.scan.analyzer.taint.model.RuleReason;
import cn.com.solbevel.scan.analyzer.taint.model.SinkTerminal;
import cn.com.solbevel.scan.analyzer.taint.model.TaintModel;
import cn.com.solbevel.scan.analyzer.taint.model.TaintModel.AccessPathLimit;
import cn.com.solbevel.scan.analyzer.taint.model.TaintPath;
import cn.com.solbevel.scan.analyzer.taint.model.TaintPathNode;
import cn.com.solbevel.scan.analyzer.taint.model.TerminalNode;
import cn.com.solbevel.scan.analyzer.util.DefLocation;
import cn.com.solbevel.scan.analyzer.util.NstSpliceSsi.BaseLoc;
import cn.com.solbevel.scan.analyzer.util.NstSpliceSsi.VarLoc;
import cn.com.solbevel.scan.analyzer.util.NstUseDefFinder;
import cn.com.solbevel.scan.analyzer.util.Ssi;
import cn.com.solbevel.scan.analyzer.util.SsiGen;
import cn.com.solbevel.scan.analyzer.vuln.ConfidenceFactor;
import cn.com.solbevel.scan.backend.BackEnd;
import cn.com.solbevel.scan.ir.nodes.IRAlternativeFunCall;
import cn.com.solbevel.scan.ir.nodes.IRBlock;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.nodes.IROpExp;
import cn.com.solbevel.scan.ir.nodes.IRReturnStmt;
import cn.com.solbevel.scan.ir.nodes.IRStatement;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.StorageMeta;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.model.AccessPath;
import cn.com.solbevel.scan.model.Parameter;
import cn.com.solbevel.scan.model.Parameter.NoSuchArgumentException;
import cn.com.solbevel.scan.model.ParameterLocation;
import cn.com.solbevel.scan.util.Twin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.jetbrains.annotations.NotNull;

/**
 * The taint analysis of one function. Each call places the uses and defs its targets' profiles
 * ask for (sources, passthroughs, cleanses, sinks, map operations) on the function's SSI; then
 * every sink argument, every returned value and what each parameter refers to at the exits is
 * resolved to the definitions reaching it. A chain from a source or an entry point to a sink is an
 * issue; chains from the function's parameters, or to its return or its parameters' contents,
 * become the function's own profile (sinks, sources and passthroughs) for its callers. The
 * statement-level structural rules of the rule set act on the expressions they match in the body.
 * A global read here starts chains from the taint other functions left in it, and what the
 * function writes to globals is resolved at the exits too and becomes their taint.
 */
public class FunctionAnalyzer extends DataflowAnalyzer {

    /**
     * Filled by applyProfile while the SSI is built; each use is resolved in analyze only after
     * the SSI is finished.
     */
    private final List<SinkUse> sinkUses = new ArrayList<>();

    /**
     * Non-throw return statements, collected block by block in TpaSsiBuilder.processBlock; only
     * those with an expression are resolved.
     */
    private final List<IRReturnStmt> returns = new ArrayList<>();

    /**
     * One identity use per non-null parameter, added in the exit block by processExit and resolved
     * by reachExit.
     */
    private final List<Pair<IRVarDecl, PathUse>> exitUses = new ArrayList<>();

    /**
     * Holds both the cached profile's entry points for this declaration and those
     * EntryPointAnalyzer reports. A parameter chain reaching a sink is checked against each of
     * them.
     */
    private final List<EntryPoint> entryPoints = new ArrayList<>();

    /** The statement-level structural rules' matches in the body: rule and access path, by expression. */
    private final Map<IRExpression, List<Pair<SKYRule, AccessPath>>> matches = new HashMap<>();

    /** Where each transfer rule's match takes its value from, by the rule and the expression it goes to. */
    private final Map<Pair<SKYRule, IRExpression>, IRExpression> transferFrom = new HashMap<>();

    /** The value of each matched expression where it stands, by rule and expression. */
    private final Map<Pair<SKYRule, IRExpression>, DataflowUse> matchUses = new HashMap<>();

    /**
     * Each structural sink use is paired with a builder that turns the steps before the sink into
     * the sink's link. reachSink calls the builder once with an empty path and once with the
     * chain's steps.
     */
    private final List<Pair<DataflowUse, Function<TaintPath, Link>>> structuralSinks = new ArrayList<>();

    /**
     * Global locations that receive a def anywhere in the body, recorded by the buffering tracker
     * in mkTracker; insertion order fixes the order of the exit uses.
     */
    private final Set<BaseLoc> globalsWritten = new LinkedHashSet<>();

    /**
     * One identity use per written global at the exit, resolved by updateGlobals.
     */
    private final List<Pair<BaseLoc, PathUse>> globalExitUses = new ArrayList<>();

    /**
     * Set in analyze before the SSI builder is made, because the builder takes it in its
     * constructor and doCall reads target profiles from it.
     */
    private ProfileCache cache;

    /**
     * Private, so each analysis goes through run with a fresh instance and none of the collected
     * lists carry over between runs.
     */
    private FunctionAnalyzer(FunMeta context, IRFunDecl decl, BackEnd backEnd, TaintModel model) {
        super(context, decl, backEnd, model);
    }

    /**
     * Analyzes one function and publishes its profile and what it writes to globals; returns the
     * callers to visit again when the profile changed and the readers of each global whose taint
     * changed, or the function itself when its path limit was tightened.
     */
    public static Set<FunMeta> run(TaintPropagationAnalyzer tpa, FunMeta fm, IRFunDecl nst,
                                   BackEnd backEnd, TaintModel model) {
        return new FunctionAnalyzer(fm, nst, backEnd, model).analyze();
    }

    private Set<FunMeta> analyze() {
        debug.enter(context);
        // Read afresh each run, so a limit tightened after a TightenLimitsException applies when
        // this function is analyzed again.
        AccessPathLimit pathLimit = model.getPathLimit(context);
        cache = new ProfileCache(model, pathLimit);
        entryPoints.addAll(cache.getProfile(context).getEntryPoints(decl));
        entryPoints.addAll(EntryPointAnalyzer.getEntryPoints(context));
        // Must come before the SSI is built: doRead and doAssign look up these matches during
        // building.
        matchStructuralRules();

        // Building the SSI runs the use-def finder over every block, which fills the lists
        // resolved below; nothing can be resolved before this line.
        resolver = new TpaResolver(SsiGen.run(new TpaSsiBuilder(), false, decl.getBasicBlockGraph()));
        for (SinkUse sink : sinkUses) {
            // A sink argument can be reached by several definition chains; each is handled
            // separately.
            for (DefChainNode chain : sink.use.resolve()) {
                reachSink(chain, sink::link);
            }
        }
        for (Pair<DataflowUse, Function<TaintPath, Link>> sink : structuralSinks) {
            for (DefChainNode chain : sink.getLeft().resolve()) {
                reachSink(chain, sink.getRight());
            }
        }
        for (IRReturnStmt ret : returns) {
            // A bare return has no value to resolve.
            if (ret.getExpression() != null) {
                for (DefChainNode chain : resolver.resolveDefs(ret.getExpression())) {
                    reachReturn(chain, ret);
                }
            }
        }
        // The parameter's identity use at the exit yields chains for everything written through
        // it; reachExit keeps only those behind a dereference.
        for (Pair<IRVarDecl, PathUse> exit : exitUses) {
            for (DefChainNode chain : exit.getRight().resolve()) {
                reachExit(chain, exit.getLeft());
            }
        }

        // The limiter only runs once every chain is in the profile. If it throws, neither the
        // globals nor the profile are published, and only this function is returned so it is rerun
        // under the tighter limit.
        try {
            profile.firePassthroughLimiter(pathLimit);
        } catch (TightenLimitsException e) {
            model.setPathLimit(context, pathLimit.tighten());
            return Collections.singleton(context);
        }
        // updateGlobals returns a new mutable set, so the callers can be added to it.
        Set<FunMeta> revisit = updateGlobals();
        // Callers are revisited only when the published profile actually changed, which is what
        // lets the propagation reach a fixpoint.
        if (model.updateProfile(context, profile)) {
            revisit.addAll(context.getCallers());
        }
        return revisit;
    }

    /**
     * What reaches each written global when the function ends, other than its own earlier value,
     * becomes the global's taint from this function; gives the readers of the globals that changed.
     */
    private Set<FunMeta> updateGlobals() {
        // Each triple holds the global's storage, the access path written into it, and one link
        // leading back to a source.
        List<Triple<StorageMeta, AccessPath, Link>> taints = new ArrayList<>();
        for (Pair<BaseLoc, PathUse> exit : globalExitUses) {
            for (DefChainNode chain : exit.getRight().resolve()) {
                DefChainTerminalNode base = chain.getBase();
                // The global's own entry value is recognized as a chain starting at the global's
                // own Declaration with the same location.
                if (!(base instanceof Declaration && ((Declaration) base).def.loc.equals(exit.getLeft()))) {
                    // An input chain yields no links here, so a parameter value written to a
                    // global adds no taint to it.
                    for (Link link : sourceLinks(chain, pathOf(chain))) {
                        taints.add(Triple.of(exit.getLeft().getStorageMeta(), chain.getComposition(), link));
                    }
                }
            }
        }
        Set<FunMeta> readers = new HashSet<>();
        // addTaintToGlobal reports the globals whose taint changed; every function accessing one
        // of them must be revisited.
        for (StorageMeta changed : model.addTaintToGlobal(context, taints, debug)) {
            readers.addAll(changed.getAccessorFunctions());
        }
        return readers;
    }

    /**
     * The links back from a chain's start: a source's own, or for a global read with no def here,
     * one to each tainted part of the global that the read covers.
     */
    private List<Link> sourceLinks(DefChainNode chain, TaintPath rest) {
        DefChainTerminalNode base = chain.getBase();
        // A source's link is its own step followed by rest.
        if (base instanceof SourcePoint) {
            return Collections.singletonList(((SourcePoint) base).link(rest));
        }
        List<Link> links = new ArrayList<>();
        // Only a Declaration can stand for a global; a null location or any other parameter kind
        // gives no links.
        ParameterLocation global = base instanceof Declaration ? ((Declaration) base).def.loc.toParameterLocation() : null;
        if (global != null && global.parameter == Parameter.GLOBALS) {
            StorageMeta sm = ((Declaration) base).def.loc.getStorageMeta();
            for (Map.Entry<AccessPath, ? extends Node> taint : model.getTaintForGlobal(sm).entrySet()) {
                // A stored taint counts when its access path and the read's extraction are equal
                // or either is a parent of the other. For example, taint at a.b matches a read of
                // a or of a.b.c, but not a read of a.c.
                if (overlaps(taint.getKey(), chain.getExtraction())) {
                    links.add(model.makeGlobalLink(taint.getValue(), sm, taint.getKey(), new TaintPath(rest)));
                }
            }
        }
        // Empty for an input point or a local declaration, so callers add nothing for such chains.
        return links;
    }

    /**
     * A source reaching the sink is an issue, and so is an entry point's parameter; any parameter
     * reaching it also becomes a sink of this function.
     */
    private void reachSink(DefChainNode chain, Function<TaintPath, Link> sink) {
        DefChainTerminalNode base = chain.getBase();
        // Computed once and shared by every issue and the profile sink built for this chain.
        TaintPath middle = pathOf(chain);
        for (Link source : sourceLinks(chain, new TaintPath())) {
            // In an issue, the source and sink links are built on empty paths and the chain's own
            // steps are passed separately as middle.
            profile.addIssue(model.makeIssue(source, sink.apply(new TaintPath()), middle));
        }
        // Only a chain starting at a parameter can match an entry point or make a sink of this
        // function.
        if (base instanceof InputPoint) {
            ParameterLocation in = inputLocation((InputPoint) base, chain);
            for (EntryPoint ep : entryPoints) {
                // An entry point covers the input when both are on the same parameter and their
                // access paths overlap.
                if (covers(ep.getInput(), in)) {
                    profile.addIssue(model.makeIssue(entryLink(ep), sink.apply(new TaintPath()), middle));
                }
            }
            // Unlike the issue links, this sink link includes the middle steps, so callers see the
            // whole path from the parameter to the sink.
            profile.add(in, model.makeSinkNode(sink.apply(middle)), debug);
        }
    }

    /**
     * A returned source becomes a source of this function, a returned parameter a passthrough.
     */
    private void reachReturn(DefChainNode chain, IRReturnStmt ret) {
        DefChainTerminalNode base = chain.getBase();
        // The output keeps the chain's composition, the part of the returned value the chain's
        // value lands in.
        ParameterLocation out = new ParameterLocation(Parameter.RETURN, chain.getComposition());
        TaintPath path = pathOf(chain);
        // Only a location has a reportable name; any other returned expression gives a return step
        // with none.
        IRLocation loc = ret.getExpression() instanceof IRLocation ? (IRLocation) ret.getExpression() : null;
        // The return step comes after the chain's steps, so both the source and passthrough paths
        // end at the return.
        path.add(tpnFactory.mkReturn(context, ret, loc == null ? null : getReportable(loc), loc));
        for (Link source : sourceLinks(chain, path)) {
            profile.add(out, model.makeSourceNode(source), debug);
        }
        if (base instanceof InputPoint) {
            // The passthrough runs from the parameter part the chain extracted to the returned
            // part.
            profile.add(inputLocation((InputPoint) base, chain), out, model.makePassthroughNode(path), debug);
        }
    }

    /**
     * What a parameter refers to when the function ends is seen by the caller: a source written
     * there becomes a source of this function, another input written there a passthrough.
     */
    private void reachExit(DefChainNode chain, IRVarDecl param) {
        AccessPath composition = chain.getComposition();
        // Only what a parameter points to is visible to the caller. For example, a chain for *p =
        // x (composition starting with a dereference) is kept, while p = q leaves an empty
        // composition and is dropped.
        if (composition.size() == 0 || composition.getHead() != AccessPath.DEREFERENCE) {
            return;
        }
        ParameterLocation out = new ParameterLocation(Parameter.forParameterDecl(param), composition);
        DefChainTerminalNode base = chain.getBase();
        for (Link source : sourceLinks(chain, pathOf(chain))) {
            profile.add(out, model.makeSourceNode(source), debug);
        }
        // A pointee that still holds its own entry value would be a passthrough from a location to
        // itself; it is skipped.
        if (base instanceof InputPoint && !inputLocation((InputPoint) base, chain).equals(out)) {
            profile.add(inputLocation((InputPoint) base, chain), out, model.makePassthroughNode(pathOf(chain)), debug);
        }
    }

    private static ParameterLocation inputLocation(InputPoint input, DefChainNode chain) {
        // Pairs the chain's starting parameter with the access path the chain extracted from it.
        return new ParameterLocation(Parameter.forParameterDecl(input.inputVar), chain.getExtraction());
    }

    private static boolean covers(ParameterLocation entry, ParameterLocation in) {
        // Different parameters never cover each other, even with overlapping paths.
        return entry.parameter == in.parameter && overlaps(entry.accessPath, in.accessPath);
    }

    private static boolean overlaps(AccessPath a, AccessPath b) {
        // Symmetric: equal paths, or either one a parent of the other.
        return a.equals(b) || a.isParentOf(b) || b.isParentOf(a);
    }

    /**
     * The entry step carries the entry rule's flags.
     */
    private Link entryLink(EntryPoint ep) {
        TaintFlagTransformation flags = null;
        // Only an entry rule that transforms flags contributes them; for any other rule the entry
        // step has null flags.
        if (ep.getRule() instanceof TaintFlagTransformer) {
            TaintFlagTransformer tr = (TaintFlagTransformer) ep.getRule();
            flags = TaintFlagTransformation.mk(tr.getPlusFlags(), tr.getMinusFlags());
        }
        TaintPath path = new TaintPath();
        // The entry step is placed at the declaration itself, on the entry point's input.
        path.add(tpnFactory.mkEntryPoint(reason(ep), context, decl.getSourceInfo(), decl, ep.getInput(), flags));
        return model.makeCallLink(ep, context, ep.getInput(), path);
    }

    /**
     * The steps of a chain in flow order, from its terminal to the use.
     */
    private TaintPath pathOf(DefChainNode chain) {
        // The walk goes from the use back through getPrev, and addFirst reverses it so the path
        // reads in flow order.
        LinkedList<TaintPathNode> nodes = new LinkedList<>();
        for (DefChainNode n = chain; n != null; n = n.getPrev()) {
            // Only assignments and call steps add nodes; terminals and other chain nodes add
            // nothing.
            if (n instanceof DataflowResolver.AssignNode) {
                IRLocation lhs = ((DataflowResolver.AssignNode) n).getDef().getLhs();
                // The assignment step is reported at the statement that holds the left-hand side.
                nodes.addFirst(tpnFactory.mkAssignment(context, lhs.getParent(), getReportable(lhs), lhs));
            } else if (n instanceof PassthroughStep) {
                nodes.addFirst(((PassthroughStep) n).tpn);
            }
        }
        return new TaintPath(nodes);
    }

    private static Reason<? extends SKYRule> reason(Node node) {
        // Null when the node is not a terminal or has no rule, and the step is then built without
        // a reason.
        if (node instanceof TerminalNode && ((TerminalNode) node).getRule() != null) {
            return RuleReason.mk(((TerminalNode) node).getRule());
        }
        return null;
    }

    private static Reason<? extends SKYRule> reason(PassthroughNode node) {
        return node.getRule() != null ? RuleReason.mk(node.getRule()) : null;
    }

    /**
     * Where taint on a value of the type sits: a passthrough given an array reaches through the
     * reference to the elements; anything else is the value itself.
     */
    public static AccessPath getAutoDerefPath(Type type, boolean autoDerefArrays) {
        if (autoDerefArrays && type != null) {
            Type t = type.unwrapOuterTypedefs();
            // Typedefs are unwrapped on both the pointer and its target, so an alias of a pointer
            // to an array still yields one dereference. A pointer to a non-array, or any other
            // type, stays at identity.
            if (t instanceof Type.Pointer && ((Type.Pointer) t).getTarget() != null
                    && ((Type.Pointer) t).getTarget().unwrapOuterTypedefs() instanceof Type.Array) {
                return AccessPath.create(AccessPath.DEREFERENCE);
            }
        }
        return AccessPath.IDENTITY;
    }

    /**
     * A map operation is analyzed only where its rule's check holds at the call.
     */
    public static boolean checkSimpleConditional(MapOpSubRule maprule, IRFunCall call) {
        // A map rule with no check always applies.
        if (maprule.getConditional() == null) {
            return true;
        }
        TaintConditionEvaluator.PartialEvaluation pe =
                TaintConditionEvaluator.evaluateConditional(maprule.getConditional(), call, false);
        // A check that cannot be fully evaluated at the call counts as false, so the map operation
        // is not analyzed there.
        return pe.isComplete() && pe.result();
    }

    @Override
    protected TaintPassthroughDef mkPassthroughDef(ParameterLocation fromPL, ParameterLocation toPL,
                                                   IRFunCall call, CallTarget target, PassthroughNode passthrough,
                                                   @NotNull DataflowUse inUse, boolean keysetOnly, boolean storing,
                                                   DefLocation loc, BaseUse baseUse) {
        // The reported location is derived from the call and the input's parameter location.
        SourceLocation where = getCallSiteSourceLocation(call, fromPL);
        TaintPathNode tpn = tpnFactory.mkInOutCall(target, context, call, reason(passthrough), fromPL, toPL, where,
                passthrough.getSubPath(), passthrough.isAliasing());
        // The input use is resolved only when the def is, not when it is placed.
        return new TaintPassthroughDef(inUse, tpn, storing, where, loc, baseUse);
    }

    @Override
    protected PartialUpdateDef mkMapDef(ParameterLocation fromPL, ParameterLocation toPL, ConstantValue key,
                                        IRFunCall call, CallTarget target, PassthroughNode passthrough,
                                        @NotNull DataflowUse inUse, DefLocation loc, BaseUse baseUse) {
        SourceLocation where = getCallSiteSourceLocation(call, fromPL);
        TaintPathNode tpn = tpnFactory.mkMapCall(target, context, call, reason(passthrough), fromPL, toPL, where,
                passthrough.getSubPath(), key);
        // Built with storing false, so the map def's base flow is left to PartialUpdateDef's own
        // handling.
        return new TaintPassthroughDef(inUse, tpn, false, where, loc, baseUse);
    }

    /**
     * Places what the target's profile says the call does: sink and passthrough uses of the
     * arguments before the call, then source, passthrough and cleanse defs. Passthroughs into an
     * argument add to its value; cleanses replace it.
     */
    private void applyProfile(IRFunCall call, CallTarget target, FunctionProfile prof, TpaAliasingTracker tracker) {
        for (Pair<ParameterLocation, Node> sink : prof.getSinks(call)) {
            // addArgumentUse gives null for the return, globals, varargs or a missing argument;
            // such sinks are dropped.
            DataflowUse use = tracker.addArgumentUse(call, sink.getLeft());
            if (use != null) {
                sinkUses.add(new SinkUse(call, target, sink.getLeft(), sink.getRight(), use));
            }
        }
        for (Pair<Twin<ParameterLocation>, PassthroughNode> pass : prof.getPassthroughs(call)) {
            ParameterLocation out = pass.getLeft().right;
            // A passthrough into an argument keeps the argument's earlier value beside the new
            // one; a passthrough into the return value does not.
            placePassthrough(call, target, pass.getLeft().left, out, pass.getRight(), out.parameter != Parameter.RETURN, tracker);
        }
        for (Pair<ParameterLocation, PassthroughNode> cleanse : prof.getCleanses(call)) {
            // A cleanse reads and writes the same location, and with storing false the location's
            // earlier value is not kept.
            placePassthrough(call, target, cleanse.getLeft(), cleanse.getLeft(), cleanse.getRight(), false, tracker);
        }
        for (Pair<ParameterLocation, Node> source : prof.getSources(call)) {
            // One source point is shared by every def placed for the aliases of the output, so all
            // of their chains start at the same point.
            SourcePoint point = new SourcePoint(call, target, source.getLeft(), source.getRight());
            // A source into an argument adds to its earlier value, while a source on the return
            // starts a fresh value.
            boolean additive = source.getLeft().parameter != Parameter.RETURN;
            try {
                tracker.addAliasedDefs(call, target.getTarget(), source.getLeft(),
                        (loc, baseUse) -> new SourceDef(point, additive, loc, baseUse));
            } catch (NoSuchArgumentException ignored) { // nop
            }
        }
    }

    private void placePassthrough(IRFunCall call, CallTarget target, ParameterLocation in, ParameterLocation out,
                                  PassthroughNode node, boolean storing, TpaAliasingTracker tracker) {
        DataflowUse use = tracker.addArgumentUse(call, in);
        // With no input use there is nothing to carry, so no def is placed.
        if (use == null) {
            return;
        }
        try {
            // The builder is called for each aliased location of the output, or later at the
            // assignment of the result when the output is the return.
            tracker.addAliasedDefs(call, target.getTarget(), out,
                    (loc, baseUse) -> mkPassthroughDef(in, out, call, target, node, use, false, storing, loc, baseUse));
        } catch (NoSuchArgumentException ignored) { // nop
        }
    }

    /**
     * Runs the statement-level structural rules of the rule set over the body. A transfer's match
     * is noted at both its ends; a rule that fails to match is skipped.
     */
    private void matchStructuralRules() {
        // Matches come from the global rule set, not from this function's profile.
        RuleSet rules = Rules.getRuleSet();
        IRBlock body = decl.getBody();
        // A declaration without a body has no matches.
        if (body == null) {
            return;
        }
        // Each category supplies its own matcher; a rule whose matcher is null is skipped in
        // addMatches.
        rules.getSourceStructuralRules().forEach(r -> addMatches(r, r.getSourceStructuralMatch(), m -> m.matchBody(body)));
        rules.getSinkStructuralRules().forEach(r -> addMatches(r, r.getSinkStructuralMatch(), m -> m.matchBody(body)));
        rules.getCleanseStructuralRules().forEach(r -> addMatches(r, r.getCleanseStructuralMatch(), m -> m.matchBody(body)));
        rules.getWriteStructuralRules().forEach(r -> addMatches(r, r.getWriteStructuralMatch(), m -> m.matchBody(body)));
        // Each transfer match pairs a from-end and a to-end. Both ends go into matches so each
        // gets a use, and transferFrom links the to-end back to its from-end.
        rules.getTransferStructuralRules().forEach(r -> addMatches(r, r.getTransferStructuralMatch(), m -> {
            List<Pair<IRExpression, AccessPath>> ends = new ArrayList<>();
            for (Twin<Pair<IRExpression, AccessPath>> match : m.matchBody(body)) {
                // For a transfer rule r from x to y, this stores (r, y) mapped to x.
                transferFrom.put(Pair.of(r, match.right.getLeft()), match.left.getLeft());
                ends.add(match.left);
                ends.add(match.right);
            }
            return ends;
        }));
    }

    private <M> void addMatches(SKYRule rule, M matcher, Function<M, List<Pair<IRExpression, AccessPath>>> matchBody) {
        if (matcher == null) {
            return;
        }
        // A RuntimeException anywhere in matching, including inside the transfer lambda, drops
        // only the rest of this rule; transferFrom entries already put stay.
        try {
            for (Pair<IRExpression, AccessPath> match : matchBody.apply(matcher)) {
                // Several rules can match one expression, so the matches are kept as a list per
                // expression.
                matches.computeIfAbsent(match.getLeft(), k -> new ArrayList<>()).add(Pair.of(rule, match.getRight()));
            }
        } catch (RuntimeException e) { // a rule that fails to match is skipped
        }
    }

    /**
     * Applies the structural matches of an expression at the location holding its value: a source
     * adds to the value; a cleanse or write takes it one taint change further, and a transfer adds
     * its from-end's value that way; a sink reads it, and so does a transfer's from-end.
     */
    private void applyStructural(IRExpression matched, IRLocation at, TpaAliasingTracker tracker) {
        List<Pair<SKYRule, AccessPath>> found = matches.get(matched);
        // Most expressions have no match and leave the tracker untouched.
        if (found == null) {
            return;
        }
        tracker.flush();
        for (Pair<SKYRule, AccessPath> match : found) {
            SKYRule rule = match.getLeft();
            AccessPath path = match.getRight();
            // Every match, whatever its kind, gets a use of the location at its access path. A
            // transfer's to-end later reads its from-end's value through matchUses.
            DataflowUse use = tracker.addAliasedUse(at, path, pathUseBuilder, VAR_ASSIGNER_PATH_USE);
            matchUses.put(Pair.of(rule, matched), use);
            // Non-null only at a transfer's to-end.
            IRExpression from = transferFrom.get(Pair.of(rule, matched));
            if (rule instanceof SinkStructuralRule) {
                // The sink link is built later, once per chain, from the steps before the sink.
                structuralSinks.add(Pair.of(use, before -> structuralSinkLink((SinkStructuralRule) rule, matched, path, before)));
            } else if (rule instanceof SourceStructuralRule) {
                SourcePoint point = new SourcePoint(matched, (SourceStructuralRule) rule);
                // Structural sources are always additive and keep the location's earlier value.
                tracker.addAliasedDefs(at, path, (loc, baseUse) -> new SourceDef(point, true, loc, baseUse));
            } else if (from != null || !(rule instanceof TransferStructuralRule)) {
                AbstractTaintStructuralRule tx = (AbstractTaintStructuralRule) rule;
                TaintFlagTransformation flags = TaintFlagTransformation.mk(tx.getPlusFlags(), tx.getMinusFlags());
                List<Reason<? extends SKYRule>> reasons = Collections.singletonList(RuleReason.mk(rule));
                // A matched call with known targets is reported as a call step on its first
                // target, with the rule's path on the return; anything else is reported as a step
                // at the location.
                List<CallTarget> targets = matched instanceof IRFunCall ? getCachedTargetsForCall((IRFunCall) matched)
                        : Collections.emptyList();
                TaintPathNode tpn = targets.isEmpty() ? tpnFactory.mkTxLoc(context, at, flags, reasons)
                        : tpnFactory.mkTxCall(targets.get(0), context, (IRFunCall) matched,
                        new ParameterLocation(Parameter.RETURN, path), flags, reasons);
                // The from-end's use is looked up only at resolution time, so it is found even
                // when the from-end is placed after the to-end. If no use was ever recorded,
                // nothing flows.
                DataflowUse in = from == null ? use : new DataflowUse() {
                    @Override
                    public List<DefChainNode> resolve() {
                        DataflowUse fromUse = matchUses.get(Pair.of(rule, from));
                        return fromUse == null ? Collections.emptyList() : fromUse.resolve();
                    }
                };
                tracker.addAliasedDefs(at, path, (loc, baseUse) ->
                        new TaintPassthroughDef(in, tpn, from != null, at.getSourceInfo(), loc, baseUse));
            }
        }
        tracker.flush();
    }

    private Link structuralSinkLink(SinkStructuralRule rule, IRExpression matched, AccessPath path, TaintPath before) {
        TaintPath sinkPath = new TaintPath(before);
        // The read of the matched expression is the last step, after the given path.
        sinkPath.add(tpnFactory.mkNonLocationRead(RuleReason.mk(rule), context, matched, null));
        Conditional check = rule.getConditional();
        // The rule's check, if any, is evaluated with no call.
        return model.makeStructuralMatchSinkLink(rule, sinkPath,
                check == null ? null : TaintConditionEvaluator.evaluateConditional(check, null, true), path);
    }

    /**
     * Thrown when a variable is reached by more definitions than the analysis takes on.
     */
    public static class TooComplexException extends RuntimeException {
        public TooComplexException(String why) {
            super(why);
        }
    }

    /**
     * Thrown when a profile outgrows its limits and the function must be analyzed again under a
     * tighter access path limit.
     */
    public static class TightenLimitsException extends Exception {
    }

    /**
     * Places defs for a parameter location of a call: at the argument, or, for the return value,
     * at the location the call's result is assigned to once that assignment is reached.
     */
    public class TpaAliasingTracker extends AliasingTracker {

        /**
         * Return defs waiting for the assignment of a call's result. doAssign removes an entry
         * when it reaches that assignment, so a call whose result is never assigned places no
         * return defs.
         */
        private final Map<IRFunCall, List<Pair<AccessPath, DefBuilder<? extends DataflowDef>>>> returnDefs = new HashMap<>();

        public TpaAliasingTracker(AliasAnalyzer aa, BufferingTracker nested) {
            super(aa, nested);
        }

        public <D extends DataflowDef> void addAliasedDefs(IRFunCall call, FunMeta target, ParameterLocation pl,
                                                           DefBuilder<D> defBuilder) throws NoSuchArgumentException {
            if (pl.parameter == Parameter.RETURN) {
                // An alternative call is keyed by its parent, so the return defs of all
                // alternatives land together at the primary call's assignment.
                IRFunCall primary = call instanceof IRAlternativeFunCall ? (IRFunCall) call.getParent() : call;
                returnDefs.computeIfAbsent(primary, k -> new ArrayList<>()).add(Pair.of(pl.accessPath, defBuilder));
            } else if (pl.parameter != Parameter.GLOBALS && pl.parameter != Parameter.VAR_ARG) {
                addAliasedDefs(Parameter.getArgument(call, pl.parameter), pl.accessPath, defBuilder);
            }
        }

        DataflowUse addArgumentUse(IRFunCall call, ParameterLocation pl) {
            // The same three kinds have no argument to read, and a missing argument is treated the
            // same way.
            if (pl.parameter == Parameter.RETURN || pl.parameter == Parameter.GLOBALS || pl.parameter == Parameter.VAR_ARG) {
                return null;
            }
            try {
                return addAliasedUse(Parameter.getArgument(call, pl.parameter), pl.accessPath, pathUseBuilder,
                        VAR_ASSIGNER_PATH_USE);
            } catch (NoSuchArgumentException e) {
                return null;
            }
        }
    }

    /**
     * The value a passthrough, cleanse or map operation of a call gives its output: the input's
     * value, one call step further. A storing def keeps the output's earlier value beside it.
     */
    public class TaintPassthroughDef extends PartialUpdateDef {

        private final DataflowUse inUse;

        private final TaintPathNode tpn;

        private final boolean storing;

        private final SourceLocation where;

        TaintPassthroughDef(DataflowUse inUse, TaintPathNode tpn, boolean storing, SourceLocation where,
                            DefLocation loc, BaseUse baseUse) {
            super(loc, baseUse);
            this.inUse = inUse;
            this.tpn = tpn;
            this.storing = storing;
            this.where = where;
        }

        @Override
        protected List<DefChainNode> resolveInput(Ssi.Var var) {
            // The input is resolved anew each time this def is, through the use captured when it
            // was placed.
            return inUse.resolve();
        }

        @Override
        protected DefChainNode toChainNode(DefChainNode prev) throws NoFlowException {
            // Each chain through this def gains the call step; the constructor throws
            // NoFlowException when the step closes a cycle.
            return new PassthroughStep(prev, tpn);
        }

        @Override
        protected SourceLocation getWhere() {
            return where;
        }

        @Override
        protected boolean requiresBaseFlowResolution() {
            return storing || super.requiresBaseFlowResolution();
        }

        @Override
        protected void resolveBaseFlow(List<DefChainNode> result, List<DefChainNode> in) {
            // A storing def passes the output's earlier chains through beside the new one.
            if (storing) {
                result.addAll(in);
            } else {
                super.resolveBaseFlow(result, in);
            }
        }
    }

    /**
     * The value a source of a call gives its output location.
     */
    private final class SourceDef extends PartialUpdateDef {

        private final SourcePoint point;

        private final boolean additive;

        SourceDef(SourcePoint point, boolean additive, DefLocation loc, BaseUse baseUse) {
            super(loc, baseUse);
            this.point = point;
            this.additive = additive;
        }

        @Override
        protected List<DefChainNode> resolveInput(Ssi.Var var) {
            // The chain stops here: its start is the source point itself.
            return Collections.singletonList(point);
        }

        @Override
        protected DefChainNode toChainNode(DefChainNode prev) {
            // Adds no step of its own, since the source's step is added by SourcePoint.link.
            return prev;
        }

        @Override
        protected SourceLocation getWhere() {
            return point.where;
        }

        @Override
        protected boolean requiresBaseFlowResolution() {
            return additive || super.requiresBaseFlowResolution();
        }

        @Override
        protected void resolveBaseFlow(List<DefChainNode> result, List<DefChainNode> in) {
            // An additive source keeps the location's earlier chains alongside the source.
            if (additive) {
                result.addAll(in);
            } else {
                super.resolveBaseFlow(result, in);
            }
        }
    }

    /**
     * A chain's start at a source of a call, its link leading from the source node through the
     * call's out step; or at an expression a structural source rule matches, its link leading from
     * the rule's source through the read of the expression.
     */
    private final class SourcePoint extends DefChainTerminalNode {

        /**
         * A call source sets target, pl and node and leaves rule null; a structural source sets
         * only rule, so link tells them apart by rule.
         */
        private final CallTarget target;

        private final ParameterLocation pl;

        private final Node node;

        private final SourceStructuralRule rule;

        private final SourceLocation where;

        private final TaintPathNode tpn;

        SourcePoint(IRFunCall call, CallTarget target, ParameterLocation pl, Node node) {
            this.target = target;
            this.pl = pl;
            this.node = node;
            this.rule = null;
            this.where = getCallSiteSourceLocation(call, pl);
            // The out-call step is built once and shared by every link from this point.
            this.tpn = tpnFactory.mkOutCall(target, context, call, reason(node), pl, where);
        }

        SourcePoint(IRExpression matched, SourceStructuralRule rule) {
            this.target = null;
            this.pl = null;
            this.node = null;
            this.rule = rule;
            this.where = matched.getSourceInfo();
            this.tpn = tpnFactory.mkNonLocationRead(RuleReason.mk(rule), context, matched,
                    TaintFlagTransformation.mk(rule.getPlusFlags(), rule.getMinusFlags()));
        }

        Link link(TaintPath rest) {
            TaintPath path = new TaintPath();
            path.add(tpn);
            path.addAll(rest);
            // A structural source links from its rule; a call source links from the profile node
            // of the call's target.
            return rule != null ? model.makeStructuralMatchSourceLink(rule, path)
                    : model.makeCallLink(node, target.getTarget(), pl, path);
        }
    }

    /**
     * One call step of a chain. Equality rests on the step alone, so a chain running round a loop
     * through the same call ends.
     */
    private static final class PassthroughStep extends DefChainNode {

        private final TaintPathNode tpn;

        PassthroughStep(DefChainNode prev, TaintPathNode tpn) throws NoFlowException {
            super(prev);
            this.tpn = tpn;
            // Checked after tpn is set, since equality, which the cycle check presumably relies
            // on, uses tpn.
            checkForCycles();
        }

        @Override
        public boolean equals(Object o) {
            // Compares tpn by identity and ignores prev, so two steps through the same call node
            // are equal whatever came before them.
            return o instanceof PassthroughStep && ((PassthroughStep) o).tpn == tpn;
        }

        @Override
        public int hashCode() {
            // Identity hash of tpn, matching the identity comparison in equals.
            return System.identityHashCode(tpn);
        }
    }

    /**
     * An argument of a call that a sink of its target reads.
     */
    private final class SinkUse {

        private final CallTarget target;

        private final ParameterLocation pl;

        private final Node node;

        private final DataflowUse use;

        private final TaintPathNode tpn;

        SinkUse(IRFunCall call, CallTarget target, ParameterLocation pl, Node node, DataflowUse use) {
            this.target = target;
            this.pl = pl;
            this.node = node;
            this.use = use;
            SourceLocation where = getCallSiteSourceLocation(call, pl);
            // A terminal sink gets a sink step carrying its flag check, with confidence at unity;
            // any other node gets a plain in-call step.
            if (node instanceof SinkTerminal) {
                SinkTerminal st = (SinkTerminal) node;
                this.tpn = tpnFactory.mkSink(target, context, call, reason(node), pl, where, st.getFlagCheck(),
                        st.getSink(), ConfidenceFactor.UNITY);
            } else {
                this.tpn = tpnFactory.mkInCall(target, context, call, reason(node), pl, where);
            }
        }

        Link link(TaintPath before) {
            // The given steps come first and the call's step last.
            TaintPath path = new TaintPath(before);
            path.add(tpn);
            return model.makeCallLink(node, target.getTarget(), pl, path);
        }
    }

    private final class TpaResolver extends DataflowResolver {

        TpaResolver(DataflowSsi ssi) {
            super(ssi);
        }

        /**
         * An operation carries the taint of each of its operands.
         */
        @Override
        protected List<DefChainNode> resolve(IROpExp e) {
            // For example, a + b yields the chains of a and of b together; children that are not
            // expressions add nothing.
            List<DefChainNode> result = new ArrayList<>();
            for (int i = 0; i < e.getChildCount(); ++i) {
                IRNode child = e.getChild(i);
                if (child instanceof IRExpression) {
                    result.addAll(resolve((IRExpression) child));
                }
            }
            return result;
        }

        @Override
        protected Collection<Identity> filter(List<DefChainNode> in) {
            // More definitions than the abort limit abandon the whole function. Between the two
            // limits only the first MAX_TAINT_DEF_FOR_VAR are kept and the rest are dropped.
            if (in.size() > TaintModel.Limiters.MAX_TAINT_DEF_FOR_VAR_ABORT) {
                throw new TooComplexException(context.getCanonicalName() + ": " + in.size() + " definitions");
            }
            return super.filter(in.size() > TaintModel.Limiters.MAX_TAINT_DEF_FOR_VAR
                    ? in.subList(0, TaintModel.Limiters.MAX_TAINT_DEF_FOR_VAR) : in);
        }
    }

    private final class TpaSsiBuilder extends AbstractDataflowSsiBuilder<DataflowSsi, TpaAliasingTracker> {

        TpaSsiBuilder() {
            // Reads cache, so it must be made after analyze sets it.
            super(decl, "Taint SSI Builder", cache, debug);
        }

        @Override
        protected NstUseDefFinder getUseDefFinder(TpaAliasingTracker tracker) {
            return new TpaUseDefFinder(this, tracker);
        }

        @Override
        public TpaAliasingTracker mkTracker(SsiGen.Builder.Tracker<BaseLoc> nested) {
            // Wraps the nested tracker so every def of a global location is recorded in
            // globalsWritten before being passed on.
            return new TpaAliasingTracker(getAliasAnalyzer(), new BufferingTracker(nested) {
                @Override
                public <D extends Ssi.DefC> void addDef(BaseLoc loc, D def, SsiGen.Builder.VarAssigner<? super D> assigner) {
                    ParameterLocation global = loc.toParameterLocation();
                    if (global != null && global.parameter == Parameter.GLOBALS) {
                        globalsWritten.add(loc);
                    }
                    super.addDef(loc, def, assigner);
                }
            });
        }

        @Override
        public void processBlock(TpaAliasingTracker tracker, BasicBlock bb) {
            super.processBlock(tracker, bb);
            for (IRStatement stmt : bb) {
                // Throw statements are returns in this IR but carry no returned value, so they are
                // left out.
                if (stmt instanceof IRReturnStmt && !((IRReturnStmt) stmt).isThrowStatement()) {
                    returns.add((IRReturnStmt) stmt);
                }
            }
        }

        @Override
        public void processExit(SsiGen.Builder.UseTracker<BaseLoc> tracker, BasicBlock bb) {
            for (IRVarDecl param : decl.getParamList()) {
                // Null entries in the parameter list get no exit use.
                if (param != null) {
                    PathUse use = new PathUse(AccessPath.IDENTITY);
                    tracker.addUse(new VarLoc(param), use, VAR_ASSIGNER_PATH_USE);
                    exitUses.add(Pair.of(param, use));
                }
            }
            // Only globals already recorded by this point get an exit use.
            for (BaseLoc global : globalsWritten) {
                PathUse use = new PathUse(AccessPath.IDENTITY);
                tracker.addUse(global, use, VAR_ASSIGNER_PATH_USE);
                globalExitUses.add(Pair.of(global, use));
            }
        }

        @Override
        public DataflowSsi finish(BlockMap<Map<BaseLoc, Ssi.Join>> joinMap, BlockMap<Map<BaseLoc, Ssi.Fork>> forkMap) {
            // Carries over the dataflow reads gathered during building.
            return new DataflowSsi(joinMap, forkMap, dfreads);
        }
    }

    private final class TpaUseDefFinder extends DataflowUseDefFinder<TpaAliasingTracker> {

        TpaUseDefFinder(TpaSsiBuilder builder, TpaAliasingTracker tracker) {
            super(builder, tracker);
        }

        /**
         * A call's result takes the return defs its targets placed, in place of a plain copy. The
         * structural matches of a value other than a location's apply at the location it is
         * assigned to, once assigned.
         */
        @Override
        protected void doAssign(IRLocation lhs, IRExpression rhs) {
            // Removing the entry applies a call's return defs only once, at the first assignment
            // whose right-hand side is that call.
            List<Pair<AccessPath, DefBuilder<? extends DataflowDef>>> defs = getTracker().returnDefs.remove(rhs);
            if (defs == null) {
                super.doAssign(lhs, rhs);
            } else {
                for (Pair<AccessPath, DefBuilder<? extends DataflowDef>> def : defs) {
                    // Each def lands on the left-hand side at the access path the target's profile
                    // gave.
                    getTracker().addAliasedDefs(lhs, def.getLeft(), def.getRight());
                }
            }
            // A location's matches are applied in doRead instead, so they are not applied twice.
            if (!(rhs instanceof IRLocation)) {
                applyStructural(rhs, lhs, getTracker());
            }
        }

        /**
         * The structural matches of a location apply where it is read, before the read.
         */
        @Override
        protected void doRead(IRLocation loc) {
            // Applied first so the read sees the defs the matches place.
            applyStructural(loc, loc, getTracker());
            super.doRead(loc);
        }

        @Override
        protected void doCall(IRFunCall call) {
            List<CallTarget> targets = getCachedTargetsForCall(call);
            // All targets' profiles are loaded before any is applied.
            cache.cacheProfiles(targets);
            for (CallTarget target : targets) {
                // Targets the limiter refuses are skipped, and the call places nothing for them.
                if (!TaintModel.Limiters.checkFollowEdge(target)) {
                    continue;
                }
                FunctionProfile prof = cache.getProfile(target.getTarget());
                if (prof.hasMapRule()) {
                    MapCallAnalyzer mca = mkMapCallAnalyzer(call, target, prof.getMapRuleProfile(),
                            prof.isGenerated(), getTracker());
                    // The profile is applied only when no map analyzer can be made or it does not
                    // handle the call.
                    if (mca != null && mca.analyze()) {
                        continue;
                    }
                }
                applyProfile(call, target, prof, getTracker());
            }
        }
    }
}
