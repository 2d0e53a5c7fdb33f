/*
 * Defines a control-flow state machine over a tracked placeholder r, with helper placeholders b
 * and ws, and hands its states, placeholders and transitions to the ControlflowRuleBuilder base
 * through three overridden hooks. Acquiring patterns move r from start to loaded. A crypto-stream
 * call that also binds ws moves it to wrappedunlinkedloaded. Release, atFunction and escape
 * patterns move either of those states to released. Comparison patterns form self-loops, if-block
 * patterns lead to ifblock, and the end of r's scope in either held state leads to end_of_scope,
 * labelled resource/leaked.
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

public class UnreleaseStreamsAnalyzer extends ControlflowRuleBuilder {

	/**
	 * Every placeholder name used by the patterns below is one of these three; r is the tracked
	 * value, while b and ws appear only in comparison, if-block and wrapping patterns.
	 */
	@Override
	protected void variableDeclaration() {
		addPlaceholder("r");
		addPlaceholder("b");
		addPlaceholder("ws");
	}

	/**
	 * Runs all eleven transition builders in a fixed order; transition2 and transition3 both add
	 * edges from loaded back to loaded.
	 */
	@Override
	protected void transition() {
		transition1();
		transition2();
		transition21();
		transition3();
		transition31();
		transition4();
		transition41();
		transition5();
		transition51();
		transition6();
		transition61();
	}
	/**
	 * Only loaded and end_of_scope carry a label string, and end_of_scope is entered only through
	 * the scope-end edges of transition6 and transition61.
	 */
	@Override
	protected void stateDeclaration() {
		addState("start", true, false);	//第三个参数为false表示不是终态，反之。
		addState("loaded", "resource/acquired");
		addState("wrappedunlinkedloaded");
		addState("released");
		addState("ifblock");
		addState("end_of_scope", false, true, "resource/leaked"); //第三个参数为true表示是终态，反之。
	}

	/**
	 * Edge from start to loaded with nineteen patterns: either r is the first argument of a call
	 * built by call1, or r is the target of an assignment from a call3 call that has no binding of
	 * its own.
	 */
	private void transition1(){

		List<RuleNode> ruleNode = new ArrayList<>();
		// Each of the four assignment patterns gets its own RuleBinding instance rather than
		// sharing one.
		RuleBinding assignedResource1 = ruleVariable("r", false, false);
		RuleBinding assignedResource2 = ruleVariable("r", false, false);
		RuleBinding assignedResource3 = ruleVariable("r", false, false);
		RuleBinding assignedResource4 = ruleVariable("r", false, false);
		ruleNode.add(call1("$resource"));
		ruleNode.add(call1("$resourceString"));
		ruleNode.add(call1("$resourceIntPtr"));
		ruleNode.add(call1("$resourceIFormatProvider"));
		ruleNode.add(assignmentStatement(assignedResource1,call3("$resource1")));
		ruleNode.add(assignmentStatement(assignedResource2, call3("$resource2")));
		ruleNode.add(call1("$resource3"));
		ruleNode.add(call1("$resource3String"));
		ruleNode.add(call1("$resource4"));
		ruleNode.add(assignmentStatement(assignedResource3, call3("$resource5")));
		ruleNode.add(call1("$resource6"));
		ruleNode.add(call1("$resource7"));
		ruleNode.add(call1("$resource8String"));
		ruleNode.add(call1("$resource8StringTable"));
		ruleNode.add(call1("$resourceAuthenticatedStream"));
		ruleNode.add(call1("resourceCryptoStreamTrue"));
		ruleNode.add(call1("resourceCryptoStreamFalse"));
		ruleNode.add(call1("$resourceCryptoStream"));
		ruleNode.add(assignmentStatement(assignedResource4, call3("$resourceOpenXml")));
		addTransition("start", "loaded", ruleNode);
		System.out.println(ruleNode.toString());
	}

	/**
	 * Argument list is a binding of r followed by a trailing ellipsis, with true passed to
	 * mkRuleCall.
	 */
	public RuleCall call1(String functionName) {
		List<RuleNormalNode> args = new LinkedList<RuleNormalNode>();
		RuleBinding resourceBinding = ruleVariable("r", false, false);
		args.add(resourceBinding);
		args.add(new RuleTrailingEllipsis());
		return mkRuleCall(functionName, args, true);
	}

	/**
	 * Builds the same arguments and flag as call1; the release patterns of transition4 and
	 * transition41 use it.
	 */
	public RuleCall call2(String functionName) {
		List<RuleNormalNode> args = new LinkedList<RuleNormalNode>();
		RuleBinding resourceBinding = ruleVariable("r", false, false);
		args.add(resourceBinding);
		args.add(new RuleTrailingEllipsis());
		return mkRuleCall(functionName, args, true);
	}
	/**
	 * Unlike call1, the argument list holds only a trailing ellipsis and mkRuleCall gets false; r
	 * is bound by the enclosing assignment instead.
	 */
	public RuleCall call3(String functionName) {
		List<RuleNormalNode> args = new LinkedList<RuleNormalNode>();

		args.add(new RuleTrailingEllipsis());
		return mkRuleCall(functionName, args, false);
	}
	/**
	 * The argument list holds r alone, with no trailing ellipsis and a false flag; transition2
	 * uses it on the right side of an assignment to r.
	 */
	public RuleCall call4(String functionName) {
		List<RuleNormalNode> args = new LinkedList<RuleNormalNode>();
		RuleBinding resourceBinding = ruleVariable("r", false, false);
		args.add(resourceBinding);
		return mkRuleCall(functionName, args, false);
	}
	/**
	 * Argument list is r bound with its first flag true, then a second r binding marked with a
	 * leading ellipsis, then a trailing ellipsis; eleven of the transition2 patterns use it.
	 */
	public RuleCall call5(String functionName) {
		List<RuleNormalNode> args = new LinkedList<RuleNormalNode>();
		RuleBinding resourceBinding = ruleVariable("r", true, false);
		args.add(resourceBinding);
		RuleBinding secondBinding = ruleVariable("r", false, false);
		secondBinding.setLeadingEllipsis(true);
		args.add(secondBinding);
		args.add(new RuleTrailingEllipsis());
		return mkRuleCall(functionName, args, true);
	}
	/**
	 * Binds varName twice, first with its first flag true and then plain, followed by a trailing
	 * ellipsis; unlike the one-argument call3 it passes true.
	 */
	public RuleCall call3(String functionName,String varName) {
		List<RuleNormalNode> args = new LinkedList<RuleNormalNode>();
		RuleBinding resourceBinding = ruleVariable(varName, true, false);
		args.add(resourceBinding);
		RuleBinding secondBinding = ruleVariable(varName, false, false);

		args.add(secondBinding);
		args.add(new RuleTrailingEllipsis());
		return mkRuleCall(functionName, args, true);
	}
	/**
	 * Self-loop on loaded: eleven call5 calls, assignments to r from call1 and call4 patterns that
	 * themselves take r, and two crypto-stream patterns from the two-argument call3.
	 */
	private void transition2(){
		List<RuleNode> ruleNode = new ArrayList<>();
		RuleBinding r0 = ruleVariable("r", true, false);
		RuleBinding r1 = ruleVariable("r", true, false);
		ruleNode.add(call5("$resourceStream"));
		ruleNode.add(call5("$resourceTextWriter"));
		ruleNode.add(call5("$resourceSocket"));
		ruleNode.add(call5("$resource3Stream"));
		ruleNode.add(call5("$resource3TextReader"));
		ruleNode.add(call5("$resource3TextWriter"));
		ruleNode.add(call5("$resource8XmlReader"));
		ruleNode.add(call5("$resource8Stream"));
		ruleNode.add(call5("$resource8TextReader"));
		ruleNode.add(call5("$resource8StringStream"));
		ruleNode.add(call5("$resource8StringTextReader"));
		
		ruleNode.add(assignmentStatement(r0,call1("$getResource")));
		ruleNode.add(assignmentStatement(r1,call4("$resourceSynchronizedStream")));
		ruleNode.add(call3("$resourceCryptoStreamFalse","r"));
		ruleNode.add(call3("$resourceCryptoStream","r"));
		addTransition("loaded", "loaded", ruleNode);
		System.out.println(ruleNode.toString());
	}

	/**
	 * Edge from loaded to wrappedunlinkedloaded, built inline because no helper puts a different
	 * placeholder, here ws, before r.
	 */
	private void transition21(){
		List<RuleNode> ruleNode = new ArrayList<>();

		List<RuleNormalNode> args1 = new LinkedList<RuleNormalNode>();
		RuleBinding ws = ruleVariable("ws", false, false);
		args1.add(ws);
		RuleBinding resourceBinding = ruleVariable("r", false, false);
		args1.add(resourceBinding);
		args1.add(new RuleTrailingEllipsis());
		RuleCall funCall1 = mkRuleCall("$resourceCryptoStreamTrue", args1, true);
		ruleNode.add(funCall1);
		addTransition("loaded", "wrappedunlinkedloaded", ruleNode);
	}
	/**
	 * Self-loop on loaded where b is assigned the result of equals of r with 0L, equals of r with
	 * a no-argument literal, or isnothing of r.
	 */
	private void transition3(){
		List<RuleNode> ruleNode = new ArrayList<>();
		List<RuleNormalNode> args1 = new LinkedList<RuleNormalNode>();
		List<RuleNormalNode> args2 = new LinkedList<RuleNormalNode>();
		List<RuleNormalNode> args3 = new LinkedList<RuleNormalNode>();
		RuleBinding resourceBinding1 = ruleVariable("r", false, false);
		RuleBinding resourceBinding2 = ruleVariable("r", false, false);
		RuleBinding resourceBinding3 = ruleVariable("r", false, false);
		RuleBinding nullCheck = ruleVariable("b", true, false);
		RuleBinding zeroCheck = ruleVariable("b", true, false);
		RuleBinding nothingCheck = ruleVariable("b", true, false);
		args1.add(resourceBinding1);
		args2.add(resourceBinding2);
		args2.add(new RuleLiteral(0L));
		args3.add(resourceBinding3);
		args3.add(new RuleLiteral());
		ruleNode.add(assignmentStatement(zeroCheck,mkRuleCall("equals", args2, false)));
		ruleNode.add(assignmentStatement(nullCheck,mkRuleCall("equals", args3, false)));
		ruleNode.add(assignmentStatement(nothingCheck,mkRuleCall("isnothing", args1, false)));
		addTransition("loaded", "loaded", ruleNode);
		System.out.println(ruleNode.toString());

	}
	/**
	 * The same three comparison patterns, attached to wrappedunlinkedloaded instead of loaded.
	 */
	private void transition31(){
		List<RuleNode> ruleNode = new ArrayList<>();
		List<RuleNormalNode> args1 = new LinkedList<RuleNormalNode>();
		List<RuleNormalNode> args2 = new LinkedList<RuleNormalNode>();
		List<RuleNormalNode> args3 = new LinkedList<RuleNormalNode>();
		RuleBinding resourceBinding1 = ruleVariable("r", false, false);
		RuleBinding resourceBinding2 = ruleVariable("r", false, false);
		RuleBinding resourceBinding3 = ruleVariable("r", false, false);
		RuleBinding nullCheck = ruleVariable("b", true, false);
		RuleBinding zeroCheck = ruleVariable("b", true, false);
		RuleBinding nothingCheck = ruleVariable("b", true, false);
		args1.add(resourceBinding1);
		args2.add(resourceBinding2);
		args2.add(new RuleLiteral(0L));
		args3.add(resourceBinding3);
		args3.add(new RuleLiteral());
		ruleNode.add(assignmentStatement(zeroCheck,mkRuleCall("equals", args2, false)));
		ruleNode.add(assignmentStatement(nullCheck,mkRuleCall("equals", args3, false)));
		ruleNode.add(assignmentStatement(nothingCheck,mkRuleCall("isnothing", args1, false)));
		addTransition("wrappedunlinkedloaded", "wrappedunlinkedloaded", ruleNode);
		System.out.println(ruleNode.toString());

	}

	/**
	 * Edge from loaded to released: eleven release calls built by call2, plus atFunction and
	 * escape patterns on r.
	 */
	private void transition4(){
		List<RuleNode> ruleNode = new ArrayList<>();
		ruleNode.add(call2("$release"));
		ruleNode.add(call2("$release1"));
		ruleNode.add(call2("$release2"));
		ruleNode.add(call2("$release3"));
		ruleNode.add(call2("$release4"));
		ruleNode.add(call2("$release6"));
		ruleNode.add(call2("$release7"));
		ruleNode.add(call2("$release8"));
		ruleNode.add(call2("$disposeAsync"));
		ruleNode.add(call2("$cryptorelease"));
		ruleNode.add(atFunction("r"));
		ruleNode.add(ruleEscape("r"));
		ruleNode.add(call2("$releaseOpenXml"));
		addTransition("loaded", "released", ruleNode);
		System.out.println(ruleNode.toString());


	}

	/**
	 * From wrappedunlinkedloaded, only nine release calls count, because $cryptorelease and
	 * $releaseOpenXml are left out, along with atFunction and escape.
	 */
	private void transition41(){
		List<RuleNode> ruleNode = new ArrayList<>();
		ruleNode.add(call2("$release"));
		ruleNode.add(call2("$release1"));
		ruleNode.add(call2("$release2"));
		ruleNode.add(call2("$release3"));
		ruleNode.add(call2("$release4"));
		ruleNode.add(call2("$release6"));
		ruleNode.add(call2("$release7"));
		ruleNode.add(call2("$release8"));
		ruleNode.add(call2("$disposeAsync"));
		ruleNode.add(atFunction("r"));
		ruleNode.add(ruleEscape("r"));
		addTransition("wrappedunlinkedloaded", "released", ruleNode);
		System.out.println(ruleNode.toString());
		}


	/**
	 * Edge from loaded to ifblock: an if-block on r against a no-argument literal, and ifBlock2
	 * patterns on b whose third argument matches the boolean literal.
	 */
	private void transition5(){
		List<RuleNode> ruleNode = new ArrayList<>();
		ruleNode .add(ifBlock("r", new RuleLiteral(), true));
		ruleNode .add(ifBlock2("b", new RuleLiteral(true), true));
		ruleNode .add(ifBlock2("b", new RuleLiteral(false), false));
		addTransition("loaded", "ifblock", ruleNode);
		System.out.println(ruleNode.toString());
	}
	private void transition51(){
		List<RuleNode> ruleNode = new ArrayList<>();
		ruleNode .add(ifBlock("r", new RuleLiteral(), true));
		ruleNode .add(ifBlock2("b", new RuleLiteral(true), true));
		ruleNode .add(ifBlock2("b", new RuleLiteral(false), false));
		addTransition("wrappedunlinkedloaded", "ifblock", ruleNode);
		System.out.println(ruleNode.toString());
	}

	/**
	 * Together with transition61, a scope end in either held state reaches end_of_scope.
	 */
	private void transition6(){
		List<RuleNode> ruleNode = new ArrayList<>();
		ruleNode.add(ruleScopeEnd("r")); //作用域运行结束
		addTransition("loaded", "end_of_scope", ruleNode);
		System.out.println(ruleNode.toString());
	}
	private void transition61(){
		List<RuleNode> ruleNode = new ArrayList<>();
		ruleNode.add(ruleScopeEnd("r")); //作用域运行结束
		addTransition("wrappedunlinkedloaded", "end_of_scope", ruleNode);
		System.out.println(ruleNode.toString());

	}
	


	/**
	 * Returns the same constant identifier on every call.
	 */
	@Override
	public String getRuleID() {
		return "B08415DA-802A-4CA2-8B64-08FEA7716B19";
	}
}
