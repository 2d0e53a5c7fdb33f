/*
 * Builds a three-step machine over placeholder o on the ControlflowRuleBuilder base. Allocating
 * with o moves init to construct. Disposing o, an if-block on o, an atFunction or an escape moves
 * construct to disposeObject. A scope end of o while in construct reaches nonDisposed, the only
 * state whose third flag is true. Each transition builder prints its pattern list to standard
 * output right after registering the edge.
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

public class UnreleasedResourceUnmanagedObjectAnalyzer1 extends ControlflowRuleBuilder {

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
	 * The pattern places o first, then a trailing ellipsis, and passes true to mkRuleCall; all
	 * five call patterns here come from it.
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
		System.out.println(ruleNode.toString());
	}
	/**
	 * Five patterns lead from construct to disposeObject: two dispose calls, an if-block on o
	 * against a no-argument literal, atFunction and escape.
	 */
	private void transition2() {
		List<RuleNode> ruleNode = new ArrayList<>();
		ruleNode.add(call1("$dispose"));
		ruleNode.add(call1("$disposeAsync"));
		ruleNode.add(ifBlock("o", new RuleLiteral(), true));
		ruleNode.add(atFunction("o"));
		ruleNode.add(ruleEscape("o"));
		addTransition("construct", "disposeObject", ruleNode);
		System.out.println(ruleNode.toString());
	}
	/**
	 * Only construct can reach nonDisposed; no edge leaves disposeObject.
	 */
	private void transition3() {
		List<RuleNode> ruleNode = new ArrayList<>();
		ruleNode.add(ruleScopeEnd("o"));
		addTransition("construct", "nonDisposed", ruleNode);
		System.out.println(ruleNode.toString());
	}
	@Override
	public String getRuleID() {
		return "32A43ACC-1615-4D28-9084-5069B2CD89CB";
	}

}
