/*
 * Tracks one placeholder r through four states registered with the ControlflowRuleBuilder base. A
 * call taking r as its first argument moves it from start to loaded. Release calls, an if-block on
 * r, or an atFunction or escape pattern move it from loaded to released. Reaching the end of r's
 * scope while still loaded moves it to end_of_scope, labelled resource/leaked. Each transition
 * builder prints its pattern list to standard output.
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

public class UnreleasedResourceFiles1 extends ControlflowRuleBuilder {

	@Override
	protected void stateDeclaration() {
		addState("start", true, false);	//第三个参数为false表示不是终态，反之。
		addState("loaded", "resource/acquired");
		addState("released");
		addState("end_of_scope", false, true, "resource/leaked"); //第三个参数为true表示是终态，反之。

	}

	@Override
	protected void variableDeclaration() {
		addPlaceholder("r");
	}

	@Override
	protected void transition() {
		transition1();
		transition2();
		transition3();
	}

	/**
	 * Argument list is a binding of r and a trailing ellipsis, with true passed to mkRuleCall.
	 */
	public RuleCall call1(String functionName) {
		List<RuleNormalNode> args = new LinkedList<RuleNormalNode>();
		RuleBinding resourceBinding = ruleVariable("r", false, false);
		args.add(resourceBinding);
		args.add(new RuleTrailingEllipsis());
		return mkRuleCall(functionName, args, true);
	}

	/**
	 * Same arguments as call1 but passes false to mkRuleCall; only the $guavaCloseablesClose
	 * pattern uses it.
	 */
	public RuleCall call2(String functionName) {
		List<RuleNormalNode> args = new LinkedList<RuleNormalNode>();
		RuleBinding resourceBinding = ruleVariable("r", false, false);
		args.add(resourceBinding);
		args.add(new RuleTrailingEllipsis());
		return mkRuleCall(functionName, args, false);
	}

	private void transition1(){

		List<RuleNode> ruleNode = new ArrayList<>();
		ruleNode.add(call1("$resource"));
		addTransition("start", "loaded", ruleNode);
		System.out.println(ruleNode.toString());
	}

	/**
	 * Six patterns lead from loaded to released, and no edge in this machine leaves released.
	 */
	private void transition2(){
		List<RuleNode> ruleNode = new ArrayList<>();
		ruleNode.add(call1("$releaseAC"));
		ruleNode.add(call1("$release"));
		ruleNode.add(call2("$guavaCloseablesClose"));
		ruleNode .add(ifBlock("r", new RuleLiteral(), true));
		ruleNode.add(atFunction("r"));
		ruleNode.add(ruleEscape("r"));
		addTransition("loaded", "released", ruleNode);
		System.out.println(ruleNode.toString());
	}


	private void transition3(){
		List<RuleNode> ruleNode = new ArrayList<>();
		ruleNode.add(ruleScopeEnd("r")); //作用域运行结束
		addTransition("loaded", "end_of_scope", ruleNode);
		System.out.println(ruleNode.toString());
	}

	/**
	 * Returns the same constant identifier on every call.
	 */
	@Override
	public String getRuleID() {
		return "D758AD0C-29B7-4121-A51D-28EA8136AFCF";
	}
}
