/*
 * Tracks one placeholder o. An $allocate call with o as its first argument moves init to
 * construct. A $dispose or $disposeAsync call on o, an if-block on o against a no-argument
 * literal, or an atFunction or escape pattern moves construct to disposeObject. The end of o's
 * scope while still in construct leads to nonDisposed, the only state declared with its third flag
 * true.
 */
package cn.com.solbevel.java.stateful.impl;

import cn.com.solbevel.java.stateful.ControlflowRuleBuilder;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleBinding;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleCall;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleLiteral;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleNode;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleNormalNode;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleTrailingEllipsis;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class UnreleasedResourceUnmanagedObjectAnalyzer extends ControlflowRuleBuilder {

	@Override
	protected void variableDeclaration() {
		addPlaceholder("o");
	}

	@Override
	protected void transition() {
		transition1();
		transition2();
		transition3();
	}

	@Override
	protected void stateDeclaration() {
		addState("init", true, false);
		addState("construct");
		addState("disposeObject");
		addState("nonDisposed", false, true);
	}
	/**
	 * Argument list is o followed by a trailing ellipsis, with true passed to mkRuleCall; every
	 * call pattern in this class uses it.
	 */
	public RuleCall call1(String functionName) {
		List<RuleNormalNode> args = new LinkedList<RuleNormalNode>();
		RuleBinding resourceVariables = ruleVariable("o", false, false);
		args.add(resourceVariables);
		args.add(new RuleTrailingEllipsis());
		return mkRuleCall(functionName, args, true);
	}
	private void transition1() {

		List<RuleNode> ruleNode = new ArrayList<>();
		ruleNode.add(call1("$allocate"));
		addTransition("init", "construct", ruleNode);
	}
	private void transition2() {
		List<RuleNode> ruleNode = new ArrayList<>();
		ruleNode.add(call1("$dispose"));
		ruleNode.add(call1("$disposeAsync"));
		ruleNode.add(ifBlock("o", new RuleLiteral(), true));
		ruleNode.add(atFunction("o"));
		ruleNode.add(ruleEscape("o"));
		addTransition("construct", "disposeObject", ruleNode);
	}
	/**
	 * nonDisposed is entered only from construct, and disposeObject has no outgoing edge.
	 */
	private void transition3() {
		List<RuleNode> ruleNode = new ArrayList<>();
		ruleNode.add(ruleScopeEnd("o"));
		addTransition("construct", "nonDisposed", ruleNode);
	}
	/**
	 * Returns the same constant identifier on every call.
	 */
	@Override
	public String getRuleID() {
		return "CA559667-F79B-421C-8483-D1C3BDBE47A0";
	}

}
