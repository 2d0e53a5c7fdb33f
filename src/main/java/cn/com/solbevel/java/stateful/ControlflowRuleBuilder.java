/*
 * Builds a stateful-rule Machine from declarations made in a subclass. createMachine creates a
 * Machine over the StatefulRule given to setStatefulRule. It then runs the hooks in a fixed order:
 * limits, then states, patterns and variables, then transitions. Finally it hands every declared
 * placeholder to the machine and attaches the machine to the rule. Subclasses override the empty
 * hooks and call the protected helpers, which either register directly with the machine or build
 * RuleNode objects that are passed as transition node lists.
 */
package cn.com.solbevel.java.stateful;

import cn.com.solbevel.java.rules.CallIdentifier;
import cn.com.solbevel.java.rules.StatefulRule;
import cn.com.solbevel.scan.analyzer.stateful.Machine;
import cn.com.solbevel.scan.analyzer.stateful.RuleVarMeta;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleAnyExpr;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleAssignment;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleAtFunction;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleBinding;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleCall;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleDerefOperator;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleEscape;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleFunctionEnd;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleIfBlock;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleNode;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleNormalNode;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleParam;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleReturn;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleScopeEnd;
import cn.com.solbevel.util.fset.FList;
import cn.com.solbevel.util.fset.FTreeList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ControlflowRuleBuilder {
	/**
	 * Must be set before createMachine, because the Machine constructor, call-identifier lookups
	 * and flag reads all use it.
	 */
	protected StatefulRule statefulRule;
	/**
	 * Null until createMachine runs, so addState, addLimit and addPlaceholder only work from the
	 * hooks it invokes.
	 */
	protected Machine machine;
	
	public void setStatefulRule(StatefulRule rule) {
		this.statefulRule = rule;
	}
	
	public abstract String getRuleID();
	
	/**
	 * Named node lists kept only in this builder for reuse through getPattern; they are never
	 * handed to the machine.
	 */
	private Map<String, List<RuleNode>> patterns = new HashMap<String, List<RuleNode>>();
	/**
	 * Keyed by variable name. Declaring a name twice keeps the later RuleVarMeta, and only the
	 * map's values reach the machine.
	 */
	private Map<String, RuleVarMeta> placeholders = new HashMap<String, RuleVarMeta>();

	public Machine createMachine() {
		machine = new Machine(statefulRule);
		// The hooks run after the machine exists because the helpers they call write into it.
		// Placeholders are read only afterwards, so every variable declared in the hooks is
		// included.
		machineSpecification();
		machine.setRuleVariables(placeholders.values());
		statefulRule.setMachine(machine);	
		return machine;
	}
	
	protected void machineSpecification() {
		// Variables are declared before transitions because transitions look them up by name; an
		// undeclared name gives getVarMeta a null result.
		limit();
		declaration();
		transition();
	}
	
	protected void limit() {}
	
	protected void declaration() {
		stateDeclaration();
		patternDeclaration();
		variableDeclaration();
	}
	
	protected void stateDeclaration() {}

	protected void patternDeclaration() {}

	protected void variableDeclaration() {}

	protected void transition() {}

	protected void addState(String name, String desc) {
		addState(name, false, false, false, desc);
	}
	protected void addState(String name) {
		addState(name, false, false, false, null);
	}

	protected void addState(String name, boolean isStart, boolean isError) {
		addState(name, isStart, isError, false, null);
	}
	
	protected void addState(String name, boolean isStart, boolean isError, String desc) {
		addState(name, isStart, isError, false, desc);
	}

	/**
	 * Packs the booleans into bits; for example, a start state that does not propagate gets 1 | 4
	 * = 5, and an error state alone gets 2.
	 */
	protected void addState(String name, boolean isStart, boolean isError, boolean doNotPropagate, String desc) {
		long flags = 0;
		// state flag bits: 1 = start, 2 = error, 4 = do not propagate
		if( isStart )
			flags |= 1L;
		if( isError )
			flags |= 2L;
		if( doNotPropagate )
			flags |= 4L;
		machine.addState(name, flags, desc);
	}

	/**
	 * A second pattern with the same name replaces the first.
	 */
	protected void addPattern(String name, List<RuleNode> nodes) {
		patterns.put(name, nodes);
	}

	/**
	 * Returns null for a name that was never added.
	 */
	protected List<RuleNode> getPattern(String name) {
		return patterns.get(name);
	}

	protected void addLimit(String functionName) {
		machine.addLimit(getCallIdentifier(functionName).getIdentifier());
	}
		
	/**
	 * A leading dollar sign is stripped, so $open and open resolve to the same identifier.
	 */
	protected CallIdentifier getCallIdentifier(String functionName) {
		// remove $ sign
		if( functionName.startsWith("$") )
			functionName = functionName.substring(1);
		
		return statefulRule.getFunctionCallIdentifier(functionName);
	}

	protected RuleAtFunction atFunction(String varName) {
		List<RuleAtFunction.Param> params = new ArrayList<RuleAtFunction.Param>();
		params.add(new RuleAtFunction.Param(getVarMeta(varName), "escapeArg", false));
		return new RuleAtFunction(statefulRule, "@Escape", params);
	}
	
	protected boolean getRuleFlag(String flag) {
		return statefulRule.getFlag(flag);
	}

	protected RuleBinding ruleVariable(String varName, boolean forceBind, boolean forceCheck) {
		return ruleVariable(varName, forceBind, forceCheck, false);
	}
	
	/**
	 * Looks up the declared metadata for varName. Only top-level bindings read
	 * REPORT_ON_ASSIGN_RHS, and only when that flag is set do they report uses on simple
	 * assignments.
	 */
	protected RuleBinding ruleVariable(String varName, boolean forceBind, boolean forceCheck, boolean isTopLevel) {
		RuleVarMeta rvm = getVarMeta(varName);
		RuleBinding node = new RuleBinding(rvm, forceBind, forceCheck, isTopLevel);
		if( isTopLevel && getRuleFlag(StatefulRule.REPORT_ON_ASSIGN_RHS) )
			node.reportUseOnSimpleAssignment();
		return node;
	}	
	
	protected RuleVarMeta getVarMeta(String varName) {
		return placeholders.get(varName);
	}

	/**
	 * Wraps the list in an FTreeList before passing it, with the rule, to the machine; from and to
	 * are state names.
	 */
	protected void addTransition(String from, String to, List<RuleNode> nodes) {
		FList<RuleNode> fNodes = new FTreeList<RuleNode>(nodes);
		machine.addTransition(from, to, fNodes, statefulRule);
	}

	/**
	 * Also marks the machine as having variables, so it must run after createMachine has created
	 * the machine, usually from variableDeclaration.
	 */
	protected void addPlaceholder(String varName) {
		placeholders.put(varName, new RuleVarMeta(machine, varName));
		machine.setHasVars();
	}

	// Factory method for creating RuleXXX instances.
	protected RuleReturn ruleReturn(String varName) {
		return new RuleReturn(ruleVariable(varName, false, false));
	}

	protected RuleDerefOperator ruleDerefOperator(String varName) {
		return new RuleDerefOperator(ruleVariable(varName, false, false));
	}
	
	protected RuleAnyExpr ruleAnyExpr() {
		return new RuleAnyExpr();
	}
	
	protected RuleEscape ruleEscape(String varName) {
		return new RuleEscape(ruleVariable(varName, false, false));
	}
	
	/**
	 * EOS_ON_NRF is read when the node is built, so the rule flag must already be set before
	 * transitions are declared.
	 */
	protected RuleScopeEnd ruleScopeEnd(String varName) {
		return new RuleScopeEnd(ruleVariable(varName, false, false), getRuleFlag(StatefulRule.EOS_ON_NRF));
	}

	/**
	 * Defaults to an equality comparison; the left side is a binding with neither forced bind nor
	 * forced check.
	 */
	protected RuleIfBlock ifBlock(String varName, RuleNormalNode rhs, boolean ifside) {
		return ifBlock(varName, rhs, RuleIfBlock.CompType.EQUAL, ifside);
	}

	protected RuleIfBlock ifBlock(String varName, RuleNormalNode rhs, RuleIfBlock.CompType ctype, boolean ifside) {
		RuleBinding lhs = ruleVariable(varName, false, false);
		return new RuleIfBlock(lhs, rhs, ctype, ifside);
	}
	
	/**
	 * Same as the equality ifBlock, except that forceCheck is set on the left binding.
	 */
	protected RuleIfBlock ifBlock2(String varName, RuleNormalNode rhs, boolean ifside) {
		RuleBinding lhs = ruleVariable(varName, false, true);
		return new RuleIfBlock(lhs, rhs, RuleIfBlock.CompType.EQUAL, ifside);
	}
	
	protected RuleParam ruleParam(RuleBinding binding, int index) {
		return new RuleParam(binding, index);
	}

	/**
	 * A null name builds RuleCall.genericCall from the same arguments. Otherwise the node keeps
	 * the name as given, dollar sign included, while the identifier is resolved without it.
	 */
	protected RuleCall mkRuleCall(String functionName, List<RuleNormalNode> args, boolean qualified) {
		RuleNormalNode[] ruleArgs = new RuleNormalNode[args.size()];
		ruleArgs = args.toArray(ruleArgs);
		if (functionName == null) {
			return RuleCall.genericCall(ruleArgs, qualified);
		} else {
			CallIdentifier ident = getCallIdentifier(functionName);
			return new RuleCall(functionName, ruleArgs, qualified, ident);
		}
	}
	
	protected RuleAssignment assignmentStatement(RuleNormalNode lhs, RuleNormalNode rhs) {
		return new RuleAssignment(lhs, rhs);
	}
	
	/**
	 * Reads EOF_ON_NRF when the node is built, as ruleScopeEnd does with EOS_ON_NRF.
	 */
	protected RuleFunctionEnd ruleFunctionEnd() {
		return new RuleFunctionEnd(getRuleFlag(StatefulRule.EOF_ON_NRF));
	}
}
