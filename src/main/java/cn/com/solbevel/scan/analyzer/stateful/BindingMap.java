/*
 * Tracks which IR nodes each rule variable of one rule state machine is bound to, together with
 * the computation history and an optional control-flow path segment. Every change builds a new
 * BindingMap. process hands a MachineInput to the current MachineState. When no transition
 * matches, process updates the bindings itself for assignments (aliasing), scope ends and returns.
 * Matching transitions come back through traverse or moveToState, which add bindings, extend the
 * history and start new path segments. unifyOverlappingMaps folds together same-state maps whose
 * single bound variable overlaps, and updateFunctionSummary turns the bindings into argument and
 * return rules for a function summary.
 */
package cn.com.solbevel.scan.analyzer.stateful;

import cn.com.solbevel.java.rules.StatefulRule;
import cn.com.solbevel.parse.ir.IROperators;
import cn.com.solbevel.parse.ir.SourceLocation;
import cn.com.solbevel.scan.analyzer.preproc.BasicBlock;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleNode;
import cn.com.solbevel.scan.analyzer.stateful.metadata.RuleFactory;
import cn.com.solbevel.scan.analyzer.stateful.report.ComputationHistory;
import cn.com.solbevel.scan.analyzer.stateful.report.path.PathSegment;
import cn.com.solbevel.scan.analyzer.vuln.HumanReadableWriter;
import cn.com.solbevel.scan.analyzer.vuln.StatefulVulnerability;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRAlternativeFunCall;
import cn.com.solbevel.scan.ir.nodes.IRArrayAccess;
import cn.com.solbevel.scan.ir.nodes.IRAssignmentStmt;
import cn.com.solbevel.scan.ir.nodes.IRDereference;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.nodes.IROpExp;
import cn.com.solbevel.scan.ir.nodes.IRReferenceNode;
import cn.com.solbevel.scan.ir.nodes.IRReturnStmt;
import cn.com.solbevel.scan.ir.nodes.IRVarAccess;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;
import cn.com.solbevel.scan.ir.util.Tools;
import cn.com.solbevel.scan.meta.Symbol;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.util.collections.PrependIterable;
import cn.com.solbevel.util.Util;
import cn.com.solbevel.util.fset.FHashMap;
import cn.com.solbevel.util.fset.FHashSet;
import cn.com.solbevel.util.fset.FList;
import cn.com.solbevel.util.fset.FMap;
import cn.com.solbevel.util.fset.FSet;
import cn.com.solbevel.util.fset.FTreeList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Immutable association of rule variables to IR nodes for a machine in a given state.
 */
public class BindingMap {

    /**
     * Owning analyzer thread, passed unchanged into every derived map. It is used for debug
     * logging, for the path-tracking decision and for reaching the function's metadata.
     */
    private final StatefulAnalyzerThread analyzer;
    /**
     * Rule variable to its set of wrapped bound nodes. A key can stay present with an empty set
     * after removals, so hasBindingFor can be true while isEmpty(var) is also true.
     */
    private final FMap<RuleVarMeta, IRNodeSet> bindings;
    /**
     * Variables whose bound node was the expression of a return statement; isEmpty treats them as
     * non-empty even if their node set is empty.
     */
    private final FSet<RuleVarMeta> returned;
    /**
     * The history's start state takes part in equals and hashCode, and getState asserts that the
     * history's state matches the state field.
     */
    private final ComputationHistory hist;

    /**
     * Current state this binding map represents.
     */
    private final MachineState state;
    /**
     * Null when path tracking is off, and every path method then short-circuits. Otherwise this is
     * the segment since the last history change, and nextPath restarts it at the current end
     * block.
     */
    private final PathSegment path;

    /**
     * Set once this binding map has been suppressed; suppressed maps are useless.
     */
    private final boolean suppress;

    /**
     * A visitor that maps an IRNode to all of the IRVarDecl nodes that are part of the AST.
     */
    private static class VarDeclCollector extends IRVisitorAdapter<Void, FSet<IRVarDecl>> {
        /**
         * Results accumulate across visit calls on the same collector, which is why
         * getBoundVarDecls creates a fresh collector for each bound node.
         */
        private FSet<IRVarDecl> results = FHashSet.emptySet();
        /**
         * Generic entry point: defaultVisit walks the children, dispatching to the overloads
         * below, and then the accumulated set is returned.
         */
        @Override public FSet<IRVarDecl> visit(IRNode node, Void data) {
            defaultVisit(node,data);
            return results;
        }
        @Override  public FSet<IRVarDecl> visit(IRVarDecl node, Void data) {
            // Records the declaration itself, then continues into its children through the
            // superclass visit.
            results = results.with(node); return super.visit(node,data);
        }
        @Override  public FSet<IRVarDecl> visit(IRVarAccess node, Void data) {
            // Include the decls of variables which this node accesses.
            IRVarDecl vd = node.getResolvedDecl();
            // Adds the resolved declaration, so a bound expression that only reads a variable
            // still reports that variable's declaration.
            results = results.with(vd);
            return super.visit(node,data);
        }
        @Override public FSet<IRVarDecl> visit(IRAlternativeFunCall node, Void data) {
            // The cast routes alternative calls to the generic visit, which walks their children
            // with defaultVisit.
            return visit((IRNode) node, data);
        }
    }

