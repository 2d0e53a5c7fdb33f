/*
 * Declares a rule as a state machine over placeholders p and b: assigning p from one of five named
 * calls moves start to allocated, and a call taking p first or a dereference of p moves allocated
 * or null_check to used. From allocated, the end of p's scope or an if test on p leads to checked.
 * Only isNullOrEmpty assigning b leads to null_check, from which an if test on b leads to checked.
 * Each transition method builds its pattern list, registers it with addTransition and prints it to
 * standard output.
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

public class MissingCheckagainstNullAnaylzer1 extends ControlflowRuleBuilder {
	/**
	 * The three constants name states passed to addTransition, but stateDeclaration and some
	 * transitions still spell the same names as literals, so a rename must change both places.
	 */
	private static final String ALLOCATED = "allocated";
	private static final String CHECKED = "checked";
	
	private static final String NULLCHECK = "null_check";
	
	@Override
	protected void variableDeclaration() {
		// p and b must match the names later given to ruleVariable, ifBlock, ifBlock2 and
		// ruleScopeEnd.
		addPlaceholder("p");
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
		// Only start and used receive the two boolean flags, set opposite ways; allocated and used
		// also receive a second string.
		addState("start", true, false);
		addState("allocated", "nullreturn/mayReturnNull");
		addState("checked");
		addState("null_check");
		addState("used", false, true, "nullreturn/used");
	}

	/**
	 * Binds p as the first call argument and lets a trailing ellipsis take the rest, with true as
	 * the last mkRuleCall argument.
	 */
	public RuleCall call2(String functionName) {
		List<RuleNormalNode> args = new LinkedList<RuleNormalNode>();
		RuleBinding ruleBinding = ruleVariable("p", false, false);
		args.add(ruleBinding);
		args.add(new RuleTrailingEllipsis());
		return mkRuleCall(functionName, args, true);
	}

	/**
	 * No placeholder appears among the arguments; only the trailing ellipsis.
	 */
	public RuleCall call1(String functionName) {
		List<RuleNormalNode> args = new LinkedList<RuleNormalNode>();
		args.add(new RuleTrailingEllipsis());
		return mkRuleCall(functionName, args, false);
	}
	
	/*
	 * 
	 * Rule(1): Transition1: p is assigned from a call that may return null
	 * start --> allocated
	 * p = $get(...); p = $get1(...); p = $get2(...); p = $get3(...); p = $readLine(...);
	 */
	private void transition1() {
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
		// Five assignments, each with its own RuleBinding of p, form the single start to allocated
		// transition.
		addTransition("start", ALLOCATED, ruleNode);
		System.out.println(ruleNode.toString());
	}

	/*
	 * 
	 * Rule(2): Transition2:check block after allocated & before used
	 * allocated
	 * --> 
	 * checked
	 * end of scope of p, if (p != null), if (p != 0)
	 */
	private void transition2() {
		List<RuleNode> ruleNode = new ArrayList<RuleNode>();
		// ruleScopeEnd on p is the first of three patterns, so the end of p's scope reaches
		// checked just as an if test on p does.
		ruleNode.add(ruleScopeEnd("p"));
		// RuleLiteral() and RuleLiteral(0l) give the two comparison patterns on p, read above as
		// null and 0.
		ruleNode.add(ifBlock("p", new RuleLiteral(), false));
		ruleNode.add(ifBlock("p", new RuleLiteral(0l), false));
		addTransition("allocated", CHECKED, ruleNode);
		System.out.println(ruleNode.toString());
	}

	/*
	 * 
	 * Rule(3): Transition3:checkblock by isNullOrEmpty
	 * allocated
	 * -->
	 * null_check		
	 * b = isNullOrEmpty(p) 
	*/
	private void transition3() {
		List<RuleNode> ruleNode = new ArrayList<RuleNode>();
		List<RuleNormalNode> args = new LinkedList<RuleNormalNode>();
		RuleBinding ruleBinding = ruleVariable("p", false, false);
		// b is bound with its first flag true, unlike each binding of p here, which passes false.
		RuleBinding ruleBinding2 = ruleVariable("b", true, false);
		args.add(ruleBinding);
		ruleNode.add(assignmentStatement(ruleBinding2,
				mkRuleCall("isNullOrEmpty", args, false)));
		addTransition("allocated", NULLCHECK, ruleNode);
		System.out.println(ruleNode.toString());
	}

	/*
	 * 
	 * Rule(4): Transition4:check b after transition3
	 * null_check
	 * --> 
	 * checked
	 */
	private void transition4() {
		List<RuleNode> ruleNode = new ArrayList<RuleNode>();
		// Both tests on b use RuleLiteral() and RuleLiteral(0l) with the last argument true, the
		// literals transition2 uses against p.
		ruleNode.add(ifBlock2("b", new RuleLiteral(), true));
		ruleNode.add(ifBlock2("b", new RuleLiteral(0l), true));
		addTransition(NULLCHECK, CHECKED, ruleNode);
		System.out.println(ruleNode.toString());
	}

	/*
	 * 
	 * Rule(5): Transition5: p is used without checking b
	 * null_check
	 * -->
	 *  used
	 * $any(p, ...)
	 * dereference of p
	 */
	private void transition5() {
		List<RuleNode> ruleNode = new ArrayList<RuleNode>();
		ruleNode.add(call2("$any"));
		RuleBinding binding = ruleVariable("p", false, false);
		ruleNode.add(new RuleDerefOperator(binding));
		// Same call and dereference patterns as transition6, but leaving null_check instead of
		// allocated.
		addTransition(NULLCHECK, "used", ruleNode);
		System.out.println(ruleNode.toString());
	}

	/* Rule(6): Transition6:Dereference p */
	/*
	 * allocated
	 * -->
	 *  used
	 * $any(p, ...)
	 * dereference of p
	 */
	private void transition6() {
		List<RuleNode> ruleNode = new ArrayList<RuleNode>();
		ruleNode.add(call2("$any"));
		RuleBinding binding = ruleVariable("p", false, false);
		ruleNode.add(new RuleDerefOperator(binding));
		addTransition("allocated", "used", ruleNode);
		System.out.println(ruleNode.toString());

	}

	@Override
	public String getRuleID() {
		// The identifier string matches the one MissingCheckagainstNullAnaylzer returns.
		return "1F47C396-79D1-4577-B17B-2DC0D4DDF434";
	}

}
