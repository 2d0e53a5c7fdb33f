/*
 * Models a settings object. $initSettings(settings) leads from start to initSettings.
 * $set_XmlResolver(settings, any) leads to safe from both initSettings and dtdProcessingEnabled.
 * Two literal-argument disable calls lead from initSettings to dtdProcessingEnabled. From there, a
 * two- or three-argument $create taking settings second leads to unsafe. The hooks declare the
 * settings placeholder, five states and five edges by name, and each edge's pattern list is
 * printed as it is added.
 */
package cn.com.solbevel.java.stateful.impl;

import cn.com.solbevel.java.stateful.ControlflowRuleBuilder;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleAnyExpr;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleBinding;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleCall;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleLiteral;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleNode;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleNormalNode;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleTrailingEllipsis;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class XMLExternalEntityInjectionAnalyzer2 extends ControlflowRuleBuilder {
	
	/****************
	 * Rule Builder *
	 ****************/
	
	@Override
	protected void variableDeclaration() {
		addPlaceholder("settings");
	}
	
	@Override
	protected void transition() {
		transition1();
		transition2();
		transition3();
		transition4();
		transition5();
	}
	
	@Override
	protected void stateDeclaration() {
		addState("start", true, false);
		addState("initSettings", "xxe/newsettings");
		addState("safe");
		addState("dtdProcessingEnabled");
		// start alone gets the first flag and unsafe alone the second; initSettings and unsafe
		// carry description keys.
		addState("unsafe", false, true, "xxe/newunsafereader");
	}
	
	/****************
	 * Rule Builder *
	 ****************/
	
	public RuleCall call1(String n) {
		List<RuleNormalNode> args = new LinkedList<>();
		RuleBinding ruleBinding = ruleVariable("settings", false, false);
		args.add(ruleBinding);
		return mkRuleCall(n, args, true);
	}
	
	/**
	 * call2 and call5 both match exactly two arguments, settings followed by a literal: 2 for
	 * call2 and 0 for call5.
	 */
	public RuleCall call2(String n) {
		List<RuleNormalNode> args = new LinkedList<>();
		RuleBinding ruleBinding = ruleVariable("settings", false, false);
		args.add(ruleBinding);
		args.add(new RuleLiteral(2L));
		return mkRuleCall(n, args, true);
	}
	
	public RuleCall call5(String n) {
		List<RuleNormalNode> args = new LinkedList<>();
		RuleBinding ruleBinding = ruleVariable("settings", false, false);
		args.add(ruleBinding);
		args.add(new RuleLiteral(0L));
		return mkRuleCall(n, args, true);
	}
	
	public RuleCall call3(String n) {
		List<RuleNormalNode> args = new LinkedList<>();
		RuleBinding ruleBinding = ruleVariable("settings", false, false);
		args.add(ruleBinding);
		args.add(new RuleAnyExpr());
		return mkRuleCall(n, args, true);
	}
	
	/**
	 * settings is the second argument, after any expression, with the false flag. call7 adds a
	 * third arbitrary argument, so transition5 covers both two- and three-argument $create calls.
	 */
	public RuleCall call6(String n) {
		List<RuleNormalNode> args = new LinkedList<>();
		RuleBinding ruleBinding = ruleVariable("settings", false, false);
		args.add(new RuleAnyExpr());
		args.add(ruleBinding);
		return mkRuleCall(n, args, false);
	}
	
	public RuleCall call7(String n) {
		List<RuleNormalNode> args = new LinkedList<>();
		RuleBinding ruleBinding = ruleVariable("settings", false, false);
		args.add(new RuleAnyExpr());
		args.add(ruleBinding);
		args.add(new RuleAnyExpr());
		return mkRuleCall(n, args, false);
	}
	
	public RuleCall call4(String n) {
		List<RuleNormalNode> args = new LinkedList<>();
		RuleBinding ruleBinding = ruleVariable("settings", false, false);
		args.add(ruleBinding);
		args.add(new RuleTrailingEllipsis());
		return mkRuleCall(n, args, true);
	}
	
	private void transition1() {
		List<RuleNode> ruleNode = new ArrayList<>();
		ruleNode.add(call1("$initSettings"));
		addTransition("start", "initSettings", ruleNode);
		System.out.println(ruleNode.toString());
	}
	
	private void transition2() {
		List<RuleNode> ruleNode = new ArrayList<>();
		// The two disable calls differ in both name and literal: $disableDtdProcessing1 takes 2
		// and $disableDtdProcessing2 takes 0.
		ruleNode.add(call2("$disableDtdProcessing1"));
		ruleNode.add(call5("$disableDtdProcessing2"));
		addTransition("initSettings", "dtdProcessingEnabled", ruleNode);
		System.out.println(ruleNode.toString());
	}
	
	private void transition3() {
		List<RuleNode> ruleNode = new ArrayList<>();
		// transition4 reuses the same pattern from dtdProcessingEnabled, so setting a resolver
		// reaches safe whether or not a disable call came first.
		ruleNode.add(call3("$set_XmlResolver"));
		addTransition("initSettings", "safe", ruleNode);
		System.out.println(ruleNode.toString());
	}
	
	private void transition4() {
		List<RuleNode> ruleNode = new ArrayList<>();
		ruleNode.add(call3("$set_XmlResolver"));
		addTransition("dtdProcessingEnabled", "safe", ruleNode);
		System.out.println(ruleNode.toString());
	}
	
	private void transition5() {
		List<RuleNode> ruleNode = new ArrayList<>();
		ruleNode.add(call6("$create"));
		ruleNode.add(call7("$create"));
		// Only dtdProcessingEnabled has an edge to unsafe, so $create leads to unsafe only after
		// one of the transition2 calls.
		addTransition("dtdProcessingEnabled", "unsafe", ruleNode);
		System.out.println(ruleNode.toString());
	}
	
	@Override
	public String getRuleID() {
		return "CCF25362-E14D-4C61-A2F1-D7BD87EB5B03";
	}
}