    public BindingMap(@NotNull StatefulAnalyzerThread analyzer,
                      MachineState startState, BasicBlock firstBlock) {
        // Passes a null source location on to the history.
        this(analyzer, startState, firstBlock, null);
    }

    /**
     * Constructs the initial {@link BindingMap} for a machine.
     */
    public BindingMap(@NotNull StatefulAnalyzerThread analyzer,
                      MachineState startState, BasicBlock firstBlock,
                      SourceLocation info) {
        this.analyzer = analyzer;
        this.bindings = FHashMap.emptyMap();
        this.returned = FHashSet.emptySet();
        this.hist = new ComputationHistory(startState, info);
        this.state = startState;
        // A path segment starting at firstBlock is created only when StatefulAnalyzer.trackPaths
        // allows it for this function; otherwise path stays null for this map and every map
        // derived from it.
        path = StatefulAnalyzer.trackPaths(analyzer.getFunMeta())?new PathSegment(firstBlock):null;
        suppress = false;
    }

    /**
     * Used by every derivation; each field is taken exactly as passed.
     */
    private BindingMap(@NotNull StatefulAnalyzerThread analyzer,
                       MachineState state,
                       FMap<RuleVarMeta, IRNodeSet> bindings,
                       FSet<RuleVarMeta> returned,
                       ComputationHistory hist,
                       PathSegment path,
                       boolean suppress) {
        this.analyzer = analyzer;
        this.state = state;
        this.bindings = bindings;
        this.returned = returned;
        this.hist = hist;
        this.path = path;
        this.suppress = suppress;
    }

    /**
     * @return the set of variable declarations mentioned by the nodes bound in this BindingMap.
     */
    @NotNull
    public FSet<IRVarDecl> getBoundVarDecls() {
        // Union over all variables and all bound nodes; it is empty when nothing is bound.
        FSet<IRVarDecl> result = FHashSet.emptySet();
        for (IRNodeSet nodeSet : bindings.values())
            for (IRWrapper wrapper : nodeSet)
                result = result.union(new VarDeclCollector().visit(wrapper.getNST(),null));
        return result;
    }

    public StatefulAnalyzerThread getAnalyzer() {
        return analyzer;
    }

    public MachineState getState() {
        // The assertion ties the state field to the history; any constructor call that passes
        // mismatched values trips it when assertions are enabled.
        assert state == hist.getState(); return state;
    }

    public boolean fromStartState() {
        // True when the history began in a start state. Maps reset by moveToState for machines
        // without variables get a fresh history rooted at their new state.
        return hist.getStartState().isStart();
    }

	public Machine getMachine() { return state.getMachine(); }
	public ComputationHistory getHistory() { return hist; }

    /**
     * The checks run in order: initial state, then a machine without variables, then suppression,
     * then origin. So even a suppressed map is kept while it is in the start state or while its
     * machine has no variables.
     */
    public boolean isUseless() {
        // Initial states are NEVER useless.
        if(isInitialState()) return false;

        // Bindings are only tracked for rules with Vars.
        if(!state.getMachine().hasVars()) return false;

        if(suppress)
            // Binding maps that are suppressed are useless.
            return true;

        // A map whose history began outside a start state is kept even when it binds nothing.
        if(!fromStartState())
            return false;

        else
            // Bindings which came from a start state in a machine with
            // variables are useless if and only if they refer to no nodes.
            for(IRNodeSet vals : bindings.values())
                if(!vals.isEmpty())
                    return false;
        return true;
    }

    public boolean isEmpty(RuleVarMeta var) {
        // A returned variable counts as bound even if its node set has since been emptied.
        if(this.returned.contains(var))
            return false;
        IRNodeSet results = this.bindings.get(var);
        if (results == null || results.isEmpty() )
            return true;
        return false;
    }

    public boolean isEmpty() {
        // The whole map is empty only when no variable was returned and every node set is empty.
        if(!this.returned.isEmpty())
            return false;
        for (IRNodeSet nodes : this.bindings.values())
            if( !nodes.isEmpty() ) return false;
        return true;
    }

    public boolean hasBindingFor(RuleVarMeta var) {
        // True for a present key even when its node set is empty.
        if( bindings.get(var) != null )
            return true;
        else
            return false;
    }

    /** Return a suppressed copy of this binding map, or this one if it is already suppressed. */
    @NotNull
    public BindingMap suppress() {
        // Idempotent: suppressing twice yields the same instance.
        if(suppress) return this;
        else return new BindingMap(analyzer,state,bindings,returned,hist,path,true);
    }

    public boolean isSuppressed() { return suppress; }

