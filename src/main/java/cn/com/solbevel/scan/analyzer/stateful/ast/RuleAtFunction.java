/*
 * Matches a function call against the at-function rules that the global rule set holds for it. The
 * call may stand in a call statement or be the right side of an assignment. Each Param ties a rule
 * variable to one call argument or to the assigned return value. A call matches when every input
 * param and then every output param matches under at least one rule. Each match records its
 * per-parameter sub-matches so the call can be printed with the bound values in place.
 */
package cn.com.solbevel.scan.analyzer.stateful.ast;

import cn.com.solbevel.java.rules.ControlflowActionPrototype;
import cn.com.solbevel.java.rules.ControlflowAtFunctionRule;
import cn.com.solbevel.java.rules.RuleSet;
import cn.com.solbevel.java.rules.Rules;
import cn.com.solbevel.java.rules.SKYRule;
import cn.com.solbevel.java.rules.StatefulRule;
import cn.com.solbevel.scan.analyzer.stateful.RuleVarMeta;
import cn.com.solbevel.scan.ir.nodes.IRAssignmentStmt;
import cn.com.solbevel.scan.ir.nodes.IRCallStmt;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.util.Tools;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.model.Parameter;
import cn.com.solbevel.scan.util.HashCodeBuilder;
import cn.com.solbevel.util.Util;
import cn.com.solbevel.util.fset.FHashSet;
import cn.com.solbevel.util.fset.FSet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Implements the @() rule tool.
 */
public class RuleAtFunction extends RuleNormalNode {
    public static class Param implements Serializable {
        public Param(RuleVarMeta ruleVar, String paramName, boolean bind) {
            this.paramName = paramName;
            this.isBind = bind;
            // The second and third RuleBinding flags are always opposites, both taken from bind.
            ruleNode = new RuleBinding(ruleVar, isBind, !isBind, false);
        }

        @Override
        public String toString() {
            // Renders a bound param as "<rule text> <- name" and any other param as "<rule text>
            // -> name".
            return ruleNode.toRuleText() + (isBind ? " <- " : " -> ") + paramName;
        }

        private boolean match(ControlflowAtFunctionRule controlflowAtFunctionRule, IRFunCall call, RunningMatch bindings, AtMatch match) {
            final Map<Integer, Parameter> parametersMap = controlflowAtFunctionRule.getParametersMap();
            Parameter parameter = parametersMap.get(propertyIndex);
            // A missing node makes this param fail the rule. This covers a call whose result is
            // not assigned, and an argument that cannot be found.
            final IRLocation argNode = getNodeForParameter(call, parameter);
            if (argNode == null) return false;
            final NodeMatch innerMatch = ruleNode.matchNode(argNode, bindings);
            if (innerMatch == null) return false;
            final Parameter p;
            // The key used to record the sub-match is derived again from the node's position. A
            // node whose parent is the call is keyed as that argument, and anything else is the
            // assignment target, keyed as RETURN.
            if (argNode.getParent() instanceof IRFunCall)
                p = Parameter.forArgument(argNode);
            else
                p = Parameter.RETURN;
            match.addParam(p, innerMatch);
            return true;
        }

        private static IRLocation getNodeForParameter(IRFunCall call, Parameter parameter) {
            if (parameter == Parameter.RETURN) {
                // RETURN resolves only when the call is the direct right side of an assignment,
                // and then gives that assignment's left side. A call in a call statement has no
                // return node.
                if (call.getParent() instanceof IRAssignmentStmt
                    && (((IRAssignmentStmt)call.getParent()).getRhs() == call))
                    return ((IRAssignmentStmt)call.getParent()).getLhs();
                else
                    return null;
            } else {
                // A missing argument is signalled by an exception and turned into null, so the
                // param fails rather than the exception escaping.
                try {
                    return Parameter.getArgument(call, parameter);
                } catch (Parameter.NoSuchArgumentException e) {
                    return null;
                }
            }
        }

        private final String paramName;
        private final boolean isBind;
        private final RuleBinding ruleNode;
        /** Key of this parameter in the matched rule's parameter map. */
        private int propertyIndex;

