/*
 * Declares a rule as a state machine over placeholders reader and doc. A $createNonValidating call
 * with reader first moves start to nonValidated. From there, $createValidating, $readSchema0 or
 * $readSchema1 on reader leads to validated, while $load, $read or an escape of reader leads to
 * no_validation. Each transition method builds a pattern list, registers it with addTransition and
 * prints it to standard output.
 */
package cn.com.solbevel.java.stateful.impl;

import cn.com.solbevel.java.stateful.ControlflowRuleBuilder;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleBinding;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleCall;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleNode;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleNormalNode;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleTrailingEllipsis;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class MissingXMLValidationAnalyzer1 extends ControlflowRuleBuilder {
	@Override
	protected void variableDeclaration() {
		addPlaceholder("reader");
		// doc is declared, but none of the transitions below binds it.
		addPlaceholder("doc");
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
		addState("nonValidated");
		addState("validated");
		// no_validation is the only state besides start given explicit boolean flags, and the two
		// are set the opposite way to start's.
		addState("no_validation", false, true);
	}

	/**
	 * reader is the first argument, followed by a trailing ellipsis, with true as the last
	 * mkRuleCall argument.
	 */
	public RuleCall call1(String functionName) {
		List<RuleNormalNode> args = new LinkedList<RuleNormalNode>();
		RuleBinding ruleBinding = ruleVariable("reader", false, false);
		args.add(ruleBinding);
		args.add(new RuleTrailingEllipsis());
		return mkRuleCall(functionName, args, true);
	}

	/**
	 * call2 and call3 both match reader as the sole argument and differ only in the last
	 * mkRuleCall argument, false here and true in call3.
	 */
	public RuleCall call2(String functionName) {
		List<RuleNormalNode> args = new LinkedList<RuleNormalNode>();
		RuleBinding ruleBinding = ruleVariable("reader", false, false);
		args.add(ruleBinding);
		return mkRuleCall(functionName, args, false);
	}

	public RuleCall call3(String functionName) {
		List<RuleNormalNode> args = new LinkedList<RuleNormalNode>();
		RuleBinding ruleBinding = ruleVariable("reader", false, false);
		args.add(ruleBinding);
		return mkRuleCall(functionName, args, true);
	}


	
	/*
	 * 
	 * Rule(1): start --> nonValidated: $createNonValidating(reader, ...)
	 */
	
	private void transition1() {
		List<RuleNode> ruleNode = new ArrayList<RuleNode>();
		ruleNode.add(call1("$createNonValidating"));
		addTransition("start", "nonValidated", ruleNode);
		System.out.println(ruleNode.toString());
	}

	/*
	 * 
	 * Rule(2): nonValidated --> validated: $createValidating(reader)
	 */
	private void transition2() {
		List<RuleNode> ruleNode = new ArrayList<RuleNode>();
		ruleNode.add(call2("$createValidating"));
		addTransition("nonValidated", "validated", ruleNode);
		System.out.println(ruleNode.toString());
	}

	/*
	 * 
	 * Rule(3): nonValidated --> validated: $readSchema0(reader), $readSchema1(reader)
	 */
	private void transition3() {
		List<RuleNode> ruleNode = new ArrayList<RuleNode>();
		ruleNode.add(call2("$readSchema0"));
		ruleNode.add(call2("$readSchema1"));
		// transition2 and transition3 share the same source and target but are registered as
		// separate transitions with their own pattern lists.
		addTransition("nonValidated", "validated", ruleNode);
		System.out.println(ruleNode.toString());
	}

	/*
	 * 
	 * Rule(4): nonValidated--> no_validation: $load(reader), $read(reader), escape of reader
	 * 
	 * 
	 */
	private void transition4() {
		List<RuleNode> ruleNode = new ArrayList<RuleNode>();
		ruleNode.add(call2("$load"));
		ruleNode.add(call3("$read"));
		// ruleEscape on reader is a third way to leave nonValidated for no_validation, beside the
		// $load and $read calls.
		ruleNode.add(ruleEscape("reader"));
		
		addTransition("nonValidated", "no_validation", ruleNode);
		System.out.println(ruleNode.toString());
	}

	@Override
	public String getRuleID() {
		// Fixed rule identifier string.
		return "5A422C74-462D-4C21-8C9B-00E69FE767DB";
	}

}
