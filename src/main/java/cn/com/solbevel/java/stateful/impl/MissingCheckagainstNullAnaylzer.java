/*
 * Declares a rule as a state machine over the placeholders p and b, where each transition carries
 * a list of code patterns. From start, assigning p from one of five named calls leads to
 * allocated. From allocated, an if test on p leads to checked, and assigning b from isNullOrEmpty
 * or isnothing on p leads to null_check. A call taking p first, or a dereference of p, leads from
 * allocated or null_check to used. State names are repeated as string literals, so each must be
 * spelled alike in addState and addTransition.
 */
package cn.com.solbevel.java.stateful.impl;

import cn.com.solbevel.java.stateful.ControlflowRuleBuilder;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleBinding;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleCall;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleDerefOperator;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleLiteral;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleNode;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleNormalNode;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleTrailingEllipsis;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class MissingCheckagainstNullAnaylzer extends ControlflowRuleBuilder {
	@Override
	protected void variableDeclaration() {
		// The transitions bind p and b by these same strings through ruleVariable and ifBlock, so
		// renaming a placeholder here means renaming it in every one of those calls.
		addPlaceholder("p");
		addPlaceholder("b");
	}

	@Override
	protected void transition() {
		// Each of the six calls registers exactly one transition with fixed source and target
		// states, in this order.
		transition1();
		transition2();
		transition3();
		transition4();
		transition5();
		transition6();
	}

	@Override
	protected void stateDeclaration() {
		// start and used are the only states given two boolean flags, and the flags are set
		// opposite ways; allocated and used also carry a second string, which the other states
		// lack.
		addState("start", true, false);
		addState("allocated", "nullreturn/mayReturnNull");
		addState("checked");
		addState("null_check");
		addState("used", false, true, "nullreturn/used");
	}

	/**
	 * Builds a call pattern named functionName whose first argument is bound to p, with a trailing
	 * ellipsis for any remaining arguments; the third mkRuleCall argument is true here but false
	 * in call1.
	 */
	public RuleCall call2(String functionName) {
		List<RuleNormalNode> args = new LinkedList<RuleNormalNode>();
		RuleBinding ruleBinding = ruleVariable("p", false, false);
		args.add(ruleBinding);
		args.add(new RuleTrailingEllipsis());
		return mkRuleCall(functionName, args, true);
	}

	/**
	 * The argument list holds only a trailing ellipsis, so no argument is tied to a placeholder
	 * and only the call name and p on the left of the assignment constrain the match.
	 */
	public RuleCall call1(String functionName) {
		List<RuleNormalNode> args = new LinkedList<RuleNormalNode>();
		args.add(new RuleTrailingEllipsis());
		return mkRuleCall(functionName, args, false);
	}

	/*
	 * 
	 * Rule(1): Transition1: p is assigned from a call that may return null
	 * 
	 * p = $get(...); p = $get1(...); p = $get2(...); p = $get3(...); p = $readLine(...);
	 */
	private void transition1() {
		// A separate RuleBinding for p is made for each of the five assignment patterns rather
		// than one object shared among them.
		List<RuleNode> ruleNode = new ArrayList<RuleNode>();
		RuleBinding ruleBinding = ruleVariable("p", false, false);
		RuleBinding ruleBinding2 = ruleVariable("p", false, false);
		RuleBinding ruleBinding3 = ruleVariable("p", false, false);
		RuleBinding ruleBinding4 = ruleVariable("p", false, false);
		RuleBinding ruleBinding5 = ruleVariable("p", false, false);
		ruleNode.add(assignmentStatement(ruleBinding, call1("$get")));
		ruleNode.add(assignmentStatement(ruleBinding2, call1("$get1")));
		ruleNode.add(assignmentStatement(ruleBinding3, call1("$get2")));
		ruleNode.add(assignmentStatement(ruleBinding4, call1("$get3")));
		ruleNode.add(assignmentStatement(ruleBinding5, call1("$readLine")));
		// All five assignment patterns are registered together as the single start to allocated
		// transition.
		addTransition("start", "allocated", ruleNode);
		// Prints the pattern list to standard output each time this transition is built.
		System.out.println(ruleNode.toString());
	}

	/*
	 * 
	 * Rule(2): Transition2:check block after allocated & before used
	 * 
	 * if (p != null) if (p != 0)
	 */
	private void transition2() {
		List<RuleNode> ruleNode = new ArrayList<RuleNode>();
		// RuleLiteral with no argument and RuleLiteral(0l) give two comparison patterns on p,
		// which the comment above reads as p != null and p != 0.
		ruleNode.add(ifBlock("p", new RuleLiteral(), false));
		ruleNode.add(ifBlock("p", new RuleLiteral(0l), false));
		addTransition("allocated", "checked", ruleNode);
		System.out.println(ruleNode.toString());
	}

	/*
	 * 
	 * Rule(3): Transition3:checkblock by isNullOrEmpty / isnothing
	 * 
	 * bool b = isNullOrEmpty(p); bool b = isnothing(p);
	 */
	private void transition3() {
		List<RuleNode> ruleNode = new ArrayList<RuleNode>();
		List<RuleNormalNode> args = new LinkedList<RuleNormalNode>();
		List<RuleNormalNode> args2 = new LinkedList<RuleNormalNode>();
		RuleBinding ruleBinding = ruleVariable("p", false, false);
		RuleBinding ruleBinding4 = ruleVariable("p", false, false);
		// b is bound with its first flag true, whereas every binding of p in this class passes
		// false for both flags.
		RuleBinding ruleBinding2 = ruleVariable("b", true, false);
		RuleBinding ruleBinding3 = ruleVariable("b", true, false);
		args.add(ruleBinding);
		args2.add(ruleBinding4);
		ruleNode.add(assignmentStatement(ruleBinding2,
				mkRuleCall("isNullOrEmpty", args, false)));
		ruleNode.add(assignmentStatement(ruleBinding3,
				mkRuleCall("isnothing", args2, false)));
		addTransition("allocated", "null_check", ruleNode);
		System.out.println(ruleNode.toString());
	}

	/*
	 * 
	 * Rule(4): Transition4:check b after transition3
	 */
	private void transition4() {
		List<RuleNode> ruleNode = new ArrayList<RuleNode>();
		// Both patterns test b, one against true with the last argument false and one against
		// false with it true.
		ruleNode.add(ifBlock2("b", new RuleLiteral(true), false));
		ruleNode.add(ifBlock2("b", new RuleLiteral(false), true));
		addTransition("null_check", "checked", ruleNode);
		System.out.println(ruleNode.toString());
	}

	/*
	 * 
	 * Rule(5): Transition5: p is used without checking b
	 * 
	 * $any(p, ...) or dereference of p
	 */
	private void transition5() {
		List<RuleNode> ruleNode = new ArrayList<RuleNode>();
		ruleNode.add(call2("$any"));
		RuleBinding binding = ruleVariable("p", false, false);
		// A RuleDerefOperator around a fresh binding of p is the second pattern, beside the call
		// pattern from call2.
		ruleNode.add(new RuleDerefOperator(binding));
		addTransition("null_check", "used", ruleNode);
		System.out.println(ruleNode.toString());
	}

	/* Rule(6): Transition6:Dereference p */
	/*
	 * $any(p, ...) or dereference of p
	 */
	private void transition6() {
		List<RuleNode> ruleNode = new ArrayList<RuleNode>();
		ruleNode.add(call2("$any"));
		RuleBinding binding = ruleVariable("p", false, false);
		ruleNode.add(new RuleDerefOperator(binding));
		// Builds the same two patterns as transition5, differing only in source state, so p
		// reaches used from allocated as well as from null_check.
		addTransition("allocated", "used", ruleNode);
		System.out.println(ruleNode.toString());

	}

	@Override
	public String getRuleID() {
		// Fixed rule identifier string, which MissingCheckagainstNullAnaylzer1 also returns.
		return "1F47C396-79D1-4577-B17B-2DC0D4DDF434";
	}

}
