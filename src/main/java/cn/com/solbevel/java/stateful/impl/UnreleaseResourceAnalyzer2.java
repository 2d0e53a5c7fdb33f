/*
 * Defines a control-flow rule that tracks a connection placeholder con and a command placeholder
 * com through a small state machine, and reports a leak when con leaves scope before any release
 * pattern matches. variableDeclaration names the placeholders, stateDeclaration names the states
 * and their labels, and transition registers eighteen edges. Each edge is built from a list of
 * alternative patterns produced by the call helpers. A connection reaches newConnection either
 * directly from start or through newState and newCommandNotOpenConnection. From newConnection or
 * newCommand it ends either in released or, when con's scope ends, in end_of_scope.
 */
package cn.com.solbevel.java.stateful.impl;

import cn.com.solbevel.java.stateful.ControlflowRuleBuilder;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleAssignment;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleBinding;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleCall;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleEnumField;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleLiteral;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleNode;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleNormalNode;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleTrailingEllipsis;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class UnreleaseResourceAnalyzer2 extends ControlflowRuleBuilder {
	/**
	 * Shared pattern name for the main release call, used by transition11, transition12 and
	 * transition132 so all three match the same method name.
	 */
	private static final String RELEASE = "$release";

	@Override
	protected void variableDeclaration() {
		// con and com are bound as call receivers or arguments in the patterns below, and b1
		// receives the results of the null checks.
		addPlaceholder("con");
		addPlaceholder("com");
		addPlaceholder("b1");
		addPlaceholder("b2");
		addPlaceholder("b3");
	}

	@Override
	protected void transition() {
		transition1();
		transition2();
		transition3();
		transition4();
		transition5();
		transition6();
		transition7();
		transition8();
		transition9();
		transition10();
		transition11();
		transition12();
		transition13();
		transition131();
		transition132();
		transition14();
		transition15();
		transition16();
	}

	@Override
	protected void stateDeclaration() {
		// start is the only state passed true as its first flag and end_of_scope the only one
		// passed true as its second; the string labels mark the acquired connection and command
		// states and the leaked state.
		addState("start", true, false);
		addState("newState", "resource/dbconnection/acquired");
		addState("newConnection", "resource/dbconnection/acquired");
		addState("newCommand", "resource/dbcommand/acquired");
		addState("newCommandNotOpenConnection", "resource/dbcommand/acquired");
		// released carries no label and has no outgoing transition here, so no path leads from it
		// to end_of_scope.
		addState("released");
		addState("end_of_scope", false, true, "resource/db/leaked");
	}

	/**
	 * Puts the con binding first and a trailing ellipsis after it, so the pattern matches
	 * con.name() with any number of further arguments; true is passed for every receiver-style
	 * pattern in this class.
	 */
	public RuleCall call1(String functionName) {
		// con.XX()
		// con.XX(?)
		List<RuleNormalNode> args;
		args = new LinkedList<>();
		RuleBinding ruleBinding = ruleVariable("con", false, false);
		args.add(ruleBinding);
		args.add(new RuleTrailingEllipsis());
		return mkRuleCall(functionName, args, true);
	}

	/**
	 * Same shape as call1 but bound to com, giving com.name(...); transition14 uses it on the
	 * right side of con=com.$getConnection(?).
	 */
	public RuleCall call(String functionName) {
		// com.XX()
		// com.XX(?)
		List<RuleNormalNode> args;
		args = new LinkedList<>();
		RuleBinding ruleBinding = ruleVariable("com", false, false);
		args.add(ruleBinding);
		args.add(new RuleTrailingEllipsis());
		return mkRuleCall(functionName, args, true);
	}

	/**
	 * There is no receiver binding, only a trailing ellipsis, so the pattern matches a free
	 * function called with any arguments; false marks that form.
	 */
	public RuleCall call2(String functionName) {
		// $xx(?)
		List<RuleNormalNode> args;
		args = new LinkedList<>();
		args.add(new RuleTrailingEllipsis());
		return mkRuleCall(functionName, args, false);
	}

	/**
	 * Binds com first and con after a leading ellipsis, so con may sit at any position after the
	 * receiver, as in com.$resource1(a, con, b); com is created with its first flag true, unlike
	 * con.
	 */
	public RuleCall call3(String functionName) {
		// com.xx(..., con, ?)
		List<RuleNormalNode> args;
		args = new LinkedList<>();
		RuleBinding ruleBinding = ruleVariable("con", false, false);
		RuleBinding ruleBinding2 = ruleVariable("com", true, false);
		args.add(ruleBinding2);
		ruleBinding.setLeadingEllipsis(true);
		args.add(ruleBinding);
		args.add(new RuleTrailingEllipsis());
		return mkRuleCall(functionName, args, true);
	}

	/**
	 * Builds the same com.name(...) shape as call; transition11 and transition12 use it for
	 * com.$resource2(?) as a release alternative.
	 */
	public RuleCall call4(String functionName) {
		// com.XX(?)
		List<RuleNormalNode> args;
		args = new LinkedList<>();
		RuleBinding ruleBinding = ruleVariable("com", false, false);
		args.add(ruleBinding);
		args.add(new RuleTrailingEllipsis());
		return mkRuleCall(functionName, args, true);
	}

	/**
	 * Wraps a free-function call over the given arguments in an assignment to b1, so the null
	 * checks in transitions 3, 6, 8 and 10 match only when their result is stored in b1; b1 is
	 * created with its first flag true.
	 */
	public RuleAssignment call5(String functionName, List<RuleNormalNode> args) {
		// b1=functionName(args)
		RuleBinding ruleBinding = ruleVariable("b1", true, false);
		return assignmentStatement(ruleBinding, mkRuleCall(functionName, args, false));
	}

	private void transition1() {
		List<RuleNode> ruleNode;
		ruleNode = new ArrayList<>();
		ruleNode.add(call1("$new"));// con.$new(?)

		// Any con.$new(...) call moves con from start into newState, which is already labelled as
		// an acquired connection.
		addTransition("start", "newState", ruleNode);
		// Prints the assembled alternatives to standard output; every transition method ends with
		// this same line.
		System.out.println(ruleNode.toString());
	}

	private void transition2() {
		List<RuleNode> ruleNode;
		ruleNode = new ArrayList<>();
		// con=$getConnectionFromStream(?)
		RuleBinding ruleBinding = ruleVariable("con", false, false);
		// A connection returned by $getConnectionFromStream skips newState and lands directly in
		// newConnection, where the release and scope-end edges apply.
		ruleNode.add(assignmentStatement(ruleBinding, call2("$getConnectionFromStream")));
		addTransition("start", "newConnection", ruleNode);
		System.out.println(ruleNode.toString());
	}

	private void transition3() {
		List<RuleNode> ruleNode;
		ruleNode = new ArrayList<>();
		// b1=isnothing(con) || equals(con,0) || equals(con,nil)
		List<RuleNormalNode> args;
		args = new LinkedList<>();
		List<RuleNormalNode> args2;
		args2 = new LinkedList<>();
		List<RuleNormalNode> args3;
		args3 = new LinkedList<>();
		RuleBinding ruleBinding = ruleVariable("con", false, false);
		RuleBinding ruleBinding2 = ruleVariable("con", false, false);
		RuleBinding ruleBinding3 = ruleVariable("con", false, false);
		args.add(ruleBinding);
		args2.add(ruleBinding2);
		// equals(con, 0) uses a long literal 0, and the no-argument RuleLiteral in the third
		// alternative gives the nil of equals(con,nil).
		args2.add(new RuleLiteral(0L));
		args3.add(ruleBinding3);
		args3.add(new RuleLiteral());
		ruleNode.add(call5("isnothing", args));
		ruleNode.add(call5("equals", args2));
		ruleNode.add(call5("equals", args3));
		// A null check on con is a self-loop: it matches without changing the state.
		addTransition("newState", "newState", ruleNode);
		System.out.println(ruleNode.toString());
	}

	private void transition4() {
		List<RuleNode> ruleNode;
		ruleNode = new ArrayList<>();
		// com.$resource1(..., con, ?)

		ruleNode.add(call3("$resource1"));
		// Passing con into com.$resource1 moves to newCommandNotOpenConnection; transition9
		// registers the same pattern from newConnection but leads to newCommand.
		addTransition("newState", "newCommandNotOpenConnection", ruleNode);
		System.out.println(ruleNode.toString());
	}

	private void transition5() {
		List<RuleNode> ruleNode;
		ruleNode = new ArrayList<>();
		// con.$resource(?)
		ruleNode.add(call1("$resource"));
		// Calling $resource on con directly moves it from newState to newConnection.
		addTransition("newState", "newConnection", ruleNode);
		System.out.println(ruleNode.toString());
	}

	private void transition6() {
		List<RuleNode> ruleNode;
		ruleNode = new ArrayList<>();
		// b1=isnothing(con) || equals(con,0) || equals(con,nil)
		List<RuleNormalNode> args;
		args = new LinkedList<>();

		List<RuleNormalNode> args2;
		args2 = new LinkedList<>();
		List<RuleNormalNode> args3;
		args3 = new LinkedList<>();
		RuleBinding ruleBinding = ruleVariable("con", false, false);
		RuleBinding ruleBinding2 = ruleVariable("con", false, false);
		RuleBinding ruleBinding3 = ruleVariable("con", false, false);
		args.add(ruleBinding);
		args2.add(ruleBinding2);
		args2.add(new RuleLiteral(0L));
		args3.add(ruleBinding3);
		args3.add(new RuleLiteral());
		ruleNode.add(call5("isnothing", args));
		ruleNode.add(call5("equals", args2));
		ruleNode.add(call5("equals", args3));
		// Same three null checks as transition3, here as a self-loop on
		// newCommandNotOpenConnection.
		addTransition("newCommandNotOpenConnection", "newCommandNotOpenConnection", ruleNode);
		System.out.println(ruleNode.toString());
	}

	private void transition7() {
		List<RuleNode> ruleNode;
		ruleNode = new ArrayList<>();
		// con.$resource(?)
		ruleNode.add(call1("$resource"));
		// Once con.$resource is called, the command state moves to newConnection, the same target
		// as transition5.
		addTransition("newCommandNotOpenConnection", "newConnection", ruleNode);
		System.out.println(ruleNode.toString());
	}

	private void transition8() {
		List<RuleNode> ruleNode;
		ruleNode = new ArrayList<>();
		// b1=isnothing(con) || equals(con,0) || equals(con,nil)
		List<RuleNormalNode> args;
		args = new LinkedList<>();
		List<RuleNormalNode> args2;
		args2 = new LinkedList<>();
		List<RuleNormalNode> args3;
		args3 = new LinkedList<>();
		RuleBinding ruleBinding = ruleVariable("con", false, false);
		RuleBinding ruleBinding2 = ruleVariable("con", false, false);
		RuleBinding ruleBinding3 = ruleVariable("con", false, false);
		RuleBinding ruleBindingb = ruleVariable("b1", true, false);
		args.add(ruleBinding);
		args2.add(ruleBinding2);
		args2.add(new RuleLiteral(0L));
		args3.add(ruleBinding3);
		args3.add(new RuleLiteral());
		ruleNode.add(call5("isnothing", args));
		ruleNode.add(call5("equals", args2));
		ruleNode.add(call5("equals", args3));
		// Null checks on con keep it in newConnection.
		addTransition("newConnection", "newConnection", ruleNode);
		System.out.println(ruleNode.toString());
	}

	private void transition9() {
		List<RuleNode> ruleNode;
		ruleNode = new ArrayList<>();
		// com.$resource1(..., con, ?)

		ruleNode.add(call3("$resource1"));
		// From newConnection the command pattern leads to newCommand, which has its own release
		// and scope-end edges.
		addTransition("newConnection", "newCommand", ruleNode);
		System.out.println(ruleNode.toString());
	}

	private void transition10() {
		List<RuleNode> ruleNode;
		ruleNode = new ArrayList<>();
		// b1=isnothing(con) || equals(con,0) || equals(con,nil)
		List<RuleNormalNode> args;
		args = new LinkedList<>();
		List<RuleNormalNode> args2;
		args2 = new LinkedList<>();
		List<RuleNormalNode> args3;
		args3 = new LinkedList<>();
		RuleBinding ruleBinding = ruleVariable("con", false, false);
		RuleBinding ruleBinding2 = ruleVariable("con", false, false);
		RuleBinding ruleBinding3 = ruleVariable("con", false, false);
		args.add(ruleBinding);
		args2.add(ruleBinding2);
		args2.add(new RuleLiteral(0L));
		args3.add(ruleBinding3);
		args3.add(new RuleLiteral());
		ruleNode.add(call5("isnothing", args));
		ruleNode.add(call5("equals", args2));
		ruleNode.add(call5("equals", args3));
		// Null checks keep newCommand unchanged.
		addTransition("newCommand", "newCommand", ruleNode);
		System.out.println(ruleNode.toString());
	}

	private void transition11() {
		List<RuleNode> ruleNode;
		ruleNode = new ArrayList<>();
		// con.$release(?) || if(con==nil) || com.$resource2(?) || con.$release3(?) || con.$disposeAsync(?) || if(b1)
		ruleNode.add(call1(RELEASE));
		ruleNode.add(ifBlock("con", new RuleLiteral(), true));
		ruleNode.add(call4("$resource2"));
		ruleNode.add(call1("$release3"));
		ruleNode.add(call1("$disposeAsync"));
		ruleNode.add(ifBlock2("b1", new RuleLiteral(true), true));
		ruleNode.add(ifBlock2("b1", new RuleLiteral(false), false));
		ruleNode.add(atFunction("con"));
		ruleNode.add(ruleEscape("con"));
		// Any one of these nine alternatives moves newConnection to released.
		addTransition("newConnection", "released", ruleNode);
		System.out.println(ruleNode.toString());
	}

	private void transition12() {
		List<RuleNode> ruleNode;
		ruleNode = new ArrayList<>();
		// con.$release(?) || if(con==nil) || com.$resource2(?) || con.$release3(?) || con.$disposeAsync(?) || if(b1)
		ruleNode.add(call1(RELEASE));
		ruleNode.add(ifBlock("con", new RuleLiteral(), true));
		ruleNode.add(call4("$resource2"));
		ruleNode.add(call1("$release3"));
		ruleNode.add(call1("$disposeAsync"));
		// Same alternatives as transition11, but from newCommand.
		ruleNode.add(ifBlock2("b1", new RuleLiteral(true), true));
		ruleNode.add(ifBlock2("b1", new RuleLiteral(false), false));
		ruleNode.add(atFunction("con"));
		ruleNode.add(ruleEscape("con"));
		// Reaching released from newCommand also needs just one of the nine alternatives; this
		// list is built separately from transition11's.
		addTransition("newCommand", "released", ruleNode);
		System.out.println(ruleNode.toString());
	}

	private void transition13() {
		List<RuleNode> ruleNode;
		ruleNode = new ArrayList<>();
		// con=con.$getState(?)
		RuleBinding ruleBinding2 = ruleVariable("con", true, false);
		// Reassigning con from con.$getState keeps the state at newConnection; the con on the left
		// is created with its first flag true, as b1 is in call5.
		ruleNode.add(assignmentStatement(ruleBinding2, call1("$getState")));
		addTransition("newConnection", "newConnection", ruleNode);
		System.out.println(ruleNode.toString());
	}

	private void transition131() {
		List<RuleNode> ruleNode;
		ruleNode = new ArrayList<>();
		// con.State=Closed
		ruleNode.add(ifBlock2("con", new RuleEnumField("System.Data.ConnectionState", "Closed"), false));
		addTransition("newConnection", "newConnection", ruleNode);
		System.out.println(ruleNode.toString());
	}

	private void transition132() {
		List<RuleNode> ruleNode;
		ruleNode = new ArrayList<>();
		// con.$release(?)
		ruleNode.add(call1(RELEASE));
		// Adds a newConnection to released edge matching only con.$release(?), which is also the
		// first alternative of transition11.
		addTransition("newConnection", "released", ruleNode);
		System.out.println(ruleNode.toString());
	}

	private void transition14() {
		List<RuleNode> ruleNode;
		ruleNode = new ArrayList<>();
		// con=com.$getConnection(?) || con=con.$getState(?)
		RuleBinding ruleBinding = ruleVariable("con", true, false);
		RuleBinding ruleBinding2 = ruleVariable("con", true, false);
		// Both alternatives reassign con while a command is tracked, either from
		// com.$getConnection or from con.$getState, and either keeps the state at newCommand.
		ruleNode.add(assignmentStatement(ruleBinding, call("$getConnection")));
		ruleNode.add(assignmentStatement(ruleBinding2, call1("$getState")));
		addTransition("newCommand", "newCommand", ruleNode);
		System.out.println(ruleNode.toString());
	}

	private void transition15() {
		List<RuleNode> ruleNode;
		ruleNode = new ArrayList<>();
		// con goes out of scope
		ruleNode.add(ruleScopeEnd("con"));
		// When con's scope ends in newConnection, the state moves to end_of_scope, the leaked
		// state; newState and newCommandNotOpenConnection have no such edge.
		addTransition("newConnection", "end_of_scope", ruleNode);
		System.out.println(ruleNode.toString());
	}

	private void transition16() {
		List<RuleNode> ruleNode;
		ruleNode = new ArrayList<>();
		// con goes out of scope
		ruleNode.add(ruleScopeEnd("con"));
		// Same scope-end pattern, taken from newCommand.
		addTransition("newCommand", "end_of_scope", ruleNode);
		System.out.println(ruleNode.toString());
	}

	@Override
	public String getRuleID() {
		// Constant identifier for this rule, distinct from the one in UnreleaseResourceAnalyzer3.
		return "9C449B37-AFE7-4F0B-B34B-5EABF433DD2E";
	}

}
