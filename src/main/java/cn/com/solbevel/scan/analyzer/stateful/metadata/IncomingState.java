/*
 * Records, for one function, the machine state it is entered in and which rule variables are tied
 * to which of its parameter positions. Analysis of a caller adds argument bindings one index at a
 * time. When the function itself is analyzed, createBindingMap turns the record into a starting
 * BindingMap that binds each variable to the matching parameter declaration. Equality and hashing
 * cover the function, the state and the bindings together, so the models can tell repeated entry
 * contexts apart from new ones.
 */
package cn.com.solbevel.scan.analyzer.stateful.metadata;

import cn.com.solbevel.scan.analyzer.stateful.BindingMap;
import cn.com.solbevel.scan.analyzer.stateful.MachineState;
import cn.com.solbevel.scan.analyzer.stateful.RuleVarMeta;
import cn.com.solbevel.scan.analyzer.stateful.StatefulAnalyzerThread;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;
import cn.com.solbevel.scan.metadata.FunMeta;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Incoming state for a FunMeta, when we analyze another FuncMeta
 * we need to tracking the argument dataflow effects.
 */
public class IncomingState implements Serializable, StatefulSummary {
	@Override
	public String getCreateRuleID() {
		// The rule comes from the machine owning the entry state.
		return state.getMachine().getRule().getRuleID();
	}
    private final FunMeta funMeta;
    private MachineState state;
    private Map<Integer, Set<RuleVarMeta>> arguments;

    public IncomingState(FunMeta funMeta, BindingMap bm) {
        this.funMeta = funMeta;
        this.state = bm.getState();
        int nargs = funMeta.getParameterTypes().length;
        // Sized to the declared parameter count, the most keys the index check in
        // addArgumentBinding admits.
        this.arguments = new HashMap<>(nargs);
    }

    public void addArgumentBinding(int index, RuleVarMeta var  ) {
        // Indexes at or past the declared parameter count are dropped silently, e.g. index 2 for a
        // two-parameter function.
        if (index >= this.funMeta.getParameterTypes().length) return;
        Integer key = index;
        Set<RuleVarMeta> vars = this.arguments.get(key);
        if (vars == null) {
            vars = new HashSet<>();
            this.arguments.put(key, vars);
        }
        // Several variables can share one parameter, and the set ignores a variable added twice
        // for the same index.
        vars.add(var);
    }


    public FunMeta getFunMeta() {
        return funMeta;
    }

    public MachineState getState() {
        return state;
    }

    public void setState(MachineState state) {
        // Only a state with the same name may replace the current one; this is checked only when
        // assertions are enabled.
        assert state.getName().equals(this.state.getName()) : "New state must have the same name as the old state.";
        this.state = state;
    }

    /**
     * Create an initial {@link BindingMap} of this summary
     * @return The initial BindingMap.
     */
    public BindingMap createBindingMap(StatefulAnalyzerThread  sa) {
        IRFunDecl fundecl = sa.getFunDecl();
        List<IRVarDecl> decls = fundecl.getParamList();
        // The map starts at the recorded entry state and at the function body, with the
        // declaration's source info.
        BindingMap bm = new BindingMap(sa, this.state, sa.getBodyBlock(),fundecl.getSourceInfo());
        for (Map.Entry<Integer, Set<RuleVarMeta>> entry : arguments.entrySet()) {
            int index = entry.getKey();
            // The guard uses the IR parameter list, which can be shorter than the declared types;
            // e.g. bindings {0:{x}, 2:{y}} over two parameter decls bind x only.
            if (index >= decls.size()) continue;
            for (RuleVarMeta var : entry.getValue()) {
                IRVarDecl argdecl = decls.get(index);
                // with returns a new map, so the result is reassigned for each variable.
                bm = bm.with(var, argdecl);
            }
        }
        return bm;
    }

    @Override
    public String toString() {
        return state + ": " + this.arguments;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        IncomingState signature = (IncomingState) o;
        if (!funMeta.equals(signature.funMeta)) return false;
        if (!state.equals(signature.state)) return false;
        return arguments.equals(signature.arguments);
    }

    @Override
    public int hashCode() {
        int result = funMeta.hashCode();
        result = 29 * result + state.hashCode();
        result = 29 * result + arguments.hashCode();
        return result;
    }

    /**
     * Returns whether this <code>IncomingState</code> has any argument
     * bindings.
     *
     * @return True if there are argument bindings, false if not.
     */
    public boolean hasBindings() {
        return !arguments.isEmpty();
    }
}
