/*
 * Tracks a value v produced by an $impersonate call. The assignment v = $impersonate(...) moves
 * enter to impersonating, which then branches three ways on v. $undo, $dispose, $disposeAsync or
 * an ifBlock go to undone; ruleScopeEnd goes to end_impersonating; ruleEscape or atFunction go to
 * return. variableDeclaration declares v, stateDeclaration the five states, and transition adds
 * the four edges. Because edges name states by string, those names must stay in step with
 * stateDeclaration.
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

public class UseOfImpersonationAnalyzer extends ControlflowRuleBuilder {

    /**
     * lets
     */
    @Override
    protected void variableDeclaration() {
        addPlaceholder("v");
    }

    /**
     * stateDeclaration()
     */
    @Override
    protected void stateDeclaration() {
        addState("enter", true, false);
        addState("undone");
        addState("return");
        // impersonating and end_impersonating carry description keys; end_impersonating alone gets
        // the second flag and enter alone the first.
        addState("impersonating", "statedesc.dotnet.impersonating.begin");
        addState("end_impersonating", false, true,
                "statedesc.dotnet.impersonating.notundone");
    }

    /**
     * define: $n(... : false)
     */
    public RuleCall call0(String n) {
        List<RuleNormalNode> args = new LinkedList<>();
        args.add(new RuleTrailingEllipsis());
        return mkRuleCall(n, args, false);
    }

    /**
     * Builds $n(v, ... : true) with v as the first argument; transition2 uses it for all three
     * release calls.
     */
    private RuleCall call1(String n) {
        ArrayList<RuleNormalNode> ruleNormalNodes = new ArrayList<>();
        RuleBinding ruleBinding = ruleVariable("v", false, false);
        ruleNormalNodes.add(ruleBinding);  ///add val
        ruleNormalNodes.add(new RuleTrailingEllipsis()); /// ... : true
        ///  $n(v, ... : true)
        return mkRuleCall(n, ruleNormalNodes, true);
    }

    public RuleAssignment call2(String n, List<RuleNormalNode> args) {
        RuleBinding ruleBinding = ruleVariable("b", false, false);
        return assignmentStatement(ruleBinding,mkRuleCall(n, args, false));
    }


    /**
     * transition
     *
     */
    @Override
    protected void transition() {
        transition1();
        transition2();
        transition3();
        transition4();
    }

    /**
     *  Impersonate
     */
    private void transition1(){
        List<RuleNode> ruleNode = new ArrayList<>();
        RuleBinding ruleBinding = ruleVariable("v", false, false);
        // The pattern is an assignment, so v is bound to the result of $impersonate rather than to
        // one of its arguments, while call0 matches the call with any arguments.
        ruleNode.add(assignmentStatement(ruleBinding,call0("$impersonate")));
        addTransition("enter","impersonating",ruleNode);
    }

    private void transition2() {
        ArrayList<RuleNode> ruleNodes = new ArrayList<>();
        ruleNodes.add(call1("$undo"));
        ruleNodes.add(call1("$dispose"));
        ruleNodes.add(call1("$disposeAsync"));
        ruleNodes.add(ifBlock(
                "v", new RuleLiteral(), true));
        addTransition("impersonating", "undone", ruleNodes);
    }

    private void transition3(){
        List<RuleNode> ruleNode = new ArrayList<>();
        ruleNode.add(ruleScopeEnd("v"));
        addTransition("impersonating","end_impersonating",ruleNode);
    }

    private void transition4(){
        List<RuleNode> ruleNodes = new ArrayList<>();
        // Escaping v or passing it to a function leads to return, a separate state from
        // end_impersonating.
        ruleNodes.add(ruleEscape("v"));
        ruleNodes.add(atFunction("v"));
        addTransition("impersonating","return",ruleNodes);
    }


    @Override
    public String getRuleID() {
        return "BA76C802-5129-476B-ACBC-8D9FF50111C4";
    }
}