    /** Create an updated binding map representing an edge in a flow control graph. */
    @NotNull
    public BindingMap registerEdge(BasicBlock from, int childIndex) {
        // With path tracking off, edges are ignored and no new map is built.
        if(path == null) return this;
        PathSegment updated = this.path.withEdge(from, childIndex);
        // If withEdge hands back the same segment, nothing was recorded, so this map is reused
        // instead of allocating a copy.
        if(this.path == updated)
            return this;
        else
            return new BindingMap(analyzer,state,bindings,returned,hist,updated,suppress);
    }

    /**
     * Run {@code input} through this {@link BindingMap} and return the resulting binding maps,
     * or a list holding only this one if nothing changed.
     */
    public FList<BindingMap> process(@NotNull MachineInput input) {
        String logstr="";
        if(ControlflowDebug.PRINT_BM_INPUT.enabled() && analyzer.shouldPrintDebuggingInfo()) {
            // The message is built only when this debug flag is on; logstr is then cleared so the
            // matched message below is not prefixed with it.
            logstr="+ Run "+toString()+" on "+input.logstr();
            analyzer.debugLog(ControlflowDebug.PRINT_BM_INPUT_ALWAYS, logstr);
            logstr="";
        }

        // proceed with FSM processing:
        FList<BindingMap> result = state.process(this, input);
        boolean match = !result.isEmpty();
        if(match) {
            analyzer.debugLog(ControlflowDebug.PRINT_BM_INPUT, logstr+"  +++ Matched, now "+result);
        }

        // No transition matched: track aliasing, scope ends and returns.
        if( !match) {
            // Aliasing applies only to Normal inputs; an Escape input carrying the same assignment
            // falls through to the fallback at the end.
            if( input instanceof MachineInput.Normal && input.nst() instanceof IRAssignmentStmt) {
                result = withAlias((IRAssignmentStmt) input.nst());
            }
            else if( input instanceof MachineInput.EndScope ) {
                result = lessAll((MachineInput.EndScope) input);
            }
            else if( input.nst() instanceof IRReturnStmt ) {
                // The return branch is reached for any input that is not a Normal assignment or an
                // EndScope whose node is a return statement.
                result = withReturned( ((IRReturnStmt)input.nst()).getExpression() );
            }
            if( analyzer.shouldPrintDebuggingInfo() ) {
                analyzer.debugLog(ControlflowDebug.PRINT_BM_INPUT_ALWAYS, "    Unmatched, now "+result);
            }
        }

        // After a match on an assignment, each resulting map is fed an Escape input for that
        // assignment and the outputs are concatenated. An escape that matches nothing comes back
        // as the map itself through the fallback below, so no resulting map is dropped.
        if(match && input instanceof MachineInput.Normal && input.nst() instanceof IRAssignmentStmt) {
            FList<BindingMap> withEscape = FTreeList.emptyList();
            MachineInput escape = new MachineInput.Escape( (IRAssignmentStmt) input.nst() );
            for (BindingMap bm : result) {
                withEscape = withEscape.concat(bm.process(escape));
            }
            result = withEscape;
        }

        // When nothing matched and no side update changed anything, the list holds this map
        // unchanged, so callers always get at least one map.
        if( result.isEmpty() ) {
            result=result.withLast(this);
        }
        return result;
    }

    /**
     * Merge this {@link BindingMap} with an equivalent one from a different path in the
     * control flow graph.
     */
    @NotNull
    public BindingMap merge(BindingMap other) {
        // Only the path differs in the result; bindings, history and suppression come from this
        // map, and other contributes only its path.
        if(other==this || path==null) return this;
        PathSegment merged = this.path.union(other.path);
        if(merged==this.path)
            return this;
        else
            return new BindingMap(analyzer,state,bindings,returned,hist,merged,suppress);
    }


    /**
     * The destination comes from the transition, and the edge itself is handed on to the history.
     */
    @NotNull
    public BindingMap traverse( Transition edge, FList<Pair<RuleVarMeta, IRWrapper>> toAdd,
                                RuleNode rn, IRNode nst, MachineInput input, String matchText ) {
        return moveToState( edge.getDest(), toAdd, rn, nst, input, matchText, edge );
    }

    /**
     * Used for state moves that bind nothing and have no transition edge.
     */
    @NotNull
    public BindingMap moveToState( MachineState newState, RuleNode rn, IRNode nst, MachineInput input, String text ) {
        return moveToState( newState, FTreeList.emptyList(), rn, nst, input, text, null );
    }