        @Override
        public boolean equals(Object o) {
            if (o==this) return true;
            if (!(o instanceof Param)) return false;
            final Param other = (Param)o;
            return Util.eq(paramName, other.paramName)
                && isBind == other.isBind
                && Util.eq(ruleNode, other.ruleNode)
                && propertyIndex == other.propertyIndex;
        }

        @Override
        public int hashCode() {
            return new HashCodeBuilder(17, 37)
                .add(paramName)
                .add(isBind)
                .add(ruleNode)
                .add(propertyIndex)
                .build();
        }
    }

    public RuleAtFunction(StatefulRule rule, String capName, List<Param> parameters) {
        // ruleSet is set by its field initializer, so it already holds a value when the
        // constructor body runs.
        if (ruleSet != null) {
            cap = ruleSet.getControlflowActionPrototypes().get(capName);
            // Each param's map key is reset to 0 only when the named prototype is found.
            if (cap != null)
                for (Param parameter : parameters)
                    parameter.propertyIndex = 0;
        } else {
            cap = null;
        }
        inParams = new ArrayList<Param>();
        outParams = new ArrayList<Param>();
        // Params are split by their bind flag: binding params become outputs and the rest become
        // inputs, and each list keeps the given order.
        for (Param param : parameters)
            (param.isBind ? outParams : inParams).add(param);
    }

    @Override
    protected NodeMatch matchNode(IRNode nst, RunningMatch bindings) {
        final IRFunCall call;
        // A bare call is accepted only as the direct child of a call statement. An assignment is
        // accepted when its right side is a call, and that call is what gets matched.
        if (nst instanceof IRFunCall && nst.getParent() instanceof IRCallStmt)
            call = (IRFunCall)nst;
        else if (nst instanceof IRAssignmentStmt && ((IRAssignmentStmt)nst).getRhs() instanceof IRFunCall) {
            final IRAssignmentStmt stmt = (IRAssignmentStmt) nst;
            call = (IRFunCall)stmt.getRhs();
        } else {
            return null;
        }

        List<SKYRule> rules = ruleSet.getRulesForFunCall(call, ControlflowAtFunctionRule.class);
        // A call with no at-function rules cannot match.
        if (rules.isEmpty()) return null;
        final List<AtMatch> matches;
        matches = new ArrayList<AtMatch>();
        for (SKYRule rule : rules) {
            // Entries that are not ControlflowAtFunctionRule are skipped.
            if (!(rule instanceof ControlflowAtFunctionRule)) continue;

            final AtMatch match = checkMatch((ControlflowAtFunctionRule)rule, call, bindings);
            if (match != null) matches.add(match);

            // Stop once more than one rule has matched
            if (matches.size() > 1) break;
        }
        // Collection stops after two matches, so at most two rules are recorded even when more
        // would match.
        return !matches.isEmpty() ? new AtMatchList(matches) : null;
    }

    private AtMatch checkMatch(ControlflowAtFunctionRule controlflowAtFunctionRule, IRFunCall call, RunningMatch bindings) {
        // Each rule gets a fresh match object, so params recorded for a rule that later fails are
        // dropped along with it.
        final AtMatch match = new AtMatch(call);

        // Match the inputs and outputs to concrete values or variables
        for (Param param : inParams)
            if (!param.match(controlflowAtFunctionRule, call, bindings, match)) return null;
        // Outputs are checked only after every input has matched, and the first param that fails
        // rejects this rule.
        for (Param param : outParams)
            if (!param.match(controlflowAtFunctionRule, call, bindings, match)) return null;
        return match;
    }

    @Override
    public RuleNodeType getType() {
        return RuleNodeType.FUNCTION_CALL;
    }

    @NotNull
    @Override
    public FSet<RuleVarMeta> getRuleVars() {
        // The union of every param's variables, inputs first and then outputs. It is empty when
        // there are no params.
        FSet<RuleVarMeta> result = FHashSet.emptySet();
        for (Param param : inParams)
            result = result.union(param.ruleNode.getRuleVars());
        for (Param param : outParams)
            result = result.union(param.ruleNode.getRuleVars());
        return result;
    }

