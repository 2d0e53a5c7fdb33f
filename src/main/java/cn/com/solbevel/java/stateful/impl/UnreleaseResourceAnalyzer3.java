/*
 * Defines a control-flow rule for a single resource placeholder r with four states. A resource
 * call on r moves start to loaded, and null or closed checks keep it there. Any of several release
 * alternatives moves it to released. If r leaves scope while still loaded, the state moves to
 * end_of_scope, labelled as a leak. The b placeholder holds the check results that the if(b)
 * alternatives of the release edge test.
 */
package cn.com.solbevel.java.stateful.impl;

import cn.com.solbevel.java.stateful.ControlflowRuleBuilder;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleAssignment;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleBinding;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleCall;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleLiteral;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleNode;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleNormalNode;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleTrailingEllipsis;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class UnreleaseResourceAnalyzer3 extends ControlflowRuleBuilder {

	@Override
	protected void variableDeclaration() {
		// r is the tracked resource; b receives the results of the checks in transition2.
		addPlaceholder("r");
		addPlaceholder("b");
	}

	@Override
	protected void transition() {
		transition1();
		transition2();
		transition3();
		transition4();

	}

	@Override
	protected void stateDeclaration() {
		addState("start", true, false);
		addState("loaded", "resource/db/acquired");
		addState("released");
		addState("end_of_scope", false, true, "resource/db/leaked");
	}

	private void transition1() {
		List<RuleNode> ruleNode;
		ruleNode = new ArrayList<>();
		// r.$resource(?) || r.$resource1(?)

		ruleNode.add(call1("$resource"));
		// A $resource call or a $resource1 call with r as receiver moves start to loaded.
		ruleNode.add(call1("$resource1"));
		addTransition("start", "loaded", ruleNode);
		System.out.println(ruleNode.toString());
	}

	/**
	 * Puts r first and a trailing ellipsis after it, so the pattern matches r.name(...) with any
	 * further arguments; it is also used for isclosed and isclosed2 in transition2 and for the
	 * release calls in transition3.
	 */
	public RuleCall call1(String functionName) {
		// r.$xx()
		// r.$xx(~,?)
		List<RuleNormalNode> args;
		args = new LinkedList<>();
		RuleBinding ruleBinding = ruleVariable("r", false, false);
		args.add(ruleBinding);
		args.add(new RuleTrailingEllipsis());
		return mkRuleCall(functionName, args, true);
	}

	public RuleCall call2(String functionName) {
		// other.$xx(?)
		List<RuleNormalNode> args;
		args = new LinkedList<>();
		ruleVariable("r", false, false);
		args.add(new RuleTrailingEllipsis());
		return mkRuleCall(functionName, args, true);
	}

	/**
	 * The only argument is r and no trailing ellipsis is added, unlike call1, giving the name(r)
	 * form; transition3 uses it for $dataSource and $dataSource1.
	 */
	public RuleCall call3(String functionName) {
		// $xx(r)
		List<RuleNormalNode> args;
		args = new LinkedList<>();
		RuleBinding ruleBinding = ruleVariable("r", false, false);
		args.add(ruleBinding);
		return mkRuleCall(functionName, args, false);
	}

	/**
	 * Assigns a free-function call over the given arguments to b, whose binding is created with
	 * its first flag true.
	 */
	public RuleAssignment call4(String functionName, List<RuleNormalNode> args) {
		// b=functionName(args)
		RuleBinding ruleBinding = ruleVariable("b", true, false);
		return assignmentStatement(ruleBinding, mkRuleCall(functionName, args, false));
	}

	public RuleCall call5(String functionName, String varName) {
		// $xx(varName)
		List<RuleNormalNode> args;
		args = new LinkedList<>();
		RuleBinding ruleBinding = ruleVariable(varName, false, false);
		args.add(ruleBinding);
		return mkRuleCall(functionName, args, false);
	}

	private void transition2() {
		List<RuleNode> ruleNode;
		ruleNode = new ArrayList<>();
		// b=isnothing(r) || equals(r,0) || equals(r,nil) || b=r.isclosed(?) || b=r.isclosed2(?)

		List<RuleNormalNode> args;
		args = new LinkedList<>();

		List<RuleNormalNode> args2;
		args2 = new LinkedList<>();
		List<RuleNormalNode> args3;
		args3 = new LinkedList<>();

		RuleBinding ruleBinding = ruleVariable("r", false, false);
		RuleBinding ruleBinding2 = ruleVariable("r", false, false);
		RuleBinding ruleBinding3 = ruleVariable("r", false, false);
		RuleBinding ruleBinding4 = ruleVariable("b", false, false);
		RuleBinding ruleBinding5 = ruleVariable("b", false, false);
		args.add(ruleBinding);
		args2.add(ruleBinding2);
		// As in the connection rule, the long 0 and the no-argument RuleLiteral give the
		// equals(r,0) and equals(r,nil) checks.
		args2.add(new RuleLiteral(0L));
		args3.add(ruleBinding3);
		args3.add(new RuleLiteral());
		ruleNode.add(call4("isnothing", args));
		ruleNode.add(call4("equals", args2));
		ruleNode.add(call4("equals", args3));
		// The last two alternatives assign r.isclosed(...) and r.isclosed2(...) to b through
		// call1.
		ruleNode.add(assignmentStatement(ruleBinding4, call1("isclosed")));
		ruleNode.add(assignmentStatement(ruleBinding5, call1("isclosed2")));
		// None of these five checks changes the state.
		addTransition("loaded", "loaded", ruleNode);
		System.out.println(ruleNode.toString());
	}

	private void transition3() {
		List<RuleNode> ruleNode;
		ruleNode = new ArrayList<>();
		// r.$release(?) || r.$release2(?) || r.$disposeAsync(?) || if(r==nil) || $dataSource(r) || $dataSource1(r) || if(b)
		ruleNode.add(call1("$release"));
		ruleNode.add(call1("$release2"));
		ruleNode.add(call1("$disposeAsync"));
		// if(r==nil) counts as a release, as do r passed to $dataSource or $dataSource1, b tested
		// as true or false, and the atFunction and ruleEscape patterns on r.
		ruleNode.add(ifBlock("r", new RuleLiteral(), true));

		ruleNode.add(call3("$dataSource"));
		ruleNode.add(call3("$dataSource1"));
		ruleNode.add(ifBlock2("b", new RuleLiteral(true), true));
		ruleNode.add(ifBlock2("b", new RuleLiteral(false), false));
		ruleNode.add(atFunction("r"));
		ruleNode.add(ruleEscape("r"));
		// Ten alternatives in all lead from loaded to released.
		addTransition("loaded", "released", ruleNode);
		System.out.println(ruleNode.toString());
	}

	private void transition4() {
		List<RuleNode> ruleNode;
		ruleNode = new ArrayList<>();
		// r goes out of scope
		ruleNode.add(ruleScopeEnd("r"));
		// Only loaded has a scope-end edge, so a resource still loaded when r leaves scope reaches
		// the leaked state.
		addTransition("loaded", "end_of_scope", ruleNode);
		System.out.println(ruleNode.toString());
	}

	@Override
	public String getRuleID() {
		// Constant identifier for this rule, distinct from the one in UnreleaseResourceAnalyzer2.
		return "AE60FAAF-FA52-4687-85BC-09F31AE28E6D";
	}

}
