/*
 * Builds the use-def machinery for one function's dataflow analysis. A DataflowSsiBuilder walks
 * the function with a DataflowUseDefFinder, which records reads, assignments and, in subclasses,
 * calls as uses and defs on an AliasingTracker. The AliasingTracker maps each IR location through
 * the AliasAnalyzer to its spelling location and aliases. Uses go straight to the SSI tracker,
 * while a BufferingTracker holds defs until flush and merges several defs on one base into a
 * DataflowJoinDef. Once SSI exists, DataflowResolver turns uses back into DefChainNode chains by
 * asking each def for its input and its flow. MapGetAnalyzer and MapPutAnalyzer either place
 * use-defs for map get and put calls described by a MapFunctionProfile, or mark the current
 * function as a wrapper by giving its profile a map profile.
 */
package cn.com.solbevel.scan.analyzer.dataflow;

import cn.com.solbevel.java.common.SkyCSharpConfig;
import cn.com.solbevel.java.rules.MapRule.MapOpSubRule;
import cn.com.solbevel.java.rules.SKYRule;
import cn.com.solbevel.java.rules.flags.TaintFlagTransformation;
import cn.com.solbevel.messaging.MessageManager;
import cn.com.solbevel.parse.ir.IROperators;
import cn.com.solbevel.parse.ir.SourceLocation;
import cn.com.solbevel.scan.analyzer.alias.AliasAnalyzer;
import cn.com.solbevel.scan.analyzer.alias.AliasAnalyzer.Alias;
import cn.com.solbevel.scan.analyzer.alias.AliasAnalyzer.AliasByRule;
import cn.com.solbevel.scan.analyzer.callgraph.CallTarget;
import cn.com.solbevel.scan.analyzer.callgraph.CallTargetComparator;
import cn.com.solbevel.scan.analyzer.constants.ConstantValue;
import cn.com.solbevel.scan.analyzer.dataflow.DefinitionResolver.ChainNodeBuilder;
import cn.com.solbevel.scan.analyzer.dataflow.DefinitionResolver.DefChainNode;
import cn.com.solbevel.scan.analyzer.dataflow.DefinitionResolver.NoFlowException;
import cn.com.solbevel.scan.analyzer.preproc.BlockMap;
import cn.com.solbevel.scan.analyzer.taint.FunctionAnalyzer;
import cn.com.solbevel.scan.analyzer.taint.FunctionAnalyzer.TpaAliasingTracker;
import cn.com.solbevel.scan.analyzer.taint.ProfileCache;
import cn.com.solbevel.scan.analyzer.taint.model.Debug;
import cn.com.solbevel.scan.analyzer.taint.model.GeneratedFunctionProfile;
import cn.com.solbevel.scan.analyzer.taint.model.MapFunctionProfile;
import cn.com.solbevel.scan.analyzer.taint.model.MapFunctionProfile.MapOpType;
import cn.com.solbevel.scan.analyzer.taint.model.MapFunctionProfile.Store;
import cn.com.solbevel.scan.analyzer.taint.model.MapParameter;
import cn.com.solbevel.scan.analyzer.taint.model.MapParameter.MapParamLoc;
import cn.com.solbevel.scan.analyzer.taint.model.PassthroughNode;
import cn.com.solbevel.scan.analyzer.taint.model.Reason;
import cn.com.solbevel.scan.analyzer.taint.model.RuleReason;
import cn.com.solbevel.scan.analyzer.taint.model.TaintModel;
import cn.com.solbevel.scan.analyzer.taint.model.TaintPath;
import cn.com.solbevel.scan.analyzer.taint.model.taintpath.InOutCallTPN;
import cn.com.solbevel.scan.analyzer.taint.model.taintpath.MapCallTPN;
import cn.com.solbevel.scan.analyzer.taint.model.taintpath.TPNFactory;
import cn.com.solbevel.scan.analyzer.util.DefLocation;
import cn.com.solbevel.scan.analyzer.util.Location;
import cn.com.solbevel.scan.analyzer.util.NstSpliceSsi;
import cn.com.solbevel.scan.analyzer.util.NstSpliceSsi.BaseLoc;
import cn.com.solbevel.scan.analyzer.util.NstSpliceSsi.Undefined;
import cn.com.solbevel.scan.analyzer.util.NstUseDefFinder;
import cn.com.solbevel.scan.analyzer.util.Ssi;
import cn.com.solbevel.scan.analyzer.util.Ssi.DefC;
import cn.com.solbevel.scan.analyzer.util.Ssi.UseC;
import cn.com.solbevel.scan.analyzer.util.Ssi.Var;
import cn.com.solbevel.scan.analyzer.util.SsiGen;
import cn.com.solbevel.scan.analyzer.vuln.ConfidenceFactor;
import cn.com.solbevel.scan.backend.BackEnd;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRAlternativeFunCall;
import cn.com.solbevel.scan.ir.nodes.IRArrayAccess;
import cn.com.solbevel.scan.ir.nodes.IRAssignmentStmt;
import cn.com.solbevel.scan.ir.nodes.IRDereference;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRIndexedAccess;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.nodes.IROpExp;
import cn.com.solbevel.scan.ir.nodes.IRReturnStmt;
import cn.com.solbevel.scan.ir.nodes.IRVarAccess;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.model.AccessPath;
import cn.com.solbevel.scan.model.LocationInfo;
import cn.com.solbevel.scan.model.Parameter;
import cn.com.solbevel.scan.model.Parameter.NoSuchArgumentException;
import cn.com.solbevel.scan.model.ParameterLocation;
import cn.com.solbevel.scan.util.Timer;
import cn.com.solbevel.scan.util.collections.GMultiMap;
import cn.com.solbevel.scan.util.collections.LockingSet;
import cn.com.solbevel.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class DataflowAnalyzer {

    /**
     * Gates wrapper detection in wrapperCandidate and also makes success() report generated
     * targets as unhandled; because it is the constant true, both paths are always active.
     */
    private static final boolean ENABLE_WRAPPER_DETECTION = true;

    /**
     * Read only in wrapperCandidate; while it is true, a call whose target is itself generated can
     * still make the current function a wrapper.
     */
    private static final boolean ENABLE_NESTED_WRAPPERS = true;

    /**
     * Source locations of map calls already logged as unanalyzed, shared by every analyzer
     * instance so each location is logged and counted only once.
     */
    private static final Set<String> UNANALYZABLE_MAP_OPS = new LockingSet<>();

    /**
     * Unique names of functions already reported as wrappers, shared by all instances so
     * makeWrapper logs and counts each wrapper function once.
     */
    private static final Set<String> WRAPPERS = new LockingSet<>();

    protected final IRFunDecl decl;

    protected final FunMeta context;

    protected final BackEnd backEnd;

    protected final TaintModel model;

    protected final Debug.Visit debug;

    /**
     * Profile for the analyzed function, made from the model in the constructor; makeWrapper gives
     * it a map profile when the function is found to wrap a map operation.
     */
    protected GeneratedFunctionProfile profile;

    /**
     * Used by the def, use and alias classes below to build chains; nothing shown here assigns it,
     * so it has to be set before any resolve call reaches it.
     */
    protected DataflowResolver resolver;

    protected final TPNFactory tpnFactory;

    /**
     * Default builder for uses placed on map, key or value arguments: it keeps only the access
     * path of the location the tracker chose, because the tracker records the base itself.
     */
    protected UseBuilder<PathUse> pathUseBuilder = useLoc -> new PathUse(useLoc.accessPath);

    /**
     * Read once when the class loads, so a later change to the configuration does not affect
     * ignoreMapOperation.
     */
    private static final MapKeysRequired MAPKEYS_REQUIRED = MapKeysRequired.fromProperty();

    private static final Comparator<CallTarget> CALL_SORT = new CallTargetComparator();

    /**
     * Lets SsiGen store the SSI variable it picks for a PathUse on that use; PathUse.resolve needs
     * this variable later to find the reaching defs.
     */
    public static final SsiGen.Builder.VarAssigner<PathUse> VAR_ASSIGNER_PATH_USE =
            new SsiGen.Builder.VarAssigner<PathUse>() {
                @Override
                public void setVar(PathUse node,
                        Ssi.Var var) {
                    node.setVar(var);
                }

                @Override
                public String getName() {
                    return "VarAssigner_PathUse";
                }
            };

    /**
     * Assigner that AliasingTracker.addDef passes for the BaseUse placed before each def. It can
     * be replaced through setVarAssignerBAseUse, and the replacement then applies to every later
     * def in every instance, because the field is static.
     */
    private static SsiGen.Builder.VarAssigner<BaseUse> VarAssigner_BaseUse =
            new SsiGen.Builder.VarAssigner<BaseUse>() {
                @Override
                public void setVar(BaseUse node,
                        Ssi.Var var) {
                    node.setVar(var);
                }

                @Override
                public String getName() {
                    return "BaseUseAssigner";
                }
            };

    public static SsiGen.Builder.VarAssigner<BaseUse> getVarAssignerBAseUse() {
        return VarAssigner_BaseUse;
    }

    public static void setVarAssignerBAseUse(SsiGen.Builder.VarAssigner<BaseUse> varAssignerBAseUse) {
        VarAssigner_BaseUse = varAssignerBAseUse;
    }

    /**
     * Subclass hook that creates the def for a flow from fromPL to toPL at a call. Here it is used
     * only for the key-to-keyset flow of a map put, with keysetOnly false, storing true and a null
     * base use.
     */
    protected abstract FunctionAnalyzer.TaintPassthroughDef mkPassthroughDef(
            ParameterLocation fromPL, ParameterLocation toPL,
            IRFunCall call, CallTarget target,
            PassthroughNode passthrough,
            @NotNull DataflowUse inUse, boolean keysetOnly,
            boolean storing, DefLocation loc,
            BaseUse baseUse);

    /**
     * Subclass hook that creates the def for a map flow: map to value for a get, value to map for
     * a put. The key is the constant key, or null when it is unknown.
     */
    protected abstract PartialUpdateDef mkMapDef(
            ParameterLocation fromPL, ParameterLocation toPL,
            ConstantValue key, IRFunCall call,
            CallTarget target,
            PassthroughNode passthrough,
            @NotNull DataflowUse inUse, DefLocation loc, BaseUse baseUse);

    /**
     * Strips array accesses and dereferences down to the root location. When the root is a temp
     * variable, null is returned. Otherwise the result is the location info of the original loc,
     * not of the root. For example, an array access on a dereference of a temp variable gives
     * null.
     */
    @Nullable
    protected static LocationInfo getReportable(IRLocation loc) {
        IRLocation tmploc = loc;
        while (tmploc instanceof IRArrayAccess || tmploc instanceof IRDereference) {
            if (tmploc instanceof IRArrayAccess) {
                tmploc = ((IRArrayAccess) tmploc).getBase();
            } else {
                tmploc = ((IRDereference) tmploc).getBase();
            }
        }

        if (tmploc instanceof IRVarAccess && ((IRVarAccess) tmploc).isTempVar()) {
            return null;
        } else {
            return loc.getLocationInfo();
        }
    }

    /**
     * Copies the call graph's targets into a new list and sorts it with CALL_SORT, so callers get
     * a stable order and can change the list without touching the call graph's own collection.
     */
    protected List<CallTarget> getCachedTargetsForCall(IRFunCall call) {
        List<CallTarget> tgts = backEnd.getCallGraphBuilder().getActualTargetsForCall(call);
        ArrayList<CallTarget> result = new ArrayList<>(tgts);
        Collections.sort(result, CALL_SORT);
        return result;
    }

    /**
     * Each analyzer gets its own profile, made from the model for this function context, and its
     * own debug Visit, created as an inner object of the model's debug.
     */
    public DataflowAnalyzer(FunMeta context, final IRFunDecl decl, BackEnd backEnd, TaintModel model) {
        this.decl = decl;
        this.context = context;
        this.backEnd = backEnd;
        this.model = model;
        this.tpnFactory = new TPNFactory();

        profile = model.makeProfile(context);
        debug = model.debug.new Visit();
    }

    /**
     * Picks the analyzer by the profile's operation type. Any other type gives null, and so does a
     * NoSuchArgumentException thrown while the constructor resolves the map, key or value
     * argument, so callers must check for null.
     */
    public MapCallAnalyzer mkMapCallAnalyzer(IRFunCall call, CallTarget target, MapFunctionProfile mapProf,
                                             boolean targetIsGenerated, TpaAliasingTracker tracker) {
        try {
            switch (mapProf.getOpType()) {
                case GET:
                    return new MapGetAnalyzer(call, target, targetIsGenerated, mapProf, tracker);
                case PUT:
                    return new MapPutAnalyzer(call, target, targetIsGenerated, mapProf, tracker);
                default:
                    break;
            }
        } catch (NoSuchArgumentException ignored) { // nop
        }

        return null;
    }

    /**
     * Returns the source info of the argument at parameter p; when the call has no such argument,
     * it falls back to the source info of the whole call.
     */
    protected static SourceLocation getCallSiteSourceLocation(IRFunCall callSite, ParameterLocation p) {
        try {
            return Parameter.getArgument(callSite, p.parameter).getSourceInfo();
        } catch (NoSuchArgumentException e) {
            return callSite.getSourceInfo();
        }
    }

    /**
     * Configured level that decides when a map operation with no constant key is skipped instead
     * of placed; ignoreMapOperation checks each level against the map's base location.
     */
    private enum MapKeysRequired {
        NEVER, STATICFILED, CLASSRULE, GLOBALS, ALWAYS;

        /**
         * Maps the configured string to a level, and any unrecognized string falls back to
         * CLASSRULE. Because a switch on a String throws on null, the configuration must return a
         * non-null value.
         */
        private static MapKeysRequired fromProperty() {
            switch (SkyCSharpConfig.getIgnoreMapOperationLevel()) {
                case "never":
                    return NEVER;
                case "staticFiled":
                    return STATICFILED;
                case "globals":
                    return GLOBALS;
                case "classrule":
                    return CLASSRULE;
                case "always":
                    return ALWAYS;
            }
            return CLASSRULE;
        }
    }

    /**
     * Handles a call that reads from a map. The value location valPL is defined from the map
     * location mapPL, and the function can only be a wrapper if it returns the result without
     * changing it.
     */
    private final class MapGetAnalyzer extends MapCallAnalyzer {

        /**
         * Walks a tree and counts two things for one variable declaration: every access to it, and
         * every return statement whose expression is exactly that variable.
         */
        private class VarUseCounter extends IRVisitorAdapter<Void, Void> {

            private final IRVarDecl varDecl;

            private int numUses = 0;

            private int numDirectReturns = 0;

            public VarUseCounter(IRVarDecl varDecl) {
                this.varDecl = varDecl;
            }

            @Override
            public Void visit(IRVarAccess node, Void data) {
                // Visits the children first, so accesses nested anywhere below this node are
                // counted too.
                super.visit(node, data);

                if (node.getResolvedDecl() == varDecl) {
                    ++numUses;
                }

                return null;
            }

            @Override
            public Void visit(IRReturnStmt node, Void data) {
                super.visit(node, data);

                IRExpression returnExpr = node.getExpression();

                if (returnExpr != null && returnExpr instanceof IRVarAccess &&
                        ((IRVarAccess) returnExpr).getResolvedDecl() == varDecl) {
                    ++numDirectReturns;
                }

                return null;
            }

            private IRVarDecl getVarDecl() {
                return varDecl;
            }

            public int getNumUses() {
                return numUses;
            }

            public void setNumUses(int numUses) {
                this.numUses = numUses;
            }

            public int getNumDirectReturns() {
                return numDirectReturns;
            }

            public void setNumDirectReturns(int numDirectReturns) {
                this.numDirectReturns = numDirectReturns;
            }
        }

        private MapGetAnalyzer(IRFunCall call, CallTarget target, boolean targetIsGenerated,
                               MapFunctionProfile mapProf, TpaAliasingTracker tracker) throws NoSuchArgumentException {
            super(call, target, targetIsGenerated, mapProf, tracker);
        }

        /**
         * Placing use-defs needs both the map location at the call site and the value's parameter
         * location; if either is null, the operation is counted as a failure.
         */
        @Override
        protected boolean placeUDSanityChecks() {
            if (mapL == null || valPL == null) {
                return false;
            } else {
                return true;
            }
        }

        /**
         * Adds a use of the map, through aliases when the map is a call argument or directly on
         * the unaliased tracker when it is a global. It then defines the value location at every
         * alias, with each def built from that one use.
         */
        @Override
        protected void placeUseDef() throws NoSuchArgumentException {
            final PassthroughNode ptn = getPassthroughNode();
            DataflowUse inUse;
            if (mapP instanceof MapParamLoc) {
                IRLocation mapExp = mapP.nstLocAtCallsite(call);
                DataflowUse u = tracker.addAliasedUse(
                        mapExp, mapPL.accessPath, pathUseBuilder, VAR_ASSIGNER_PATH_USE
                );
                // No location was found for the map argument, so nothing is placed, yet
                // placeUseDefChecked still goes on to report success.
                if (u == null) {
                    return;
                } else {
                    inUse = u;
                }
            } else {
                PathUse globalUse = new PathUse(mapL.accessPath);
                tracker.unaliased().addUse(mapL.base, globalUse, VAR_ASSIGNER_PATH_USE);
                inUse = globalUse;
            }

            // The tracker calls this once per def location, meaning the spelling location and each
            // alias, so each location gets its own def and all of them share inUse as input.
            DefBuilder<PartialUpdateDef> defBuilder = (loc, baseUse) -> {
                debug.def(() -> "MapGet " + call.getName() + "() " + valP + ":"
                        + loc + " <- " + mapPL + " : " + mapL + " @ " +
                        call.getSourceInfo().toShortString() + maprule.getRuleID());
                return mkMapDef(mapPL, valPL, key, call, tgt, ptn, inUse, loc, baseUse);
            };
            tracker.addAliasedDefs(call, targetFun, valPL, defBuilder);
        }

        /**
         * Builds a Retrieve profile for the wrapper. Its input is the chopped map path with the
         * lazy map key appended, so a map path that ended in the unknown map key now ends in the
         * lazy key instead.
         */
        @Override
        protected MapFunctionProfile generateWrapper(AccessPath choppedMap, @Nullable Reason<MapOpSubRule> rule) {
            ParameterLocation mapLazyPL =
                    new ParameterLocation(mapPL.parameter, choppedMap.compose(AccessPath.LAZY_MAP_KEY));
            SourceLocation where = getCallSiteSourceLocation(call, mapLazyPL);
            MapCallTPN tpn =
                    tpnFactory.mkMapCall(tgt, context, call, rule, mapLazyPL, valPL, where, subpath, null);
            return new MapFunctionProfile.Retrieve(mapR, keyR, opRuleValue(), maprule, tpn);
        }

        @Override
        protected boolean wrapperCandidateSpecificChecks() {

            // A get counts as wrapped only when its value goes to the return location and the
            // function returns the result variable unchanged.
            if (valPL.isReturn() && resultReturnedUnmodified()) {
                return true;
            }
            return false;
        }

        @Override
        protected MapOpType mapOpType() {
            return MapOpType.GET;
        }

        @Override
        protected MapParameter opRuleValue() {
            return valP;
        }

        /**
         * The result must be assigned straight to a variable. The whole function is then scanned,
         * and that variable needs at least one direct return plus exactly one other counted
         * access. For "r = get(m, k); return r;", numDirectReturns is 1, so the test holds only
         * when numUses is 2.
         */
        private boolean resultReturnedUnmodified() {
            IRFunCall baseCall;
            // An alternative call sits under its base call, so the assignment is looked for above
            // the base call.
            if (call instanceof IRAlternativeFunCall) {
                baseCall = (IRFunCall) call.getParent();
            } else {
                baseCall = call;
            }
            IRNode parent = baseCall.getParent();
            if (!(parent instanceof IRAssignmentStmt)) {
                return false;
            }

            IRLocation resultLoc = ((IRAssignmentStmt) parent).getLhs();
            if (!(resultLoc instanceof IRVarAccess)) {
                return false;
            }

            IRVarDecl resultDecl = ((IRVarAccess) resultLoc).getResolvedDecl();
            VarUseCounter resultUseCounter = new VarUseCounter(resultDecl);

            resultUseCounter.visit(decl, null);

            if (resultUseCounter.getNumDirectReturns() > 0 && (resultUseCounter.getNumUses() -
                    resultUseCounter.getNumDirectReturns() == 1)) {
                return true;
            }

            return false;
        }
    }

    /**
     * Handles a call that stores into a map. The map location is defined from the value, and when
     * the container rule has a keys function, the map's keyset is also defined from the key.
     */
    private final class MapPutAnalyzer extends MapCallAnalyzer {

        /**
         * Value argument traced back to the current function by resolveVal; while it is null, this
         * put cannot be a wrapper candidate.
         */
        private MapParameter valR = null;

        /**
         * Subpath from the Store profile for the key-to-keyset flow. It sets the keyset node's
         * rule and depth in the same way subpath does for the value flow.
         */
        private final TaintPath keysetSubpath;

        private MapPutAnalyzer(IRFunCall call, CallTarget target, boolean targetIsGenerated,
                               MapFunctionProfile mapProf, TpaAliasingTracker tracker) throws NoSuchArgumentException {
            super(call, target, targetIsGenerated, mapProf, tracker);
            this.keysetSubpath = ((Store) mapProf).getKeysetSubpath();
        }

        @Override
        protected boolean placeUDSanityChecks() {
            // A put needs both a map location and a value location at the call site.
            if (this.mapL == null || this.valL == null) {
                return false;
            } else {
                return true;
            }
        }

        @Override
        protected void placeUseDef() throws NoSuchArgumentException {
            // Value use-defs are placed first. If they return early because no value location
            // exists, the keyset use-defs are still placed.
            generateValueUseDefs();

            if (maprule.getContainer().isHasKeysFunction()) {
                generateKeyUseDefs();
            }
        }

        private void generateValueUseDefs() throws NoSuchArgumentException {
            DataflowUse inUse;
            // An argument value is used through its aliases at the parameter's path; a global
            // value is used directly at valL on the unaliased tracker.
            if (valP instanceof MapParamLoc) {
                IRLocation valExp = valP.nstLocAtCallsite(call);
                DataflowUse u = tracker.addAliasedUse(
                        valExp, valPL.accessPath, pathUseBuilder, VAR_ASSIGNER_PATH_USE
                );
                if (u == null) {
                    return;
                } else {
                    inUse = u;
                }
            } else {

                //	If this is a global map value.
                PathUse globalUse = new PathUse(valL.accessPath);
                tracker.unaliased().addUse(valL.base, globalUse, VAR_ASSIGNER_PATH_USE);
                inUse = globalUse;
            }

            final PassthroughNode ptn = getPassthroughNode();
            DefBuilder<PartialUpdateDef> defBuilder = (loc, baseUse) -> {
                debug.def(() -> "MapPut " + call.getName() + "() " + mapPL + " : "
                        + loc + " <- " + valP + " : " + valL + " @ " +
                        call.getSourceInfo().toShortString() + maprule.getRuleID());
                return mkMapDef(valPL, mapPL, key, call, tgt, ptn, inUse, loc, baseUse);
            };
            // Defines mapPL, which includes the constant key when one is known, at the spelling
            // location and every alias of the map argument.
            tracker.addAliasedDefs(call, targetFun, mapPL, defBuilder);
        }

        /**
         * Places a use of the key in the same way as for the value, then defines the map's keyset
         * location from it as a plain passthrough that carries the keyset subpath.
         */
        private void generateKeyUseDefs() throws NoSuchArgumentException {
            ParameterLocation keyPL = keyP.asParameterLocation();
            Location keyL = keyP.locAtCallsite(call, tracker.getAliasAnalyzer());
            DataflowUse keyUse;

            if (keyP instanceof MapParamLoc) {
                IRLocation keyExp = keyP.nstLocAtCallsite(call);
                DataflowUse u = tracker.addAliasedUse(
                        keyExp, keyPL.accessPath, pathUseBuilder, VAR_ASSIGNER_PATH_USE
                );
                if (u == null) {
                    return;
                } else {
                    keyUse = u;
                }
            } else { // if this is a global map key.
                PathUse keyGlobalUse = new PathUse(keyL.accessPath);
                tracker.unaliased().addUse(keyL.base, keyGlobalUse, VAR_ASSIGNER_PATH_USE);
                keyUse = keyGlobalUse;
            }

            final PassthroughNode keysetPtn = getKeysetPassthroughNode();
            final ParameterLocation keysetPL = mapP.asKeysetParameterLocation();
            // The base use supplied by the tracker is ignored here, and null is passed to
            // mkPassthroughDef as the base use.
            DefBuilder<PartialUpdateDef> keysetDefBuilder = (loc, ignored) -> {
                debug.def(() -> "MapKeysetPut " + call.getName() + "() " + keysetPL +
                        " : " + loc + " <- " + keyPL + " : " + keyL + " @ " +
                        call.getSourceInfo().toShortString() + maprule.getRuleID());
                return mkPassthroughDef(keyPL, keysetPL, call, tgt, keysetPtn, keyUse, false, true, loc, null);
            };

            tracker.addAliasedDefs(call, targetFun, keysetPL, keysetDefBuilder);
        }

        /**
         * Builds a Store profile with two nodes: value into the map's lazy-key path, and key into
         * the map's keyset path. Both paths are built on the same chopped map path, so they refer
         * to the same map.
         */
        @Override
        protected MapFunctionProfile generateWrapper(AccessPath choppedMap, @Nullable Reason<MapOpSubRule> rule) {
            final ParameterLocation mapLazyPL =
                    new ParameterLocation(mapPL.parameter, choppedMap.compose(AccessPath.LAZY_MAP_KEY));
            final ParameterLocation keysetPL =
                    new ParameterLocation(mapPL.parameter, choppedMap.compose(AccessPath.MAP_KEY_SET));
            final ParameterLocation keyPL = keyP.asParameterLocation();
            SourceLocation valWhere = getCallSiteSourceLocation(call, valPL);
            SourceLocation keyWhere = getCallSiteSourceLocation(call, keyPL);
            MapCallTPN tpn =
                    tpnFactory.mkMapCall(tgt, context, call, rule, valPL, mapLazyPL, valWhere, subpath, null);
            InOutCallTPN keysetTpn =
                    tpnFactory.mkInOutCall(tgt, context, call, rule, keyPL, keysetPL, keyWhere, keysetSubpath, false);
            return new Store(mapR, keyR, opRuleValue(), maprule, tpn, keysetTpn);
        }

        @Override
        protected boolean wrapperCandidateSpecificChecks() {

            // The generated Store needs a value traced back to the current function; without one,
            // the put is never treated as a wrapper.
            if (valR != null) {
                return true;
            }
            return false;
        }

        /**
         * Must run after the base method, because valPL and valL are set there; analyze calls it
         * before analyzeOperation, which reads valR.
         */
        @Override
        protected void resolveVal() {
            super.resolveVal();
            valR = valP.unwindToWrapper(call, tracker.getAliasAnalyzer());
        }

        @Override
        protected MapOpType mapOpType() {
            return MapOpType.PUT;
        }

        /**
         * For a put, the profile's value argument is the traced valR. This is what
         * mapProfileMatchesCandidate compares and what the generated Store records.
         */
        @Override
        protected MapParameter opRuleValue() {
            return valR;
        }

        /**
         * Keyset flows always have full confidence and never alias, unlike the value flow, whose
         * confidence drops when the key is unresolved.
         */
        private PassthroughNode getKeysetPassthroughNode() {
            return new PassthroughNode() {

                @Override
                public TaintPath getSubPath() {
                    return keysetSubpath;
                }

                // With no subpath the node carries the map rule itself at depth 0; otherwise it
                // has no rule and sits one level above the subpath, so a subpath of depth 2 gives
                // depth 3.
                @Override
                public SKYRule getRule() {
                    return keysetSubpath == TaintPath.getEMPTYPATH() ? maprule : null;
                }

                @Override
                public TaintFlagTransformation getFlagOps() {
                    return TaintFlagTransformation.NOOP_SEQUENCE;
                }

                @Override
                public float getConfidence() {
                    return 1.0F;
                }

                @Override
                public int getDepth() {
                    return keysetSubpath == TaintPath.getEMPTYPATH() ? 0 : keysetSubpath.getDepth() + 1;
                }

                @Override
                public boolean isAliasing() {
                    return false;
                }
            };
        }
    }

    /**
     * Shared driver for one map call. The constructor resolves the profile's map, key and value
     * arguments at the target. analyze then resolves key, map and value in that order and either
     * places use-defs, makes a wrapper, or skips the call. The boolean result tells the caller
     * whether the call was handled.
     */
    public abstract class MapCallAnalyzer {

        protected final IRFunCall call;

        protected final FunMeta targetFun;

        protected final boolean targetIsGenerated;

        @NotNull
        protected final MapParameter mapP;

        @NotNull
        protected final MapParameter valP;

        protected final MapOpSubRule maprule;

        protected final CallTarget tgt;

        protected final TpaAliasingTracker tracker;

        /**
         * Set by resolveMap; includes the constant key when resolveKey found one.
         */
        protected ParameterLocation mapPL = null;

        protected Location mapL = null;

        /**
         * Constant key from resolveKey, or null when the key is not constant. A null key lowers
         * the flow's confidence, turns off aliasing, and is the only case where the call may
         * become a wrapper or be ignored.
         */
        protected ConstantValue key = null;

        protected ParameterLocation valPL = null;

        @NotNull
        protected final MapParameter keyP;

        protected final TaintPath subpath;

        /**
         * Map argument traced back to the current function; keyR below is the same for the key.
         * Both being non-null is the first condition for a wrapper.
         */
        protected MapParameter mapR = null;

        protected MapParameter keyR = null;

        protected Location valL = null;

        protected MapCallAnalyzer(IRFunCall call, CallTarget target, final boolean targetIsGenerated,
                                  MapFunctionProfile mapProf, TpaAliasingTracker tracker) throws NoSuchArgumentException {
            this.call = call;
            this.tgt = target;
            this.targetFun = target.getTarget();
            this.targetIsGenerated = targetIsGenerated;
            this.tracker = tracker;
            // A missing argument at the target throws NoSuchArgumentException out of the
            // constructor, and mkMapCallAnalyzer turns that into null.
            this.mapP = mapProf.getMapArg().resolveAt(target);
            this.valP = mapProf.getValueArg().resolveAt(target);
            this.keyP = mapProf.getKeyArg().resolveAt(target);
            this.subpath = mapProf.getSubPath();
            this.maprule = mapProf.getRule();
        }

        /**
         * The order matters: resolveMap reads the key that resolveKey set, and analyzeOperation
         * reads everything resolved before it.
         */
        public final boolean analyze() {

            // When checkSimpleConditional rejects the rule at this call, the call is reported as
            // unanalyzed before anything is resolved.
            if (!FunctionAnalyzer.checkSimpleConditional(maprule, call)) {
                return fail();
            }

            resolveKey();

            resolveMap();

            resolveVal();

            return analyzeOperation();

        }

        /**
         * Logs and counts each unanalyzed source location once across all instances, and always
         * returns false, so callers can return its result directly.
         */
        protected boolean fail() {

            String loc = call.getSourceInfo().toString();

            if (UNANALYZABLE_MAP_OPS.add(loc)) {
                MessageManager.log("Unanalyzed map operation: " + loc + ": " + call.getName());
                Timer.incrementCounter("MapOperations.Skipped");
            }

            return false;
        }

        /**
         * A NoSuchArgumentException part-way through placeUseDef is reported as failure; uses and
         * defs added before the exception are not removed here.
         */
        protected final boolean placeUseDefChecked() {
            if (!placeUDSanityChecks()) {
                return fail();
            }

            try {
                placeUseDef();
                return success();
            } catch (NoSuchArgumentException ignored) { // nop
            }

            return fail();
        }

        protected abstract void placeUseDef() throws NoSuchArgumentException;

        protected abstract boolean placeUDSanityChecks();

        /**
         * With no constant key, wrapper detection comes first and ignoring comes second, so a map
         * that would be ignored can still make the function a wrapper.
         */
        protected boolean analyzeOperation() {
            // A constant key lets the use-defs be placed directly.
            if (key != null) {
                return placeUseDefChecked();
            }

            // makeWrapper places no uses or defs for this call; it only records the wrapper, and
            // sets the map profile if none exists yet.
            if (wrapperCandidate()) {
                makeWrapper();
                return success();
            } else if (ignoreMapOperation()) {
                return fail();
            } else {
                // Place use-defs normally as if it was not a wrapper candidate.
                return placeUseDefChecked();
            }
        }

        protected void resolveVal() {
            valPL = valP.asParameterLocation();
            valL = valP.locAtCallsite(call, tracker.getAliasAnalyzer());
        }

        /**
         * Every handled path goes through here; with a generated target the result is false even
         * though use-defs or a wrapper were made.
         */
        protected final boolean success() {
            //	A generated target is never reported as handled.
            if (ENABLE_WRAPPER_DETECTION && targetIsGenerated) {
                return false;
            } else {
                return true;
            }
        }

        /**
         * Depends on key, so resolveKey must run first. makeWrapper, which is reached only with a
         * null key, asserts that the resulting mapPL path ends in the unknown map key.
         */
        protected void resolveMap() {
            mapL = mapP.locAtCallsite(call, tracker.getAliasAnalyzer(), key);
            mapPL = mapP.asMapParameterLocation(key);
            mapR = mapP.unwindToWrapper(call, tracker.getAliasAnalyzer());
        }

        //	All conditions must hold for the current function to be treated
        //	as a wrapper around the map operation.
        private boolean wrapperCandidate() {

            // Beyond the traced map and key, the key must be a positional parameter, the current
            // function must not be variadic, and any map profile already set on the function must
            // describe this same operation.
            if (ENABLE_WRAPPER_DETECTION && mapR != null && keyR != null && keyR.isPositionalParameter() &&
                    !context.isVarArg() && (ENABLE_NESTED_WRAPPERS || !targetIsGenerated) &&
                    mapProfileMatchesCandidate() && wrapperCandidateSpecificChecks()) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Only the first wrapped operation sets the profile. Later ones have already been checked
         * by mapProfileMatchesCandidate to match it, so they only log.
         */
        private void makeWrapper() {

            if (!profile.hasMapRule()) {
                AccessPath ap = mapPL.accessPath;
                assert ap.getTail() == AccessPath.UNKNOWN_MAP_KEY;
                // The rule reason is kept only when there is no subpath; with a subpath, null is
                // passed to generateWrapper.
                Reason<MapOpSubRule> rule = subpath == TaintPath.getEMPTYPATH() ? RuleReason.mk(maprule) : null;
                profile.setMapProfile(generateWrapper(ap.chopTail(), rule), debug);
            }

            debug.def(() -> "Wrapper: " + context.getSimpleName() + " wraps: " + call.getName());

            // The set add succeeds only the first time a function is seen, so each wrapper is
            // counted and logged once.
            if (WRAPPERS.add(context.getUniqueName())) {
                Timer.incrementCounter("Wrappers");
                MessageManager.logVerbose("Wrapper identified: " +
                        call.getSourceInfo() + ": " +
                        context.getSimpleName() + " wraps " + call.getName());
            }
        }

        protected abstract MapFunctionProfile generateWrapper(AccessPath choppedMap,
                @Nullable Reason<MapOpSubRule> rule);

        /**
         * When the function has no map profile yet, any candidate matches. Otherwise the operation
         * type and all three arguments must be equal to those already recorded.
         */
        private boolean mapProfileMatchesCandidate() {

            if (profile.hasMapRule()) {
                MapFunctionProfile mapProfile = profile.getMapRuleProfile();
                if (mapProfile.getOpType() != mapOpType() ||
                        !mapProfile.getMapArg().equals(mapR) ||
                        !mapProfile.getKeyArg().equals(keyR) ||
                        !mapProfile.getValueArg().equals(opRuleValue())) {
                    return false;
                }
            }

            return true;
        }

        protected abstract boolean wrapperCandidateSpecificChecks();

        /**
         * Runs first in analyze, because key feeds resolveMap and every later decision.
         */
        protected void resolveKey() {
            keyR = keyP.unwindToWrapper(call, tracker.getAliasAnalyzer());
            key = keyP.constValue(tgt);
        }

        /**
         * Reached only with a non-constant key. When the map traces back to a global, its own
         * location is checked instead of the call-site one. NEVER never skips and ALWAYS always
         * skips. STATICFILED skips static-field maps, CLASSRULE skips singleton maps, and GLOBALS
         * skips any base that has storage meta.
         */
        private boolean ignoreMapOperation() {

            Location mapRL = mapL;

            if (mapR != null && mapR.isGlobal()) {
                mapRL = mapR.locAtCallsite(call, tracker.getAliasAnalyzer());
            }

            if (key == null) {
                switch (MAPKEYS_REQUIRED) {
                    case NEVER:
                        return false;
                    case STATICFILED:
                        if (mapRL != null && mapRL.base instanceof NstSpliceSsi.StaticFieldLoc) {
                            return true;
                        }
                        break;
                    case CLASSRULE:
                        if (mapRL != null && mapRL.base instanceof NstSpliceSsi.SingletonLoc) {
                            return true;
                        }
                        break;
                    case GLOBALS:
                        if (mapRL != null && mapRL.base.getStorageMeta() != null) {
                            return true;
                        }
                        break;
                    case ALWAYS:
                        return true;
                    default:
                        break;
                }
            }

            return false;
        }

        protected abstract MapOpType mapOpType();

        protected abstract MapParameter opRuleValue();

        /**
         * Node describing the map flow. A constant key gives full confidence and aliasing; an
         * unknown key gives the reduced DATAFLOW_MAP_KEY_UNRESOLVED confidence and no aliasing.
         * With no subpath it carries the map rule at depth 0; otherwise its depth is the subpath
         * depth plus one.
         */
        protected final PassthroughNode getPassthroughNode() {
            return new PassthroughNode() {

                @Override
                public TaintPath getSubPath() {
                    return subpath;
                }

                @Override
                public SKYRule getRule() {
                    return subpath == TaintPath.getEMPTYPATH() ? maprule : null;
                }

                @Override
                public TaintFlagTransformation getFlagOps() {
                    return TaintFlagTransformation.NOOP_SEQUENCE;
                }

                @Override
                public float getConfidence() {
                    return key == null ?
                            ConfidenceFactor.DATAFLOW_MAP_KEY_UNRESOLVED.getValue() :
                            ConfidenceFactor.UNITY.getValue();
                }

                @Override
                public int getDepth() {
                    return subpath == TaintPath.getEMPTYPATH() ? 0 : subpath.getDepth() + 1;
                }

                @Override
                public boolean isAliasing() {
                    return key != null;
                }

            };
        }

    }

    /**
     * Front end for the use-def finder. It turns IR locations into base locations through the
     * alias analyzer and hands them to the nested BufferingTracker, whose defs reach SSI only when
     * flush is called.
     */
    public class AliasingTracker {

        protected final AliasAnalyzer aa;

        protected final BufferingTracker nested;

        public AliasingTracker(AliasAnalyzer aa, BufferingTracker nested) {
            this.aa = aa;
            this.nested = nested;
        }

        public BufferingTracker unaliased() {
            return nested;
        }

        public final <U extends DataflowUse> DataflowUse addAliasedUse(IRLocation loc, UseBuilder<U> useBuilder,
                                                                       SsiGen.Builder.VarAssigner<? super U> varAssigner) {
            return addAliasedUse(loc, AccessPath.IDENTITY, useBuilder, varAssigner);
        }

        /**
         * Places exactly one use. A forced global alias wins, and only the first one is used;
         * otherwise the spelling location is used. Null means neither exists and nothing was
         * placed, so callers must check for it.
         */
        @Nullable
        public final <U extends DataflowUse> DataflowUse addAliasedUse(IRLocation loc, AccessPath path,
                                                                       UseBuilder<U> useBuilder, SsiGen.Builder.VarAssigner<? super U> varAssigner) {
            assert (loc != null);
            Location spellingLoc = aa.getSpellingLoc(loc, path);

            Collection<AliasByRule<?>> aliases =
                    (Collection<AliasByRule<?>>) (Collection) aa.getForcedGlobalAliasLocs(loc, path, spellingLoc);

            if (!aliases.isEmpty()) {
                // Prefer global aliases over original.
                Location globalLoc = aliases.iterator().next().getLoc();
                U globalUse = useBuilder.build(globalLoc);
                nested.addUse(globalLoc.base, globalUse, varAssigner);
                return globalUse;
            } else if (spellingLoc == null) {
                return null;
            } else {
                U spellingUse = useBuilder.build(spellingLoc);
                nested.addUse(spellingLoc.base, spellingUse, varAssigner);
                return spellingUse;
            }
        }

        public final <D extends DataflowDef> void addAliasedDefs(IRLocation defLoc, DefBuilder<D> defBuilder) {
            addAliasedDefs(defLoc, AccessPath.IDENTITY, defBuilder);
        }

        /**
         * Defines the spelling location and every alias, so a write through one name is seen
         * through all the others; defBuilder makes a separate def for each location.
         */
        public final <D extends DataflowDef> void addAliasedDefs(IRLocation defLoc,
                                                                 AccessPath path, DefBuilder<D> defBuilder) {
            assert (defLoc != null);

            // A null spelling location is skipped inside addDef, but the aliases are still
            // defined.
            Location spellingLoc = aa.getSpellingLoc(defLoc, path);
            addDef(spellingLoc, defBuilder);

            List<AliasAnalyzer.Alias> aliases = aa.getAliasLocs(defLoc, path, spellingLoc);
            for (DefLocation aliasLoc : aliases) {
                addDef(aliasLoc, defBuilder);
            }
        }

        /**
         * Puts a BaseUse on the base before building the def. The use goes straight to SSI while
         * the def is buffered until flush, so the use sees the base's value from before this
         * statement, which partial and weak updates pass on.
         */
        public final <D extends DataflowDef> void addDef(DefLocation defLoc, DefBuilder<D> defBuilder) {
            if (defLoc == null) {
                return;
            }

            final Location loc = defLoc.getLoc();
            if (loc == null) {
                return;
            }

            BaseUse base = new BaseUse();

            nested.addUse(loc.base, base, getVarAssignerBAseUse());

            D def = defBuilder.build(defLoc, base);

            nested.addDef(loc.base, def, SsiGen.Builder.VarAssigner.VAR_ASSIGNER_DISCARDING);
        }

        public void flush() {
            nested.flush();
        }

        public AliasAnalyzer getAliasAnalyzer() {
            return aa;
        }
    }

    /**
     * Holds the alias analyzer built for the function and a map from each read IR location to its
     * use; the finished DataflowSsi receives this map so the resolver can resolve a location
     * through its recorded use.
     */
    public static abstract class AbstractDataflowSsiBuilder<R extends DataflowSsi, T extends AliasingTracker>
            extends NstSpliceSsi.AbstractNstSsiBuilder<R, T> {

        private final AliasAnalyzer aa;

        protected final Map<IRLocation, DataflowUse> dfreads;

        protected AbstractDataflowSsiBuilder(IRFunDecl decl, String name, ProfileCache cache, Debug.Visit debug) {
            super(decl, name);
            // One alias analyzer per builder, made from the function's meta; DataflowSsiBuilder
            // passes a null cache.
            this.aa = AliasAnalyzer.mk(decl.findFunMeta(), decl, true, cache, debug);
            this.dfreads = new HashMap<>();
        }

        public AliasAnalyzer getAliasAnalyzer() {
            return aa;
        }

        /**
         * A null location or use is ignored, and a second read of the same location replaces the
         * first.
         */
        public void addRead(IRLocation loc, DataflowUse use) {
            if (loc != null && use != null) {
                dfreads.put(loc, use);
            }
        }

    }

    public class DataflowSsiBuilder extends AbstractDataflowSsiBuilder<DataflowSsi, AliasingTracker> {

        public DataflowSsiBuilder(IRFunDecl decl) {
            super(decl, "Dataflow SSI Builder", null, DataflowAnalyzer.this.debug);
        }

        public DataflowSsiBuilder(IRFunDecl decl, String name) {
            super(decl, name, null, DataflowAnalyzer.this.debug);
        }

        @Override
        protected NstUseDefFinder getUseDefFinder(AliasingTracker tracker) {
            return new DataflowUseDefFinder<>(this, tracker);
        }

        @Override
        public AliasingTracker mkTracker(SsiGen.Builder.Tracker<BaseLoc> nested) {
            // Each tracker wraps the nested SSI tracker in its own new BufferingTracker, so
            // buffered defs are never shared between trackers.
            return new AliasingTracker(getAliasAnalyzer(), new BufferingTracker(nested));
        }

        @Override
        public DataflowSsi finish(BlockMap<Map<BaseLoc, Ssi.Join>> joinMap,
                                  BlockMap<Map<BaseLoc, Ssi.Fork>> forkMap) {
            return new DataflowSsi(joinMap, forkMap, dfreads);
        }

    }

    /**
     * Def on a location reached directly or through an alias. For each input chain it converts the
     * chain, composes it with the def path, and, for a non-temp alias that did not come from a
     * rule, wraps it in an AliasNode.
     */
    public abstract class AliasableDef extends DataflowDef {

        private final DefLocation loc;

        protected AliasableDef(DefLocation loc) {
            this.loc = loc;
        }

        public final Location getDefLoc() {
            return loc.getLoc();
        }

        public final AccessPath getDefPath() {
            return loc.getPath();
        }

        public final Location getSpellingLoc() {
            return loc.getSpellingLoc();
        }

        public final DefLocation getDefLocationObject() {
            return loc;
        }

        /**
         * Only aliases from the alias analysis that are not temps are recorded in the chain;
         * direct defs, rule aliases and temp aliases return prev unchanged.
         */
        public DefChainNode wrapAliasNode(DefChainNode prev) throws NoFlowException {
            if (!loc.isAlias()) {
                return prev;
            }

            Alias alias = (Alias) Util.cast(loc);

            if (alias instanceof AliasByRule) {
                return prev;
            }

            if (alias.isNonTemp()) {
                return resolver.mkAliasNode(prev, alias, getWhere());
            } else {
                return prev;
            }
        }

        /**
         * For each input node: convert it with toChainNode, compose it with the def path unless
         * that path is IDENTITY, then apply wrapAliasNode, so an alias node always ends up
         * outermost.
         */
        @Override
        protected List<DefChainNode> resolveDefFlow(
                List<DefChainNode> in) {
            final AccessPath defPath = getDefPath();
            return new ChainNodeBuilder() {
                @Override
                public DefChainNode build(DefChainNode prev)
                        throws NoFlowException {
                    prev = toChainNode(prev);

                    if (defPath != AccessPath.IDENTITY) {
                        prev = resolver.new Compose(prev, defPath.withAliasBarrier());
                    }

                    return wrapAliasNode(prev);
                }
            }.apply(in);
        }

        protected abstract DefChainNode toChainNode(DefChainNode prev) throws NoFlowException;

        protected abstract SourceLocation getWhere();

    }

    /**
     * Resolution happens in two steps: resolveInput finds the chains that flow into the def, and
     * resolveDefFlow transforms them into the def's output chains.
     */
    public abstract static class DataflowDef extends DefC {

        public List<DefChainNode> resolve(Ssi.Var var) {

            List<DefChainNode> inputNodes = resolveInput(var);

            return resolveDefFlow(inputNodes);
        }

        protected abstract List<DefChainNode> resolveInput(Var var);

        protected abstract List<DefChainNode> resolveDefFlow(List<DefChainNode> in);

    }

    /**
     * Called by AliasingTracker.addDef with one def location and the BaseUse placed just before
     * the def.
     */
    public interface DefBuilder<D extends DefC> {

        D build(DefLocation defLocation, BaseUse baseUse);

    }

    /**
     * Stands for several defs of one base at the same statement, as made by
     * BufferingTracker.flush. Its input is the union of what each def resolves to for the
     * variable, and it passes that union on unchanged.
     */
    public class DataflowJoinDef extends DataflowDef {

        private final List<DefC> defs;

        public DataflowJoinDef(Collection<DefC> defs) {
            // Copied into an unmodifiable list, so later changes to the passed collection do not
            // affect the join.
            this.defs = Collections.unmodifiableList(new ArrayList<>(defs));
        }

        @Override
        public List<DefChainNode> resolveInput(Var var) {
            List<DefChainNode> result = new ArrayList<>();

            for (DefC def : defs) {
                result.addAll(resolver.resolveDefsI(def, var));
            }

            return result;
        }

        @Override
        public List<DefinitionResolver.DefChainNode> resolveDefFlow(List<DefinitionResolver.DefChainNode> input) {
            return input;
        }

    }

    /**
     * Def for an assignment lhs = rhs. Its input chains come from resolving rhs, and each one is
     * wrapped in an AssignNode for this def.
     */
    public class AssignDef extends PartialUpdateDef {

        private final IRLocation lhs;

        private final IRExpression rhs;

        public AssignDef(IRLocation lhs, IRExpression rhs, DefLocation lhsLoc, BaseUse bypassUse) {
            super(lhsLoc, bypassUse);
            this.lhs = lhs;
            this.rhs = rhs;
        }

        public IRLocation getLhs() {
            return lhs;
        }

        public IRExpression getRhs() {
            return rhs;
        }

        /**
         * The variable is not needed, because the input depends only on the right-hand side
         * expression.
         */
        @Override
        protected List<DefinitionResolver.DefChainNode> resolveInput(Var unused) {
            return resolver.resolve(rhs);
        }

        @Override
        protected DefChainNode toChainNode(DefChainNode prev) throws NoFlowException {
            return resolver.mkAssignNode(prev, this);
        }

        @Override
        protected SourceLocation getWhere() {
            return lhs.getSourceInfo();
        }

    }

    /**
     * Def that may write only part of a location. When it does, the old value of the base, read
     * through baseUse, is passed on as well, except for the parts the write overwrites.
     */
    public abstract class PartialUpdateDef extends AliasableDef {

        private final BaseUse baseUse;

        protected PartialUpdateDef(DefLocation loc, BaseUse baseUse) {
            super(loc);
            this.baseUse = baseUse;
        }

        /**
         * Paths are compared by reference with IDENTITY; any other path means only part of the
         * base is written.
         */
        public boolean isPartialDef() {
            if (getDefPath() != AccessPath.IDENTITY) {
                return true;
            } else {
                return false;
            }
        }

        public boolean isCompleteDef() {
            if (getDefPath() == AccessPath.IDENTITY) {
                return true;
            } else {
                return false;
            }
        }

        public BaseUse getPrevUse() {
            return baseUse;
        }

        /**
         * A write is weak when any element selector has an unknown index, or when the path ends in
         * a dereference in C source. After a weak write every old chain stays valid, because the
         * write may not have hit it.
         */
        private boolean isWeakUpdate() {
            for (AccessPath.Selector sel : (Iterable<? extends AccessPath.Selector>) getDefPath()) {
                if (sel instanceof AccessPath.ElementSelector) {
                    AccessPath.ElementSelector aSel = (AccessPath.ElementSelector) sel;
                    if (!aSel.isKnown()) {
                        return true;
                    }
                }
            }
            if (getDefPath().getTail() == AccessPath.DEREFERENCE &&
                    context.getSourceLanguage().isC()) {
                // In C a write through a trailing dereference is a weak update.
                return true;
            }
            return false;
        }

        /**
         * Old-base chains are added to the result first, followed by the chains from the def's own
         * input.
         */
        @Override
        public List<DefChainNode> resolve(Ssi.Var var) {
            List<DefChainNode> result = new ArrayList<>();

            if (baseUse != null && requiresBaseFlowResolution()) {
                List<DefChainNode> bypassInNodes = resolveBaseUse();
                resolveBaseFlow(result, bypassInNodes);
            }

            result.addAll(super.resolve(var));
            return result;
        }

        protected List<DefChainNode> resolveBaseUse() {
            return resolver.resolve(baseUse);
        }

        /**
         * A complete write adds no old chains. For a strong partial write, an old chain whose
         * composition the write kills gives no flow, a chain for which isMoreSpecificPath holds
         * gets a KillField for the written path, and any other chain passes through as it is.
         */
        protected void resolveBaseFlow(List<DefChainNode> result, List<DefChainNode> in) {
            final AccessPath defPath = getDefPath();

            if (defPath != AccessPath.IDENTITY) {

                if (isWeakUpdate()) {
                    result.addAll(in);
                } else {
                    new ChainNodeBuilder() {
                        @Override
                        public DefChainNode build(DefChainNode prev) throws NoFlowException {
                            if (DefinitionResolver.kills(defPath, prev.getComposition())) {
                                throw DefinitionResolver.NFE;
                            } else if (DefinitionResolver.isMoreSpecificPath(defPath, prev.getComposition())) {
                                return resolver.new KillField(prev, defPath);
                            } else {
                                return prev;
                            }
                        }
                    }.apply(in, result);
                }
            }
        }

        protected boolean requiresBaseFlowResolution() {
            return isPartialDef();
        }

    }

    /**
     * Def that adds to its location without removing anything: the old base chains are always
     * passed on in full, even for a complete write.
     */
    public abstract class AdditiveDef extends PartialUpdateDef {

        public AdditiveDef(DefLocation defLoc, BaseUse baseUse) {
            super(defLoc, baseUse);
        }

        @Override
        protected final boolean requiresBaseFlowResolution() {
            return true;
        }

        @Override
        protected final void resolveBaseFlow(List<DefChainNode> result, List<DefChainNode> in) {
            result.addAll(in);
        }

    }

    public abstract static class DataflowUse extends UseC {

        public abstract List<DefinitionResolver.DefChainNode> resolve();

    }

    /**
     * Use of a def's base just before the def. Its variable is set by the BaseUse assigner during
     * SSI building and read when resolving, which returns every def reaching the base with no path
     * extraction.
     */
    public class BaseUse extends DataflowUse {

        private Var var = null;

        public Var getVar() {
            return var;
        }

        public void setVar(Var var) {
            this.var = var;
        }

        @Override
        public List<DefinitionResolver.DefChainNode> resolve() {
            return resolver.resolveDefs(this, var);
        }

    }

    /**
     * Use of an access path inside a base: it finds the defs reaching the base through var, then
     * extracts path from each of those chains.
     */
    public class PathUse extends DataflowUse {

        protected final AccessPath path;

        protected Ssi.Var var;

        public PathUse(AccessPath path) {
            this.path = path;
        }

        @Override
        public List<DefinitionResolver.DefChainNode> resolve() {
            return resolver.new ExtractBuilder(path).apply(
                    resolver.resolveDefs(this, var)
            );
        }

        /**
         * Called by VAR_ASSIGNER_PATH_USE while SSI is built; var stays null until then.
         */
        void setVar(Ssi.Var var) {
            this.var = var;
        }

    }

    /**
     * Passes uses through at once but holds defs and empty defs for each base until flush, so the
     * defs placed for one statement are emitted together, after that statement's uses.
     */
    public class BufferingTracker implements SsiGen.Builder.Tracker<BaseLoc> {

        private final SsiGen.Builder.Tracker<BaseLoc> tracker;

        private final Set<BaseLoc> emptyDefs;

        protected final GMultiMap<BaseLoc, DefC> defsByBaseLoc;

        public BufferingTracker(SsiGen.Builder.Tracker<BaseLoc> nestedTracker) {
            tracker = nestedTracker;
            emptyDefs = new HashSet<>();
            defsByBaseLoc = new GMultiMap.Linked<>();
        }

        @Override
        public <D extends DefC> void addDef(BaseLoc loc, D def, SsiGen.Builder.VarAssigner<? super D> assigner) {
            defsByBaseLoc.putIntoCollection(loc, def);
        }

        @Override
        public <U extends UseC> void addUse(BaseLoc loc, U use, SsiGen.Builder.VarAssigner<? super U> assigner) {
            tracker.addUse(loc, use, assigner);
        }

        /**
         * Empty defs are only collected here; emitDefs drops those whose base also received a real
         * def.
         */
        @Override
        public void addDef(BaseLoc loc) {
            emptyDefs.add(loc);
        }

        @Override
        public void dumpAll() {
            tracker.dumpAll();
        }

        /**
         * Emits one def per base: a single def as it is, two or more merged into a
         * DataflowJoinDef. For example, a base reached through both the spelling location and an
         * alias gets one join holding two defs.
         */
        public void flush() {

            Map<BaseLoc, DefC> joinedDefsByBaseloc = new LinkedHashMap<>();

            for (Map.Entry<BaseLoc, Collection<DefC>> entry : defsByBaseLoc.entrySet()) {
                Collection<DefC> defs = entry.getValue();

                DefC def;
                if (defs.size() == 1) {
                    def = defs.iterator().next();
                } else {
                    def = new DataflowJoinDef(defs);
                }

                joinedDefsByBaseloc.put(entry.getKey(), def);
            }

            emitDefs(joinedDefsByBaseloc);
        }

        protected final void emitDefs(Map<BaseLoc, DefC> defJoinsByBaseloc) {
            // A base that has a real def is not also given an empty def.
            emptyDefs.removeAll(defJoinsByBaseloc.keySet());
            emptyDefs.forEach((baseLoc) -> tracker.addDef(baseLoc));
            for (Map.Entry<BaseLoc, DefC> entry : defJoinsByBaseloc.entrySet()) {
                DefC def = entry.getValue();
                tracker.addDef(entry.getKey(), def, SsiGen.Builder.VarAssigner.VAR_ASSIGNER_DISCARDING);
            }

            // Both buffers are cleared so the next statement starts empty.
            emptyDefs.clear();
            defsByBaseLoc.clear();
        }

    }

    /**
     * Receives callbacks from the SSI walk. Each assign, read or call places its uses and defs on
     * the tracker and then flushes, so the defs of one statement are emitted together.
     */
    public class DataflowUseDefFinder<T extends AliasingTracker> extends NstUseDefFinder {

        private final AbstractDataflowSsiBuilder<DataflowSsi, T> builder;

        private final T tracker;

        protected DataflowUseDefFinder(AbstractDataflowSsiBuilder<DataflowSsi, T> builder, T tracker) {
            this.builder = builder;
            this.tracker = tracker;
        }

        protected T getTracker() {
            return tracker;
        }

        @Override
        public final void assign(IRLocation lhs, IRExpression rhs) {
            // Index reads nested in the left-hand side are placed before the assignment's defs, so
            // they see values from before this statement.
            doNestedExprs(lhs);
            doAssign(lhs, rhs);
            tracker.flush();
        }

        protected void doAssign(final IRLocation lhs, final IRExpression rhs) {
            tracker.addAliasedDefs(lhs, (loc, bypassUse) -> mkAssignDef(lhs, rhs, loc, bypassUse));
        }

        protected AssignDef mkAssignDef(IRLocation lhs, IRExpression rhs, DefLocation lhsLoc, BaseUse bypassUse) {
            return new AssignDef(lhs, rhs, lhsLoc, bypassUse);
        }

        @Override
        public final void read(final IRLocation loc) {
            doNestedExprs(loc);
            doRead(loc);
            tracker.flush();
        }

        /**
         * When an indexed access is the operand of a REF operator, the use is placed on its base
         * instead; the use is still recorded under the original location.
         */
        protected void doRead(IRLocation loc) {
            IRLocation betterLoc = loc;
            if (loc instanceof IRIndexedAccess) {
                IRNode par = loc.getParent();
                if (par instanceof IROpExp) {
                    IROpExp ope = (IROpExp) Util.cast(par);
                    if (ope.getOperator() == IROperators.REF) {
                        IRIndexedAccess arra = (IRIndexedAccess) Util.cast(loc);
                        betterLoc = arra.getBase();
                    }
                }
            }
            final IRLocation finalLoc = betterLoc;
            final UseBuilder<PathUse> useBuilder = useLoc -> mkReadUse(useLoc.accessPath, finalLoc);
            DataflowUse use = tracker.addAliasedUse(betterLoc, useBuilder, VAR_ASSIGNER_PATH_USE);
            // May record null when no location was found, and addRead ignores null.
            builder.addRead(loc, use);
        }

        protected PathUse mkReadUse(AccessPath usePath, IRLocation origLoc) {
            return new PathUse(usePath);
        }

        /**
         * The alternative calls are handled the same way as the main call, and one flush follows
         * all of them.
         */
        @Override
        public final void call(IRFunCall call) {
            doCall(call);
            call.getAltCalls().forEach(this::doCall);
            tracker.flush();
        }

        // Calls place no use-defs unless a subclass handles them.
        protected void doCall(IRFunCall call) {

        }

        /**
         * Recurses into child locations first, so inner array indexes are read before outer ones,
         * then reads this array access's index through runRead.
         */
        private void doNestedExprs(IRLocation loc) {
            for (int i = 0; i < loc.getChildCount(); ++i) {
                IRNode child = loc.getChild(i);
                if (child instanceof IRLocation) {
                    doNestedExprs((IRLocation) child);
                }
            }

            if (loc instanceof IRArrayAccess) {
                IRArrayAccess arr = (IRArrayAccess) Util.cast(loc);
                runRead(arr.getIndex());
            }
        }

    }

    /**
     * Resolves through the dataflow objects: operator expressions and calls give no chains, a
     * location with a recorded read is resolved through its use, and DataflowDef defs resolve
     * themselves.
     */
    public class DataflowResolver extends DefinitionResolver {

        public DataflowResolver(DataflowSsi ssi) {
            super(ssi, DataflowAnalyzer.this.decl);
        }

        @Override
        protected List<DefinitionResolver.DefChainNode> resolve(IROpExp e) {
            return Collections.emptyList();
        }

        @Override
        protected List<DefinitionResolver.DefChainNode> resolve(IRFunCall e) {
            return Collections.emptyList();
        }

        /**
         * A null base use, such as the one passed for keyset defs, resolves to no chains.
         */
        public List<DefinitionResolver.DefChainNode> resolve(BaseUse use) {
            if (use == null) {
                return Collections.emptyList();
            }

            return resolveDefs(use, use.getVar());
        }

        @Override
        protected List<DefChainNode> resolve(IRLocation loc) {
            DataflowUse use = ((DataflowSsi) ssi).getDfRead(loc);

            if (use != null) {
                return use.resolve();
            } else {
                return super.resolve(loc);
            }
        }

        @Override
        protected List<DefChainNode> resolveDefsI(Ssi.Def d, Var base) {
            if (d instanceof DataflowDef) {
                return ((DataflowDef) d).resolve(base);
            } else {
                return super.resolveDefsI(d, base);
            }
        }

        public AliasNode mkAliasNode(DefChainNode prev, Alias alias, SourceLocation where) throws NoFlowException {
            return new AliasNode(prev, alias);
        }

        /**
         * Defs of Undefined go to resolveDefsI, which gets only the variable; all other defs go to
         * resolveDefs on the variable.
         */
        protected List<DefChainNode> resolveDefs(UseC use, Var var) {
            if (var.def instanceof Undefined) {
                return resolveDefsI(var);
            } else {
                return resolveDefs(var);
            }
        }

        public AssignNode mkAssignNode(DefChainNode prev, AssignDef def) throws NoFlowException {
            return new AssignNode(prev, def);
        }

        /**
         * Chain node for one AssignDef. Equality and hash use only the def, so two nodes for the
         * same assignment are equal whatever prev they hold.
         */
        public class AssignNode extends DefinitionResolver.DefChainNode {

            protected final AssignDef def;

            public AssignNode(DefChainNode prev, AssignDef def) throws NoFlowException {
                super(prev);
                this.def = def;
                checkForCycles();
            }

            public AssignDef getDef() {
                return def;
            }

            @Override
            public int hashCode() {
                return def.hashCode();
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) {
                    return true;
                }
                if (!(o instanceof AssignNode)) {
                    return false;
                }

                AssignNode oan = (AssignNode) Util.cast(o);

                return def.equals(oan.def);
            }

            @Override
            public String toString() {
                return "Assign: " + def.getLhs().toString() + " = " + def.getRhs().toString();
            }

        }

        /**
         * Chain node marking flow through an alias. Equality and hash use only the alias, so nodes
         * for the same alias are equal whatever prev they hold.
         */
        public class AliasNode extends DefinitionResolver.DefChainNode {

            protected final AliasAnalyzer.Alias alias;

            public AliasNode(DefChainNode prev, AliasAnalyzer.Alias alias) throws NoFlowException {
                super(prev);
                this.alias = alias;
            }

            @Override
            public int hashCode() {
                return alias.hashCode();
            }

            @Override
            public boolean equals(Object o) {

                if (this == o) {
                    return true;
                }
                if (!(o instanceof AliasNode)) {
                    return false;
                }

                AliasNode ano = (AliasNode) Util.cast(o);

                return alias.equals(ano.alias);
            }

            @Override
            public String toString() {
                return "Alias";
            }

        }

    }

    /**
     * Builds a use for the location the AliasingTracker chose; the tracker places the use on that
     * location's base itself.
     */
    public interface UseBuilder<U extends DataflowUse> {

        U build(Location useLoc);

    }

}