    /**
     * Move to {@code newState}, adding the bindings in {@code toAdd}.
     */
    @NotNull
    private BindingMap moveToState( MachineState newState, FList<Pair<RuleVarMeta, IRWrapper>> toAdd,
                                    RuleNode rn, IRNode nst, MachineInput input,
                                    String matchText, Transition edge) {
        if (analyzer.shouldPrintDebuggingInfo()) {
            SourceLocation si = input.getSourceInfo();
            // Falls back to the node's own location when the input carries none.
            analyzer.debugLog(ControlflowDebug.PRINT_STATE_CHANGE, this + " moved from " + state + " to " + newState +
                    " at " + (si != null ? si : nst.getSourceInfo()));
        }

        // This case is only hit when the machine has no rule vars.
        if(newState.isStart() && !getMachine().hasVars())
            return new BindingMap(analyzer, newState, this.bindings, returned, new ComputationHistory(newState, null),
                                  nextPath(), false);

        // The bindings are applied first; only the pairs that actually changed the map are kept in
        // needsHistory, so already-bound nodes do not add history entries.
        BindingMap bm = this;
        FList<Pair<RuleVarMeta, IRWrapper>> needsHistory = FTreeList.emptyList();
        for(Pair<RuleVarMeta,IRWrapper> p : toAdd) {
            BindingMap update = bm.withAddedBinding(p.getLeft(), p.getRight().getNST());
            if(update!=bm) {
                bm = update;
                needsHistory =needsHistory.withLast(p);
            }
        }
        // A history step is taken only on a real state change, or on a self-loop when the rule
        // sets REPORT_SELFLOOP; otherwise staying put just adds bindings.
        if(!newState.equals(this.state) || getMachine().getRule().getFlag(StatefulRule.REPORT_SELFLOOP)) {
            bm = bm.withStateChange(nst, newState, input, rn, matchText, edge);
        }
        // History entries for the new bindings are recorded after the state change, so the history
        // shows the transition before the nodes it bound.
        for (Pair<RuleVarMeta, IRWrapper> p : needsHistory) {
            bm = bm.withAddedNode(p.getLeft(), p.getRight().getNST());
        }
        return bm;
    }

    @NotNull
    private BindingMap withStateChange(IRNode nst, MachineState newState, MachineInput input,
                                       RuleNode rn, String nodeText, Transition edge) {
        PathSegment ps = path;
        Symbol sym = findSymbol(rn, nst );
        ComputationHistory ch = hist.withNext(nst,this,newState,input,rn,sym,getMachine().getRule(),
                                              nodeText, edge);
        // A new path segment starts only if the history actually grew; otherwise the current
        // segment continues.
        if(ch != hist) ps = nextPath();
        return new BindingMap(this.analyzer,newState, this.bindings,returned,ch, ps, suppress);
    }

    /** produce a new binding map identical to the existing one but where rule var {@code var} is bound
     * to NST node {@code nst}.
     */
    @NotNull
    private BindingMap withAddedBinding( RuleVarMeta var, IRNode nst ) {
        // An unknown variable starts from an empty set.
        IRNodeSet these = this.bindings.getOrDefault(var, IRNodeSet.emptySet());
        IRNodeSet updated = these.with(IRWrapper.get(nst));
        // Identity shows that the node was already bound, so this map is returned. Otherwise
        // less(var).with(var, updated) replaces the entry, leaving the history untouched.
        if( these == updated )
            return this;
        else
            return new BindingMap(analyzer, state, bindings.less(var).with(var,updated),returned,hist,path, suppress);
    }

    /** update history to reflect the fact that node {@code nst} is bound to rule var {@code var}. */
    @NotNull
    private BindingMap withAddedNode( RuleVarMeta var, IRNode nst ) {
        ComputationHistory ch = hist.withAddedNode(nst,this,var);
        // An unchanged history keeps this map and its path; a new entry starts a fresh path
        // segment.
        if( ch == hist )
            return this;
        else
            return new BindingMap(analyzer, state, bindings, returned, ch, nextPath(), suppress);
    }

    @NotNull
    private BindingMap withRemovedBinding(RuleVarMeta var, IRWrapper wrapper) {
        // Uses the bound node's own source location as the removal point.
        return withRemovedBinding(var, wrapper, wrapper.getNST().getSourceInfo());
    }

    /**
     * Produce a new binding map identical to the existing one with the node in
     * {@code wrapper} disassociated from {@link RuleVarMeta} {@code var}.
     */
    @NotNull
    private BindingMap withRemovedBinding(RuleVarMeta var, IRWrapper wrapper, SourceLocation si) {
        IRNodeSet nodes = this.bindings.getOrDefault(var, IRNodeSet.emptySet());
        // Removing a node that is not bound is a no-op and leaves the history alone.
        if (!nodes.contains(wrapper)) return this;
        PathSegment ps = path;
        ComputationHistory ch = hist.withRemovedNode(wrapper.getNST(), this, var, si);
        if(ch!=hist) ps = nextPath();
        // The key stays in the map even if its set becomes empty.
        return new BindingMap(analyzer,state, bindings.less(var).with(var,nodes.less(wrapper)),returned,ch,ps,suppress);
    }

