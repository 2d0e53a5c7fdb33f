/*
 * Models lock handling with placeholders object, the argument of $lock and $unlock, and b, the
 * value assigned from $lock. A $lock call on object, standalone or assigned to b, moves start to
 * lock. An $unlock of object or b, an if-block on object or an atFunction on object moves lock to
 * unlock. The end of object's scope while in lock leads to lockIssue, the only state declared with
 * its third flag true.
 */
package cn.com.solbevel.java.stateful.impl;

import cn.com.solbevel.java.stateful.ControlflowRuleBuilder;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleBinding;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleCall;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleLiteral;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleNode;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleNormalNode;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class UnreleasedResourceSynchronization extends ControlflowRuleBuilder {


	@Override
	protected void variableDeclaration() {
		addPlaceholder("b");
		addPlaceholder("object");
	}

	@Override
	protected void transition() {
		transition1();
		transition2();
		transition3();
	}

	@Override
	protected void stateDeclaration() {
		addState("start", true, false);
		addState("lock");
		addState("unlock");
		addState("lockIssue", false, true);


	}
	/**
	 * Single-argument pattern binding object, with no trailing ellipsis and a false flag.
	 */
	public RuleCall call1(String functionName) {
		List<RuleNormalNode> args = new LinkedList<RuleNormalNode>();
		RuleBinding resourceBinding = ruleVariable("object", false, false);
		args.add(resourceBinding);
		return mkRuleCall(functionName, args, false);
	}
	/**
	 * Same shape as call1 but binds b, which transition1 assigns from $lock, so an unlock applied
	 * to that value also matches.
	 */
	public RuleCall call2(String functionName) {
		List<RuleNormalNode> args = new LinkedList<RuleNormalNode>();
		RuleBinding resourceBinding = ruleVariable("b", false, false);
		args.add(resourceBinding);
		return mkRuleCall(functionName, args, false);
	}
	/**
	 * Both patterns take object as the argument; the assignment form also binds b for use by
	 * call2.
	 */
	private void transition1() {
		List<RuleNode> ruleNode = new ArrayList<>();
		RuleBinding resource = ruleVariable("b", false, false);
		ruleNode.add(assignmentStatement(resource,call1("$lock")));
		ruleNode.add(call1("$lock"));
		addTransition("start", "lock", ruleNode);
		System.out.println(ruleNode.toString());

	}
	private void transition2() {
		List<RuleNode> ruleNode = new ArrayList<>();
		ruleNode.add(call1("$unlock"));
		ruleNode .add(ifBlock("object", new RuleLiteral(), true));
		ruleNode.add(atFunction("object"));
		ruleNode.add(call2("$unlock"));
		addTransition("lock", "unlock", ruleNode);
		System.out.println(ruleNode.toString());
	}
	/**
	 * Only lock has a scope-end edge, so unlock never leads to lockIssue here.
	 */
	private void transition3() {
		List<RuleNode> ruleNode = new ArrayList<>();
		ruleNode.add(ruleScopeEnd("object"));
		addTransition("lock", "lockIssue", ruleNode);
		System.out.println(ruleNode.toString());

	}

	@Override
	public String getRuleID() {
		return "D6A44951-857E-4C15-B6D0-79B44C6A39B1";
	}

}
