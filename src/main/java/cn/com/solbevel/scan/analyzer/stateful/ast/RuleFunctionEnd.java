/*
 * Implements the #end_function() meta rule, which fires on an end-of-function input reached while
 * the match is still in its start state. It binds no rule variables. The constructor flag decides
 * whether a function end caused by a call that never returns still counts.
 */
package cn.com.solbevel.scan.analyzer.stateful.ast;

import cn.com.solbevel.scan.analyzer.stateful.MachineInput;
import cn.com.solbevel.scan.analyzer.stateful.RuleVarMeta;
import cn.com.solbevel.util.fset.FHashSet;
import cn.com.solbevel.util.fset.FSet;

import org.jetbrains.annotations.NotNull;

public class RuleFunctionEnd extends RuleMetaNode {
    private static final String MATCH_TEXT = "#end_function()";
    private boolean reportNonReturningFunctions;

    public RuleFunctionEnd(boolean reportNonReturningFunctions) {
        super();
        this.reportNonReturningFunctions = reportNonReturningFunctions;
    }

    @Override
    public RuleNodeType getType() {
        return RuleNodeType.END_FUNCTION;
    }

    @NotNull
    @Override
    public FSet<RuleVarMeta> getRuleVars() {
        return FHashSet.emptySet();
    }

    @Override
    protected String matchMeta(MachineInput input, RunningMatch bindings) {
        if( ! (input instanceof MachineInput.EndFunction) )
            return null;

        // Only a match still in its start state can end here; a match already in progress yields
        // null.
        if( ! bindings.fromStartState() ) {
            return null;
        }

        MachineInput.EndFunction ef = (MachineInput.EndFunction)input;

        // With the flag false, an end that came from a non-returning call gives no match;
        // otherwise a fixed label is returned as the match text.
        return (reportNonReturningFunctions || !ef.fromNonreturningCall()) ? "方法结束" : null;
    }

    @Override
    public String toRuleText() {
        return MATCH_TEXT;
    }

    /**
     * Any two instances are equal whatever their flag, and the constant hash code is consistent
     * with that.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof RuleFunctionEnd;
    }

    @Override
    public int hashCode() {
        return 0;
    }

    @Override
    public int compareTo(RuleNode o) {
        int classComp = this.getClass().getName().compareTo(o.getClass().getName());
        if( classComp != 0 ) return classComp;

        RuleFunctionEnd that = (RuleFunctionEnd) o;

        // Instances with the flag set sort before those without it.
        if( this.reportNonReturningFunctions != that.reportNonReturningFunctions ) {
            return this.reportNonReturningFunctions ? -1 : 1;
        }

        return 0;
    }
}