    @NotNull
    private BindingMap withReturnNode(IRReturnStmt ret, boolean report) {
        PathSegment ps = path;
        // The report flag chosen by updateFunctionSummary is passed through to the history.
        ComputationHistory ch = hist.withReturnNode(ret,this,report);
        if(ch!=hist) ps = nextPath();
        return new BindingMap(analyzer,state,bindings,returned,ch,ps,suppress);
    }

    /**
     * If the {@link RuleNode} has exactly one rule variable, look up the {@link Symbol} bound to it.
     *
     * @return a {@link Symbol} if it is present, else null.
     */
    @Nullable
    private Symbol findSymbol(RuleNode rn, IRNode nst) {
        FSet<RuleVarMeta> vars = rn.getRuleVars();
        // With zero or several rule variables on the node it is ambiguous which binding to use, so
        // no symbol is returned.
        if( vars.size() == 1 ) {
            return getSymbol( vars.arb(), nst );
        }
        return null;
    }

    /**
     * Returns a new binding map that is the same as this one, but also maps {@code var}
     * to {@code node}.
     */
    @NotNull
    public BindingMap with(RuleVarMeta var, IRNode node) {
        // The binding is added before the history entry, so withAddedNode runs on a map that
        // already holds the node.
        return withAddedBinding(var, node).withAddedNode(var, node);
    }

    /** Process a possible return from this function. */
    @NotNull
    private FList<BindingMap> withReturned(IRNode returnExpr) {
        // A return without an expression changes nothing, and the empty list makes process fall
        // back to this map.
        if( returnExpr == null ) return FTreeList.emptyList();
        FSet<RuleVarMeta> updated = this.returned;
        IRWrapper w = IRWrapper.get(returnExpr);
        // Each variable whose set contains the returned expression is marked. For example, with a
        // -> {x} and b -> {x, y}, returning x marks both a and b.
        for (Map.Entry<RuleVarMeta, IRNodeSet> entry : this.bindings) {
            if (entry.getValue().contains(w)) {
                updated = updated.with(entry.getKey());
            }
        }
        // An empty list signals no change, and process then keeps this map.
        if(updated == returned) return FTreeList.emptyList();
        else return new FTreeList<>(new BindingMap(analyzer,state,bindings,updated,hist,path,suppress));
    }

    @NotNull
    private FList<BindingMap> withAlias(IRAssignmentStmt as) {
        IRLocation lhs = as.getLhs();
        IRExpression rhs = as.getRhs();
        // Wrapping the right-hand side lets bound sets be tested for it by membership.
        IRWrapper rhsw = IRWrapper.get(rhs);
        Set<IRVarDecl> removedDecls = new HashSet<>();

        BindingMap bm = this;

        for( Map.Entry<RuleVarMeta, IRNodeSet> entry : this.bindings ) {
            RuleVarMeta var = entry.getKey();
            IRNodeSet b = entry.getValue();
            for (IRWrapper wrapper : b) {
                IRNode nst = wrapper.getNST();
                // Only bound nodes related to the assigned location are affected.
                if (!IRComparer.isParentChild(nst, lhs))
                    continue;
                // Bound nodes related to the assigned location that are plain variable accesses
                // are not removed here; their declarations are collected and clobbered later
                // through the machine. Other related nodes are removed directly.
                IRVarDecl decl = null;
                if (nst instanceof IRLocation) {
                    IRLocation nstloc = (IRLocation) nst;
                    if (nstloc.isVarAccess())
                        decl = nstloc.getVarAccess().getResolvedDecl();
                }
                if (decl != null) {
                    removedDecls.add(decl);
                    continue;
                }
                bm = bm.withRemovedBinding(var, wrapper);
            }
            // If the right-hand side is bound, the left-hand side joins the same variable. For
            // example, with v -> {p}, the statement q = p binds q to v as well.
            if (b.contains(rhsw)) {
                bm = bm.with(var, lhs);
            }
        }

        // Each collected declaration is fed as a clobber input to every current map in turn, so
        // the results can fan out into several maps.
        FList<BindingMap> curr = new FTreeList<>(bm);
        for (IRVarDecl decl : removedDecls) {
            FList<BindingMap> next = FTreeList.emptyList();
            MachineInput eos = MachineInput.clobber(decl, as);
            for (BindingMap b : curr) {
                next = next.concat(b.process(eos));
            }
            curr = next;
        }
        return curr;
    }

    /** remove the nodes bound to {@code var} that depend on variable {@code decl}. */
    @NotNull
    public BindingMap less(RuleVarMeta var, IRVarDecl decl, SourceLocation si) {
        // Returns right after the first bound node whose base variable is decl, removing only that
        // one node. If no node has decl as its base, it falls back to comparing each node against
        // decl.
        IRNodeSet nsts = bindings.getOrDefault(var,IRNodeSet.emptySet());
        for(IRWrapper nstw : nsts) {
            IRNode  nst = nstw.getNST();
            // Strips array indexing, dereferences and the REF operator to reach the variable
            // underneath, if there is one.
            IRVarAccess access = getBaseVariable( nst );
            if(access!=null && access.getResolvedDecl()==decl)
                return withRemovedBinding(var, nstw, si);
        }
        return lessRelatedNodes(var,decl,si);
    }

