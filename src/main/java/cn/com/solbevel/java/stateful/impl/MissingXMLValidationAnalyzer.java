/*
 * Declares a rule as a state machine over the placeholder settings. $initSettings(settings) moves
 * start to initSettings. From there $setValidate on settings moves to validationSetState, while a
 * $create call with settings in the second argument goes to no_validation. The same $create
 * patterns from validationSetState go to createState instead, so the state reached depends on
 * whether $setValidate was matched first. Each transition method prints its pattern list to
 * standard output after registering it.
 */
package cn.com.solbevel.java.stateful.impl;

import cn.com.solbevel.java.stateful.ControlflowRuleBuilder;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleAnyExpr;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleBinding;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleCall;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleNode;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleNormalNode;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleTrailingEllipsis;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class MissingXMLValidationAnalyzer extends ControlflowRuleBuilder {
	@Override
	protected void variableDeclaration() {
		// settings is the only placeholder, and every call helper binds it by this exact name.
		addPlaceholder("settings");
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
		addState("initSettings", "xxe/newsettings");
		addState("validationSetState");
		addState("createState");
		// no_validation is the only state besides start given explicit boolean flags, and it is
		// given them in the opposite order to start.
		addState("no_validation", false, true);
	}

	/**
	 * The argument list is settings alone, with no ellipsis, and true as the last mkRuleCall
	 * argument.
	 */
	public RuleCall call1(String functionName) {
		List<RuleNormalNode> args = new LinkedList<RuleNormalNode>();
		RuleBinding ruleBinding = ruleVariable("settings", false, false);
		args.add(ruleBinding);
		return mkRuleCall(functionName, args, true);
	}

	/**
	 * Like call1, but a trailing ellipsis after settings lets extra arguments follow.
	 */
	public RuleCall call2(String functionName) {
		List<RuleNormalNode> args = new LinkedList<RuleNormalNode>();
		RuleBinding ruleBinding = ruleVariable("settings", false, false);
		args.add(ruleBinding);
		args.add(new RuleTrailingEllipsis());
		return mkRuleCall(functionName, args, true);
	}
	/**
	 * settings is matched in the second position after a RuleAnyExpr, with no ellipsis after it,
	 * and the last mkRuleCall argument is false.
	 */
	public RuleCall call3(String functionName) {
		List<RuleNormalNode> args = new LinkedList<RuleNormalNode>();
		RuleBinding ruleBinding = ruleVariable("settings", false, false);
		args.add(new RuleAnyExpr());
		args.add(ruleBinding);		
		return mkRuleCall(functionName, args, false);
	}
	/**
	 * Same as call3 plus a third RuleAnyExpr after settings.
	 */
	public RuleCall call4(String functionName) {
		List<RuleNormalNode> args = new LinkedList<RuleNormalNode>();
		RuleBinding ruleBinding = ruleVariable("settings", false, false);
		args.add(new RuleAnyExpr());
		args.add(ruleBinding);		
		args.add(new RuleAnyExpr());
		return mkRuleCall(functionName, args, false);
	}
	

	/*
	 * start --> initSettings
	 * $initSettings(settings)
	 */
	private void transition1() {
		List<RuleNode> ruleNode = new ArrayList<RuleNode>();
		ruleNode.add(call1("$initSettings"));
		addTransition("start", "initSettings", ruleNode);
		System.out.println(ruleNode.toString());
	}

	/*
	 * initSettings -->  validationSetState
	 * $setValidate(settings, ...)
	 */
	private void transition2() {
		List<RuleNode> ruleNode = new ArrayList<RuleNode>();
		ruleNode.add(call2("$setValidate"));
		addTransition("initSettings", "validationSetState", ruleNode);
		System.out.println(ruleNode.toString());
	}

	/*
	 * validationSetState --> createState
	 * $create(x, settings)
	 * $create(x, settings, y)
	 */
	private void transition3() {
		List<RuleNode> ruleNode = new ArrayList<RuleNode>();
		// call3 and call4 differ only by the extra RuleAnyExpr, so the two-argument and
		// three-argument forms of $create are listed as separate patterns.
		ruleNode.add(call3("$create"));
		ruleNode.add(call4("$create"));
		addTransition("validationSetState", "createState", ruleNode);
		System.out.println(ruleNode.toString());
	}
	
	/*
	 * initSettings --> no_validation
	 * $create(x, settings)
	 * $create(x, settings, y)
	 */
	private void transition4() {
		List<RuleNode> ruleNode = new ArrayList<RuleNode>();
		ruleNode.add(call3("$create"));
		ruleNode.add(call4("$create"));
		// The target is the state given no_validation's flags, reached only when $create is
		// matched before any $setValidate.
		addTransition("initSettings", "no_validation", ruleNode);
		System.out.println(ruleNode.toString());
	}

	@Override
	public String getRuleID() {
		// Fixed rule identifier string.
		return "65B38DE2-0621-42D9-9E5F-8C77574736D2";
	}

}
