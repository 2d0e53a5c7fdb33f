/*
 * Records how a rule's state machine reached its current state as an immutable chain of entries
 * linked backwards. Each entry holds the state, source location, enclosing function, rendered text
 * and kind of step. A chain starts with the public two-argument constructor and grows only through
 * the with* methods. Each of these returns a new head pointing at the old one, or the same head
 * when the step is skipped. State changes carry a new machine state, rule ID and transition, while
 * binding and return entries reuse the predecessor's state. makeStorableNode copies one entry's
 * fields into a StorableHistory.Node.
 */
package cn.com.solbevel.scan.analyzer.stateful.report;

import cn.com.solbevel.java.rules.SKYRule;
import cn.com.solbevel.messaging.MessageManager;
import cn.com.solbevel.parse.ir.SourceLocation;
import cn.com.solbevel.scan.analyzer.stateful.BindingMap;
import cn.com.solbevel.scan.analyzer.stateful.MachineInput;
import cn.com.solbevel.scan.analyzer.stateful.MachineState;
import cn.com.solbevel.scan.analyzer.stateful.RuleVarMeta;
import cn.com.solbevel.scan.analyzer.stateful.Transition;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleNode;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleNodeType;
import cn.com.solbevel.scan.analyzer.stateful.metadata.GeneratedTransition;
import cn.com.solbevel.scan.analyzer.stateful.report.path.PathSegment;
import cn.com.solbevel.scan.ir.nodes.IRAssignmentStmt;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.nodes.IRReturnStmt;
import cn.com.solbevel.scan.ir.nodes.IRVarAccess;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;
import cn.com.solbevel.scan.ir.util.memory.IRRef;
import cn.com.solbevel.scan.meta.Symbol;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.Type;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComputationHistory {
    private final MachineState state;
    private final SourceLocation where;
    private final SourceLocation secondarySI;
    private final FunMeta enclosingFunction;
    private final String ruleID;
    /**
     * Earlier entry in the chain; null only for an entry built by the start constructor, which is
     * where getStartState stops.
     */
    private final ComputationHistory prev;
    private final Transition transition;
    private final IRRef<? extends IRNode> nstRef;
    /**
     * Resolved callee when the step's node is a call, or an assignment whose right side is a call;
     * otherwise null.
     */
    private final FunMeta callMeta;
    private final String text;
    private final RuleNodeType type;
    /**
     * Which kind of history step this entry is, separate from type, which is the rule node kind
     * taken from a state change.
     */
    protected final HistoryType chType;
    private final Symbol symbol;
    private final PathSegment pathSegment;

    public Transition getTransition() {
        return transition;
    }

    public IRRef<? extends IRNode> getNstRef() {
        return nstRef;
    }

    /**
     * Starts a chain: no predecessor, node, text, rule or transition, and kind START.
     */
    public ComputationHistory(MachineState state, SourceLocation where) {
        this.state = state;
        this.prev = null;
        this.where = where;
        this.secondarySI = null;
        this.nstRef = null;
        this.callMeta = null;
        this.text = null;
        this.type = RuleNodeType.UNKNOWN;
        this.enclosingFunction = null;
        this.ruleID = null;
        this.chType = HistoryType.START;
        this.symbol = null;
        this.pathSegment = null;
        this.transition = null;
    }

    @NotNull
    public ComputationHistory withNext(IRNode node, BindingMap bm, MachineState newState, MachineInput input,
                                       RuleNode rn, Symbol sym,
                                       SKYRule rule,
                                       String nodeDescription, Transition transition) {
        // The appended entry moves the chain to newState and records the rule ID, rule node kind,
        // symbol and transition.
        return new ComputationHistory(newState, this, node, input, bm, null,
                HistoryType.STATECHANGE, rn, sym, rule,nodeDescription, transition);
    }

    @NotNull
    public ComputationHistory withAddedNode(IRNode node, BindingMap bm, RuleVarMeta var) {
        // For a temporary variable the current head is returned unchanged, so no entry appears in
        // the history.
        if (isTempVar(node)) return this;
        return new AssignmentHistoryNode(this, node, bm, var, HistoryType.ADD);
    }

    @NotNull
    public ComputationHistory withRemovedNode(IRNode node, BindingMap bm, RuleVarMeta var, SourceLocation newSI) {
        if (isTempVar(node)) return this;
        // Unlike withAddedNode, the entry is placed at newSI rather than at the node's own
        // location.
        return new AssignmentHistoryNode(this, node, newSI, bm, var, HistoryType.REMOVE);
    }

    @NotNull
    public ComputationHistory withReturnNode(IRReturnStmt ret, BindingMap bm, boolean report) {
        // Once the machine is in an error state the chain stops at that entry, so later returns
        // add nothing.
        if (this.state.isError()) {
            return this;
        }
        final HistoryType historyType;
        // A reported return becomes THROW or RETURN depending on the statement; an unreported one
        // becomes RETURN_SILENT.
        if (report) {
            historyType = ret.isThrowStatement()?HistoryType.THROW:HistoryType.RETURN;
        }
        else {
            historyType = HistoryType.RETURN_SILENT;
        }
        return new AssignmentHistoryNode(this, ret, bm, null, historyType);
    }

    /**
     * Builds a non-transition entry with no rule ID, symbol or transition and type UNKNOWN. The
     * assert requires function metadata to be found for the node's enclosing declaration.
     */
    protected ComputationHistory(MachineState state, ComputationHistory prev, @NotNull IRNode nst, @NotNull SourceLocation si,
                                 BindingMap bm, RuleVarMeta var, HistoryType type) {
        this.state = state;
        this.prev = prev;
        this.where = si;
        this.secondarySI = nst.getAuxiliarySourceInfo();
        this.ruleID = null;
        this.chType = type;
        this.type = RuleNodeType.UNKNOWN;
        this.nstRef = nst.getRef();
        this.callMeta = extractMeta(nst);
        this.enclosingFunction = nst.getEnclosingFunDecl().findFunMeta();
        this.symbol = null;
        this.text = makeTransitionText(this.state, type, var, bm, nst, null, null);
        // bm must be non-null here, since its path is read directly.
        this.pathSegment = bm.getPath();
        this.transition = null;

        assert(this.enclosingFunction != null);
    }

    private ComputationHistory(MachineState state, ComputationHistory prev, @NotNull IRNode nst,
                               @NotNull MachineInput input, BindingMap bm, RuleVarMeta var, HistoryType type,
                               @NotNull RuleNode rn, Symbol sym,
                               @NotNull SKYRule rule,
                               String nodeDescription, @Nullable Transition transition) {
        // Prefers the input's location and falls back to the node's when the input has none.
        SourceLocation where = input.getSourceInfo();
        if (where == null) {
            where = nst.getSourceInfo();
        }
        this.state = state;
        this.prev = prev;
        this.where = where;
        this.secondarySI = nst.getAuxiliarySourceInfo();
        this.ruleID = rule.getRuleID();
        this.chType = type;
        this.type = rn.getType();
        this.nstRef = nst.getRef();
        this.callMeta = extractMeta(nst);
        // The enclosing function comes from the input, not from the node's declaration as in the
        // protected constructor.
        this.enclosingFunction = input.getFunMeta();
        this.symbol = sym;
        this.text = makeTransitionText(this.state, type, var, bm, nst, nodeDescription, input.getExceptionType());
        this.pathSegment = bm.getPath();
        this.transition = transition;

        assert(this.enclosingFunction != null);
    }

    /**
     * Unwraps one assignment level: for x = f() the callee f is returned, while x = a + f() yields
     * null because its right side is not itself a call.
     */
    private static FunMeta extractMeta(IRNode nst) {
        IRNode tmp = nst;
        if (tmp instanceof IRAssignmentStmt) {
            tmp = ((IRAssignmentStmt)tmp).getRhs();
        }
        if (tmp instanceof IRFunCall) {
            return ((IRFunCall)tmp).getPrimaryFunResolution();
        }
        return null;
    }

    /**
     * Joins up to three parts with " : ": the node description, the state's formatted text, and a
     * localized exception message naming the exception's base type. For example, description
     * "open" with formatted text "f = x" gives "open : f = x". With no parts at all the result is
     * the empty string.
     */
    private static String makeTransitionText(MachineState state, HistoryType type, RuleVarMeta var,
                                             BindingMap bm, IRNode nst,
                                             String noderep, Type exception) {
        String text = "";
        final TransitionStringFormat
                formatString = state.getFormatString(type,var);
        if (formatString != null) {
            text = formatString.format(bm, nst);
        }
        if (noderep != null) {
            // The separator goes before the formatted text only when that text is non-empty.
            if (!text.isEmpty()) {
                text = " : "+text;
            }
            text = noderep + text;
        }
        if (exception != null) {
            if (!text.isEmpty()) {
                text += " : ";
            }
            text += MessageManager.getLocalString("抛出  ${0} 异常", exception.toStringBase());
        }
        return text;
    }

    public FunMeta getEnclosingFunction() {
        return enclosingFunction;
    }

    /**
     * Two histories count as equal when their chains start in equal states; later steps are
     * ignored, and both arguments must be non-null.
     */
    public static boolean equals(ComputationHistory h0, ComputationHistory h1) {
        return h0.getStartState().equals(h1.getStartState());
    }

    public MachineState getStartState() {
        // Walks prev links back to the first entry recursively, so the cost grows with chain
        // length.
        if (prev == null) {
            return this.state;
        }
        else {
            return prev.getStartState();
        }
    }

    public MachineState getState() {
        return this.state;
    }

    public ComputationHistory prev() {
        return this.prev;
    }

    public RuleNodeType getType() {
        return this.type;
    }

    @Override
    public String toString() {
        // -1 marks an entry without a location.
        return this.state + "@" + (this.where != null?this.where.getLineStart():-1);
    }

    @Nullable
    public PathSegment getPathSegment() {
        return this.pathSegment;
    }

    public StorableHistory.Node makeStorableNode() {
        // Calls getType() rather than reading the field, so AssignmentHistoryNode's override
        // supplies the stored kind.
        return new StorableHistory.Node (this.state, this.where, this.secondarySI, this.nstRef,
                this.callMeta, this.text, getType(), chType, transition, ruleID, symbol);
    }

    /**
     * 用户是否认为此历史记录是有意义的
     */
    public boolean isInterestingHistory() {
        // 跳过生成的历史记录点
        if ((transition instanceof GeneratedTransition)) {
            // Only generated transitions can be filtered out; every other entry, including one
            // with no transition, counts as interesting.
            if (!transition.isInterestingTransition()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Only variable accesses and declarations can be temporaries; every other node kind stays in
     * the history.
     */
    private static boolean isTempVar(IRNode nst) {
        if (nst instanceof IRVarAccess) {
            return ((IRVarAccess)nst).isTempVar();
        }
        else if ((nst instanceof IRVarDecl)
                && ((IRVarDecl)nst).isTempVar()) {
            return true;
        }

        return false;
    }
}