    @Nullable
    private PathSegment nextPath() {
        // The new segment begins at the block where the current one ends.
        if(path == null) return null;
        else return new PathSegment(path.getEndBlock());
    }

    @Nullable
    public PathSegment getPath() { return path; }

    private IRVarAccess getBaseVariable(IRNode nst) {
        // For example, an array access whose base is a dereference of p unwinds to p. Calls,
        // arithmetic and other expressions give null.
        if(nst instanceof IRVarAccess) return (IRVarAccess) nst;
        if(nst instanceof IRArrayAccess) return getBaseVariable(((IRArrayAccess)nst).getBase());
        if(nst instanceof IRDereference) return getBaseVariable(((IRDereference)nst).getBase());
        if(nst instanceof IROpExp && ((IROpExp)nst).getOperator()== IROperators.REF)
            return getBaseVariable(((IROpExp)nst).getLhs());
        return null;
    }

    @NotNull
    private BindingMap lessRelatedNodes(RuleVarMeta var, IRVarDecl decl, SourceLocation si) {
        BindingMap result = this;
        IRNodeSet b = this.bindings.getOrDefault(var, IRNodeSet.emptySet());
        // A fresh access to decl, compared against each bound node.
        IRVarAccess va = new IRVarAccess(decl);
        for (IRWrapper wrapper : b)
            result = result.lessRelatedNode(var, wrapper, va, si);
        return result;
    }

    @NotNull
    private BindingMap lessRelatedNode(RuleVarMeta var, IRWrapper wrapper, IRVarAccess va, SourceLocation si) {
        IRNode nst = wrapper.getNST();
        // Removes the node when it and the access to decl are related by isParentChild; otherwise
        // this map is kept.
        if (IRComparer.isParentChild(nst, va)) {
            return withRemovedBinding(var, wrapper, si);
        }
        return this;
    }

    @NotNull
    private FList<BindingMap> lessAll(MachineInput.EndScope endscope) {
        // Identity shows that nothing depended on the declaration, and the empty list makes
        // process keep this map.
        BindingMap result = lessAll(endscope.getDecl(), endscope.getSourceInfo());
        return result == this ? FTreeList.<BindingMap>emptyList() : new FTreeList<>(result);
    }

    @NotNull
    private BindingMap lessAll(IRVarDecl decl, SourceLocation si) {
        BindingMap result = this;
        // Iterating this map's keys is enough, because removals never drop keys from result.
        for (RuleVarMeta var : this.bindings.keySet()) {
            result = result.less(var,decl,si);
        }
        return result;
    }

    public String getString(RuleVarMeta var) {
        return getString(var, null);
    }

    /**
     * @return a human-readable String version of the binding for this variable.
     * A bound variable access with a canonical name is preferred; otherwise the text
     * of the last other bound node is used.
     */
    public String getString(RuleVarMeta var, IRNode n) {
        IRNodeSet results = this.bindings.get(var);
        // TEMP_NAME is returned when the variable is unbound or nothing better is found.
        String str = StatefulVulnerability.TEMP_NAME;
        if( results == null )
            return str;
        Iterable<IRWrapper> it = results;
        // When n is itself bound, it is visited first so that its name takes priority.
        if( n != null && results.contains(IRWrapper.get(n)))
            it = new PrependIterable<>(results, IRWrapper.get(n));
        for (IRWrapper w : it) {
            IRNode node = w.getNST();
            // A location that wraps a variable access is reduced to that access so its declaration
            // can be named.
            if( node instanceof IRLocation && ((IRLocation) node).isVarAccess()) {
                node =  ((IRLocation) node).getVarAccess();
            }
            if( node instanceof IRVarAccess ) {
                IRVarAccess va = (IRVarAccess) node;
                IRVarDecl vd = va.getResolvedDecl();
                String fromVar = Tools.getCanonicalVariableName(vd, true);
                // The first variable with a canonical name wins. Non-variable nodes overwrite str,
                // so the last one's text is used, and a variable without a canonical name leaves
                // str unchanged.
                if( fromVar != null ) return fromVar;
            }
            else str = new HumanReadableWriter(w.getNST()).getString();
        }
        return str;
    }

    @Nullable
    public Symbol getSymbol( RuleVarMeta var, IRNode n ) {
        // Returns the declaration of the first bound reference node, with n checked first when it
        // is bound; otherwise it returns null.
        IRNodeSet results = this.bindings.get(var);
        if(results == null) return null;
        Iterable<IRWrapper> it = results;
        if(n!=null && results.contains(IRWrapper.get(n)))
            it = new PrependIterable<>(results, IRWrapper.get(n));
        for( IRWrapper wrapper : it ) {
            IRNode node = wrapper.getNST();
            if( node instanceof IRReferenceNode )
                return ((IRReferenceNode) node).getDecl();
        }
        return null;
    }

