/*
 * Builds a rule for one placeholder, r, with four states and three transitions, all registered
 * through methods inherited from ControlflowRuleBuilder. A call to $comopen or $comopen1 whose
 * first argument node is r moves start to loaded. The loaded to released node list holds $dispose,
 * $disposeAsync and $comclose calls on r, an ifBlock on r, an atFunction node and an escape of r.
 * Reaching the end of r's scope moves loaded to end_of_scope. Each transition's node list is
 * printed once it has been added.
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

public class UnReleaseResourceAnalyzer4 extends ControlflowRuleBuilder {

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

    @Override
    protected void stateDeclaration() {

        addState("start", true, false);
        addState("loaded", "statedesc.dotnet.resource.acquired");
        addState("released");
        // end_of_scope is the only state given true as its second flag, and start the only one
        // given true as its first. Only loaded and end_of_scope carry a description key.
        addState("end_of_scope", false, true, "statedesc.dotnet.resource.leaked");

    }

    /**
     * Shared by the acquiring and releasing transitions. It puts r as the first argument node with
     * a trailing ellipsis after it, so later arguments are left open, and passes true as
     * mkRuleCall's last flag.
     */
    private RuleCall call1(String functionName) {

        ArrayList<RuleNormalNode> ruleNormalNodes = new ArrayList<RuleNormalNode>();
        RuleBinding ruleBinding = ruleVariable("r", false, false);
        ruleNormalNodes.add(ruleBinding);
        ruleNormalNodes.add(new RuleTrailingEllipsis());
        return mkRuleCall(functionName, ruleNormalNodes, true);
    }

    public RuleAssignment call2(String functionName, List<RuleNormalNode> args) {

        RuleBinding ruleBinding = ruleVariable("b", false, false);
        return assignmentStatement(ruleBinding, mkRuleCall(functionName, args, false));
    }

    private void transition1() {

        List<RuleNode> ruleNode = new ArrayList<RuleNode>();

        ruleNode.add(call1("$comopen"));
        ruleNode.add(call1("$comopen1"));

        addTransition("start", "loaded", ruleNode);
        System.out.println(ruleNode.toString());

    }

    private void transition2() {

        List<RuleNode> ruleNodes = new ArrayList<RuleNode>();

        RuleBinding ruleBinding1 = ruleVariable("r", false, false);
        RuleBinding ruleBinding2 = ruleVariable("r", false, false);
        RuleBinding ruleBinding3 = ruleVariable("r", false, false);

        List<RuleNormalNode> args1 = new LinkedList<RuleNormalNode>();
        args1.add(ruleBinding1);
        args1.add(new RuleLiteral(0L));

        List<RuleNormalNode> args2 = new LinkedList<RuleNormalNode>();
        args2.add(ruleBinding2);
        args2.add(new RuleLiteral());

        List<RuleNormalNode> args3 = new LinkedList<RuleNormalNode>();
        args3.add(ruleBinding3);

        ruleNodes.add(call1("$dispose"));
        ruleNodes.add(call1("$disposeAsync"));
        ruleNodes.add(call1("$comclose"));
        // The ifBlock pairs r with a RuleLiteral made by the no-argument constructor and passes
        // true as its last flag.
        ruleNodes.add(ifBlock("r", new RuleLiteral(), true));
        ruleNodes.add(atFunction("r"));
        ruleNodes.add(ruleEscape("r"));

        // Every node built above goes into this one list, so all of them belong to the single
        // loaded to released transition.
        addTransition("loaded", "released", ruleNodes);
        System.out.println(ruleNodes.toString());
    }

    private void transition3() {

        List<RuleNode> ruleNode = new ArrayList<RuleNode>();

        ruleNode.add(ruleScopeEnd("r"));

        // Only the loaded state has a scope-end exit; released has no outgoing transition in this
        // rule.
        addTransition("loaded", "end_of_scope", ruleNode);
        System.out.println(ruleNode.toString());

    }

    @Override
    public String getRuleID() {
        // Fixed identifier string; it differs from the value returned by each of the other rule
        // classes here.
        return "A2D5A8D6-A6C5-4B0F-BFBC-950C34A797B5";
    }

}
