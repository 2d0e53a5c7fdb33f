/*
 * Binds a rule variable to a parameter of the function under analysis, to start a rule machine.
 * The node never matches meta input. Instead, createBindingMaps builds a BindingMap for the chosen
 * parameter, or for every parameter. Each map starts at fromState, binds the variable to the
 * parameter declaration and moves to toState, so setTransition must be called before
 * createBindingMaps.
 */
package cn.com.solbevel.scan.analyzer.stateful.ast;

import cn.com.solbevel.scan.analyzer.stateful.BindingMap;
import cn.com.solbevel.scan.analyzer.stateful.MachineInput;
import cn.com.solbevel.scan.analyzer.stateful.MachineState;
import cn.com.solbevel.scan.analyzer.stateful.RuleVarMeta;
import cn.com.solbevel.scan.analyzer.stateful.StatefulAnalyzerThread;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.util.fset.FList;
import cn.com.solbevel.util.fset.FSet;
import cn.com.solbevel.util.fset.FTreeList;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Special rule node type that can be used at the beginning of a rule machine
 * to bind function parameters at the start of an interprocedural analysis.
 *
 */
public class RuleParam extends RuleMetaNode {

    /**
     * Binding the parameter is assigned to; it also supplies the rule variables and the sort
     * order.
     */
    private final RuleBinding binding;
    private MachineState toState;
    private MachineState fromState;

    /** The index of this parameter in the function's parameter list. */
    private final int index;

    public RuleParam(RuleBinding binding, int index) {
        this.binding = binding;
        this.index = index;
        // -1 means any parameter and is written as ? in the rule text.
        assert index >= -1 : "Invalid index " + index;
    }

    public void setTransition(MachineState fromState, MachineState toState) {
        this.fromState = fromState;
        this.toState = toState;
    }

    @Override
    protected String matchMeta(MachineInput input, RunningMatch bindings) {
        // Always null, so ordinary input never advances the machine through this node.
        return null;
    }

    @Override
    @NotNull
    public FSet<RuleVarMeta> getRuleVars() {
        return binding.getRuleVars();
    }

    @Override
    public String toRuleText() {
        return binding.toRuleText() + " = param(" + (index == -1 ? "?" : index) + ")";
    }

    public FList<BindingMap> createBindingMaps(StatefulAnalyzerThread thread) {
        FunMeta meta = thread.getFunMeta();
        IRFunDecl decl = thread.getFunDecl();
        FList<BindingMap> result = FTreeList.emptyList();
        // For a non-static function the first entry of the parameter list is skipped, so index 0
        // names the entry after it. For example, with a non-static function and three entries,
        // index 1 picks entry 2, while index 2 gives 2+1=3, which is not below 3, so the list is
        // empty.
        int offset = meta.isStatic() ? 0 : 1;
        List<IRVarDecl> args = decl.getParamList();
        if (index == -1) {
            // '?' -- try to return a binding map for every argument
            for (int i = offset; i < args.size(); i++) {
                result = result.withLast(createBindingMap(thread, args.get(i)));
            }
            return result;
        } else if ((index + offset) < args.size()) {
            // otherwise, just return one if it corresponds to a real argument
            result = result.withLast(createBindingMap(thread, args.get(index + offset)));
        }
        return result;
    }

    private BindingMap createBindingMap(StatefulAnalyzerThread thread, IRVarDecl argdecl) {
        // Each map starts in fromState at the body block with the parameter's source info; its
        // match text has the form name = param(i), or param(?) for -1.
        BindingMap bm = new BindingMap(thread, fromState, thread.getBodyBlock(), argdecl.getSourceInfo());
        bm = bm.with(binding.getVarMeta(), argdecl);
        MachineInput input = new MachineInput.Normal(argdecl);
        String matchText = bm.getString(binding.getVarMeta(), argdecl)
                + " = param(" + (index == -1 ? "?" : index) + ")";
        bm = bm.moveToState(toState, this, argdecl, input, matchText);
        return bm;
    }

    @Override
    public int compareTo(RuleNode o) {
        // Class names are compared first, so the cast below only ever sees another RuleParam; ties
        // are then ordered by binding.
        int classComp = getClass().getName().compareTo(o.getClass().getName());
        if (classComp != 0) return classComp;
        RuleParam other = (RuleParam)o;
        return binding.compareTo(other.binding);
    }
}