    public String getStringOrNull(RuleVarMeta var, IRNode nst) {
        String string = this.getString(var, nst);
        // Maps the TEMP_NAME placeholder to null, including when a binding's text happens to equal
        // it.
        return string.equals(StatefulVulnerability.TEMP_NAME) ? null : string;
    }

    /**
     * @return true if the variable is bound to the given IRNode.
     */
    public boolean contains(RuleVarMeta var, IRNode node) {
        IRNodeSet results = this.bindings.get(var);
        if( results != null && results.contains(IRWrapper.get(node)))
            return true;
        else
            return false;
    }

    @Override
    public boolean equals(Object o) {
        // Two maps in the same start state are equal regardless of bindings. Otherwise the current
        // state, history start state, suppression and bindings must all match; paths, returned
        // variables and the rest of the history are ignored.
        if (this == o) return true;
        if (!(o instanceof BindingMap)) return false;
        BindingMap other = (BindingMap) o;

        if(this.state.equals(other.state) && this.isInitialState())
            return true;
        else if(!this.state.equals(other.state))
            return false;
        else if(!hist.getStartState().equals(other.hist.getStartState()))
            // if we have the same current state but we came from different start states, prune.
            return false;
        else return (suppress == other.suppress) && Util.eq(bindings,other.bindings);
    }

    @Override
    public int hashCode() {
        // Combines bindings, current state and history start state; suppression, returned
        // variables and path are not mixed in.
        int result = 0;
        result = 31 * result + bindings.hashCode();
        result = 31 * result + state.hashCode();
        result = 31 * result + hist.getStartState().hashCode();
        return result;
    }

    @Override
    public String toString() {
        // Produces "machineId.state: (x -> {n1, n2}, y -> {n3})", skipping variables whose sets
        // are empty, plus " (suppressed)" when set.
        StringBuilder sb = new StringBuilder();
        sb.append(state.getMachine().id()).append(".").append(state).append(": ");
        sb.append("(");

        for (Map.Entry<RuleVarMeta, IRNodeSet> entry : this.bindings) {
            IRNodeSet nodes = entry.getValue();
            if (nodes.isEmpty())
                continue;
            sb.append(entry.getKey().getName()).append(" -> {");
            Iterator<IRWrapper> ni = nodes.iterator();
            while (ni.hasNext()) {
                IRNode n = ni.next().getNST();
                sb.append(n.treeToString());
                if (ni.hasNext()) {
                    sb.append(", ");
                }
            }
            sb.append("}");
            sb.append(", ");
        }
        // Drops the trailing separator. With no non-empty variables the buffer ends in ": (", so
        // nothing is cut and the output ends in "()".
        if (sb.subSequence(sb.length() - 2, sb.length()).equals(", "))
            sb.replace(sb.length() - 2, sb.length(), "");

        sb.append(")");
        if(suppress)
            sb.append(" (suppressed)");
        return sb.toString();
    }

    public boolean isInitialState() {
        return state.isStart();
    }

    /**
     * Merge binding maps in the same state that bind a single variable to overlapping sets of
     * nodes.
     *
     * The order of the BindingMaps in {@code states} is kept: a merged map takes the place of
     * the map it replaces.
     *
     * Operates in place, mutating {@code states}.
     */
    public static void unifyOverlappingMaps(List<BindingMap> states) {
        // Maps each kept map, by identity, to its position in states. idx advances only for kept
        // maps, so it stays equal to positions after si.remove deletes merged ones.
        final Map<BindingMap, Integer> indices = new IdentityHashMap<>();
        int idx = 0;
        // Groups candidate maps, those with exactly one non-empty variable, by machine state.
        Map<MachineState, List<BindingMap>> mm = new HashMap<>();
        for (ListIterator<BindingMap> si = states.listIterator(); si.hasNext(); ) {
            BindingMap bm = si.next();
            MachineState machState = bm.getState();
            // Maps with zero or several non-empty variables are never merged but keep their slot.
            if(bm.elementCount() != 1) {
                indices.put(bm, idx++);
                continue;
            }
            Map.Entry<RuleVarMeta,IRNodeSet> mine = bm.arb();
            if(mine==null) {
                indices.put(bm, idx++);
                continue;
            }
            List<BindingMap> others = mm.get(machState);
            if(others==null) {
                mm.put(machState, new ArrayList<>(Collections.singletonList(bm)));
                indices.put(bm, idx++);
                continue;
            }
            RuleVarMeta var = mine.getKey();
            IRNodeSet myNodes = mine.getValue();
            boolean unified = false;
            for (ListIterator<BindingMap> otherIter = others.listIterator(); otherIter.hasNext(); ) {
                BindingMap other = otherIter.next();
                // Key sets must match exactly, including keys whose sets are empty.
                if (!bm.bindings.keySet().equals(other.bindings.keySet())) continue;
                IRNodeSet existingNodes = other.bindings.getOrDefault(var,IRNodeSet.emptySet());
                // Disjoint node sets are not merged.
                if(existingNodes.intersection(myNodes).isEmpty()) continue;
                IRNodeSet updated = existingNodes.union(myNodes);
                // Identity means bm's nodes are already contained in other's, so bm is simply
                // dropped. For example, A(x->{n1}) then B(x->{n1,n2}) in one state: the union
                // {n1,n2} differs from A's, so A' replaces A at index 0 and B is removed.
                if (updated != existingNodes) {
                    // The merged map keeps other's history, path, returned variables and
                    // suppression; only bm's nodes are taken over.
                    BindingMap merged = new BindingMap(other.analyzer, other.state,
                                                       other.bindings.with(var, existingNodes.union(myNodes)),
                                                       other.returned, other.hist, other.path, other.suppress);
                    // The stale group entry is swapped for the merged one, so later maps compare
                    // against the union.
                    otherIter.remove(); others.add(merged);
                    Integer where = indices.remove(other);
                    if(where == null) throw new IllegalStateException("internal error.");
                    indices.put(merged,where);
                    // The merged map takes the original slot of other in the caller's list.
                    states.set(where,merged);
                }
                // bm is removed from states whether or not other changed, since its nodes now live
                // in other or in the merged map.
                si.remove();
                unified = true;
                break;
            }
            if( !unified ) {
              // Unmerged candidates join their state's group and keep their position.
              others.add(bm); indices.put(bm, idx++);
            }
        }
    }