    @Override
    public String toRuleText() {
        final StringBuilder sb = new StringBuilder();
        sb.append("@");
        // The prototype name is not used, so the text always begins "@Escape(". It then lists each
        // input and each output, in that order, separated by ", ".
        sb.append("Escape");

        sb.append("(");
        String prefix = "";
        for (Param parameter : inParams) {
            sb.append(prefix).append(parameter.toString());
            prefix = ", ";
        }
        for (Param parameter1 : outParams) {
            sb.append(prefix).append(parameter1.toString());
            prefix = ", ";
        }
        sb.append(")");
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RuleAtFunction)) return false;
        RuleAtFunction other = (RuleAtFunction) o;
        // Equality and hashCode use the prototype and both param lists; ruleSet is not part of
        // them.
        return Util.eq(cap, other.cap)
            && Util.eq(inParams, other.inParams)
            && Util.eq(outParams, other.outParams);
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(11, 31)
            .add(cap)
            .add(inParams)
            .add(outParams)
            .build();
    }

    @Override
    public int compareTo(RuleNode o) {
        // Orders by class name only, so the params do not affect ordering.
        return getClass().getName().compareTo(o.getClass().getName());
    }

    private static class AtMatch extends NodeMatch {
        private AtMatch(IRFunCall call) {
            this.call = call;
        }

        public void addParam(Parameter param, NodeMatch node) {
            matches.put(param, node);
        }

	@Override
	public void writeMatchString(StringBuilder matchText, boolean inlineTemps) {
	    String name;
	    // start counts the resolved function's implicit leading arguments, which are left out when
	    // printing. For example, an implicit this plus implicit globals gives start = 2, so
	    // printing begins at the third argument.
	    int start = 0;
	    if (call.getPrimaryFunResolution() != null) {
		FunMeta fm = call.getPrimaryFunResolution();
		name = Tools.externalizeFunctionName(fm, true, false);
		if (fm.hasImplicitThisArg())
		    start++;
		if (fm.hasImplicitGlobalsArg())
		    start++;
		if (fm.hasImplicitOuterThisArg())
		    start++;
	    } else if (call.getName() != null) {
		name = call.getName();
	    } else {
		name = "<indirect call>";
	    }
	    // A matched return value is printed first, followed by " = ", ahead of the function name.
	    if (matches.containsKey(Parameter.RETURN)) {
		matches.get(Parameter.RETURN).writeMatchString(matchText, inlineTemps);
		matchText.append(" = ");
	    }
	    matchText.append(name);
	    if (matches.containsKey(Parameter.THIS)) {
		matches.get(Parameter.THIS).writeMatchString(matchText, inlineTemps);
		matchText.append(".");
	    }
	    matchText.append("(");
	    List<IRLocation> args = call.getArglist();
	    // Each printed argument shows its recorded sub-match when one exists under its Parameter
	    // key, and "?" otherwise. For example, with args (a, b) and only b matched, the text is
	    // "(?, " followed by b's match text and ")".
	    for (int i = start; i < args.size(); i++) {
		if (i != start)
		    matchText.append(", ");
		Parameter p = Parameter.forArgument(args.get(i));
		if (matches.containsKey(p))
		    matches.get(p).writeMatchString(matchText, inlineTemps);
		else
		    matchText.append("?");
	    }
	    matchText.append(")");
	}

        private final IRFunCall call;
        private final Map<Parameter, NodeMatch> matches = new HashMap<Parameter, NodeMatch>();
    }

    private static class AtMatchList extends NodeMatch {
        public AtMatchList(List<AtMatch> matches) {
            this.matches = matches;
        }

	@Override
	public void writeMatchString(StringBuilder matchText, boolean inlineTemps) {
	    // Only the first recorded match is printed. The list is never empty, because matchNode
	    // creates this object only from a nonempty list.
	    matches.get(0).writeMatchString(matchText, inlineTemps);
	}

        private final List<AtMatch> matches;
    }

    /**
     * Read once when each instance is created; the constructor and matchNode both use it.
     */
    private final RuleSet ruleSet = Rules.getRuleSet();
    private ControlflowActionPrototype cap;
    private final List<Param> inParams, outParams;
}
