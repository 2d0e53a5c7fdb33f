/*
 * Declares a rule as a state machine over placeholders f and b. Assigning f a null literal, or the
 * result of an AS operator, moves start to null_state. From null_state, a call with f first leads
 * to dereferenced. A call taking &f, or any assignment to f, leads to set. An if on f or b, or
 * $has_value on &f, leads to checked, and the end of f's scope leads to end_of_scope. Assigning b
 * from equals, isnothing or isNullOrEmpty on f keeps null_state, so a later if on b can still
 * match.
 */
package cn.com.solbevel.java.stateful.impl;

import cn.com.solbevel.java.stateful.ControlflowRuleBuilder;
import cn.com.solbevel.parse.ir.IROperators;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleAnyExpr;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleAssignment;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleBinding;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleCall;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleLiteral;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleNode;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleNormalNode;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleOperator;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleRefOperator;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleTrailingEllipsis;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class NullDereferenceAnalyzer extends ControlflowRuleBuilder {

	@Override
	protected void variableDeclaration() {
		// f and b must match the names used by ruleVariable, ifBlock, ifBlock2 and ruleScopeEnd
		// below.
		addPlaceholder("f");
		addPlaceholder("b");
	}

	@Override
	protected void transition() {
		transition1();
		transition2();
		transition3();
		transition4();
		transition5();
		transition6();

	}

	@Override
	protected void stateDeclaration() {
		addState("start", true, false);
		addState("set");
		// null_state, checked and dereferenced carry a second string, and dereferenced alone
		// shares start's explicit flags, set the opposite way.
		addState("null_state", "null/initialized");
		addState("checked", "null/checked");
		addState("end_of_scope");
		addState("dereferenced", false, true, "null/dereference");
	}

	private void transition1() {
		List<RuleNode> ruleNode = new ArrayList<RuleNode>();
		RuleBinding ruleBinding1 = ruleVariable("f", false, false);
		// One binding of f is reused for both assignment patterns here, whereas other methods
		// create a fresh binding per pattern.
		ruleNode.add(assignmentStatement(ruleBinding1, new RuleLiteral()));
		// The second pattern has a RuleOperator for IROperators.AS on the right instead of a
		// literal.
		ruleNode.add(assignmentStatement(ruleBinding1, new RuleOperator(
				IROperators.AS)));
		addTransition("start", "null_state", ruleNode);
	}

	public RuleCall call1(String functionName) {
		List<RuleNormalNode> args = new LinkedList<RuleNormalNode>();
		RuleBinding ruleBinding = ruleVariable("f", false, false);
		args.add(ruleBinding);
		args.add(new RuleTrailingEllipsis());
		// f is the first argument, followed by a trailing ellipsis, with true as the last
		// mkRuleCall argument, so any call named by functionName that passes f first matches.
		return mkRuleCall(functionName, args, true);
	}

	public RuleCall call3(String functionName) {
		List<RuleNormalNode> args = new LinkedList<RuleNormalNode>();
		RuleBinding ruleBinding = ruleVariable("f", false, false);
		// f wrapped in a RuleRefOperator with a leading ellipsis, and a trailing ellipsis after
		// it, is the pattern the comments read as ..., &f, ....
		RuleRefOperator ruleRefOperator = new RuleRefOperator(ruleBinding);
		ruleRefOperator.setLeadingEllipsis(true);
		args.add(ruleRefOperator);
		args.add(new RuleTrailingEllipsis());
		return mkRuleCall(functionName, args, false);
	}

	public RuleAssignment call4(String functionName, List<RuleNormalNode> args) {
		// Binds b with its first flag true and makes the pattern b = functionName(args), taking
		// args from the caller.
		RuleBinding ruleBinding = ruleVariable("b", true, false);
		return assignmentStatement(ruleBinding,
				mkRuleCall(functionName, args, false));

	}

	/*
	 * null_state --> dereferenced
	 *   $any(f, ...)
	 */
	private void transition2() {
		List<RuleNode> ruleNode = new ArrayList<RuleNode>();
	    RuleBinding binding = ruleVariable("f", false, false);
		ruleNode.add(call1("$any"));
		addTransition("null_state", "dereferenced", ruleNode);
	}

	/*
	 * null_state --> set
	 * 	 $any(..., &f, ...);
	 *   f = ...
   	 */
	private void transition3() {
		List<RuleNode> ruleNode = new ArrayList<RuleNode>();
		ruleNode.add(call3("$any"));
		RuleBinding ruleBinding = ruleVariable("f", false, false);
		// RuleAnyExpr on the right lets any assignment to f move null_state to set.
		ruleNode.add(assignmentStatement(ruleBinding, new RuleAnyExpr()));
		addTransition("null_state", "set", ruleNode);
	}

	/*
	 * null_state --> null_state
	 *		b = equals(f, null);
	 *	    b = isnothing(f);
	 *	    b = isNullOrEmpty(f);
	 */
	private void transition4() {
		List<RuleNode> ruleNode = new ArrayList<RuleNode>();
		List<RuleNormalNode> args2 = new LinkedList<RuleNormalNode>();
		List<RuleNormalNode> args3 = new LinkedList<RuleNormalNode>();
		List<RuleNormalNode> args4 = new LinkedList<RuleNormalNode>();
		RuleBinding ruleBinding3 = ruleVariable("f", false, false);
		RuleBinding ruleBinding4 = ruleVariable("f", false, false);
		RuleBinding ruleBinding5 = ruleVariable("f", false, false);
		args2.add(ruleBinding3);
		args4.add(ruleBinding4);
		args3.add(ruleBinding5);
		// Each call gets its own argument list; args3 holds f followed by RuleLiteral(), giving
		// the two-argument equals(f, null) form.
		args3.add(new RuleLiteral());
		ruleNode.add(call4("equals",args3));
		ruleNode.add(call4("isnothing",args2));
		ruleNode.add(call4("isNullOrEmpty",args4));	
		// Source and target are both null_state, so these assignments leave the state unchanged
		// while b is matched for the tests in transition5.
		addTransition("null_state", "null_state", ruleNode);
	}

	/*
	 * null_state --> checked
	 *   if (f != null)
	 *   if (!b) //b set in transition4
	 *   if (b)  //b set in transition4
	 *   $has_value(..., &f, ...)
	 */
	private void transition5() {
		List<RuleNode> ruleNode = new ArrayList<RuleNode>();
		ruleNode.add(ifBlock("f", new RuleLiteral(), false));
		// The two ifBlock2 patterns on b pair false with last argument true and true with last
		// argument false.
		ruleNode.add(ifBlock2("b", new RuleLiteral(false), true));
		ruleNode.add(ifBlock2("b", new RuleLiteral(true), false));
		// $has_value taking &f through call3 is a fourth way to reach checked besides the three if
		// patterns.
		ruleNode.add(call3("$has_value"));
		addTransition("null_state", "checked", ruleNode);
	}

	/*
	 * null_state --> end_of_scope
	 *   ScopeEnd(f)
	 */
	private void transition6() {
		List<RuleNode> ruleNode = new ArrayList<RuleNode>();
		// Without this transition, reaching the end of f's scope in null_state would not move to
		// end_of_scope.
		ruleNode.add(ruleScopeEnd("f"));
		addTransition("null_state", "end_of_scope", ruleNode);
	}

	@Override
	public String getRuleID() {
		// Fixed rule identifier string.
		return "17A0D7CD-D553-4F5E-9C0D-51B1CFECD486";
	}

}