    @NotNull
    public BindingMap updateFunctionSummary( FunMeta meta, IRReturnStmt ret ) {

        // Nothing to summarize while the rule is in its start state.
        if(state.isStart()) return this;

        if(ret == null)
            return updateFunctionSummaryHelper(meta, null);

        // Reports unless this is the final return and the returned expression is unbound.
        boolean report= !ret.isFinalReturn() || haveVariableForNode(ret.getExpression());
        BindingMap bm = withReturnNode(ret,report);
        IRLocation retAccess = null;
        // Only a returned plain variable access can become a return rule.
        if(ret.getExpression() instanceof IRLocation && ((IRLocation)ret.getExpression()).isVarAccess())
            retAccess = (IRLocation) ret.getExpression();
        return bm.updateFunctionSummaryHelper( meta, retAccess );
    }

    @NotNull
    private BindingMap updateFunctionSummaryHelper(FunMeta meta, @Nullable IRLocation retAccess) {
        // A RuleFactory built from this map receives every argument and return rule produced
        // below.
        RuleFactory rf = new RuleFactory(this);

        for( Map.Entry<RuleVarMeta, IRNodeSet> entry : this.bindings) {
            IRNodeSet nsts = entry.getValue();

            // Skip variables with no bound nodes.
            if(nsts.isEmpty())
                continue;
            // Every bound node becomes an argument rule for this variable. A return rule is added
            // only when the returned variable access is bound to it and the state is not an error
            // state.
            RuleVarMeta var = entry.getKey();
            // First, we need to convert all current occurrences of the this Variable in this rule,
            // into a parameter rule
            for (IRWrapper wrapper : nsts)
                rf.createArgRule(wrapper.getNST(), var, meta);

            // Second, we need to convert any return statements to return rules
            if(retAccess!=null && contains(var,retAccess) && !state.isError())
                rf.createReturnRule(retAccess,var,meta);
        }
        // The rules are produced only as side effects on the factory; the map itself is returned
        // unchanged.
        return this;
    }

    public List<RuleVarMeta> getVariablesForNode(IRNode node) {
        // Variables are collected in the iteration order of bindings.
        IRWrapper wrapper = IRWrapper.get(node);
        List<RuleVarMeta> result = new ArrayList<>();
        for(Map.Entry<RuleVarMeta,IRNodeSet> entry : this.bindings) {
            if(entry.getValue().contains(wrapper))
                result.add(entry.getKey());
        }
        return result;
    }

    private boolean haveVariableForNode(IRNode node) {
        // A missing return expression counts as unbound.
        if(node == null) return false;
        IRWrapper wrapper = IRWrapper.get(node);
        for(IRNodeSet nsts : bindings.values())
            if(nsts.contains(wrapper)) return true;
        return false;
    }

    private int elementCount() {
        // Counts the variables with at least one bound node, ignoring keys whose sets are empty.
        int count = 0;
        for(IRNodeSet elt : bindings.values())
            if(!elt.isEmpty())
                count += 1;
        return count;
    }

    /**
     * Returns the first variable with a non-empty set. unifyOverlappingMaps calls it only after
     * elementCount is 1, and also checks for the null that follows the assertion when assertions
     * are disabled.
     */
    private Map.Entry<RuleVarMeta,IRNodeSet> arb() {
        for(Map.Entry<RuleVarMeta,IRNodeSet> entry : bindings)
            if(!entry.getValue().isEmpty())
                return entry;
        assert false : "No values found in binding map";
        return null;
    }

}
