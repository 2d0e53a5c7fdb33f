/*
 * Declares one placeholder, intptr, four states and three transitions with the inherited builder.
 * A $securestring_to_intptr result assigned to intptr moves start to live_intptr. A node list
 * holding a $zerofree_intptr call on intptr, atFunction and an escape of intptr leads from
 * live_intptr to zeroed. The end of intptr's scope leads from live_intptr to not_zeroed. The
 * states, placeholder and transitions match those of PrivacyViolationHeapInspectionAnalyzer; only
 * the returned rule identifier differs.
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

public class UnReleaseUnmanagedMemory extends ControlflowRuleBuilder {


    @Override
    protected void variableDeclaration() {
        addPlaceholder("intptr");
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
        addState("live_intptr", "resource/intptr_to_private/live");
        addState("zeroed");
        // not_zeroed is the only state given true as its second flag, and start is the only one
        // given true as its first.
        addState("not_zeroed", false, true, "resource/intptr_to_private/not_zeroed");

    }

    /**
     * Uses a lone trailing ellipsis as the argument list, so the call itself binds nothing.
     * transition1 binds intptr through the assignment wrapped around it.
     */
    public RuleCall call1(String functionName) {

        List<RuleNormalNode> args = new LinkedList<RuleNormalNode>();
        args.add(new RuleTrailingEllipsis());
        return mkRuleCall(functionName, args, false);
    }

    /**
     * Binds intptr as the single argument node, so this pattern is tied to the tracked value.
     */
    public RuleCall call2(String functionName) {

        List<RuleNormalNode> args = new LinkedList<RuleNormalNode>();
        RuleBinding ruleBinding = ruleVariable("intptr", false, false);
        args.add(ruleBinding);

        return mkRuleCall(functionName, args, false);
    }

    private void transition1() {
        List<RuleNode> ruleNode = new ArrayList<RuleNode>();
        RuleBinding ruleBinding = ruleVariable("intptr", false, false);
        ruleNode.add(assignmentStatement(ruleBinding, call1("$securestring_to_intptr")));
        addTransition("start", "live_intptr", ruleNode);
        System.out.println(ruleNode.toString());
    }

    private void transition2() {


        List<RuleNode> ruleNode = new ArrayList<RuleNode>();
        ruleNode.add(call2("$zerofree_intptr"));
        ruleNode.add(atFunction("intptr"));
        ruleNode.add(ruleEscape("intptr"));
        addTransition("live_intptr", "zeroed", ruleNode);
        System.out.println(ruleNode.toString());
    }

    private void transition3() {

        List<RuleNode> ruleNode = new ArrayList<RuleNode>();
        // Leaving intptr's scope while still in live_intptr moves it to not_zeroed, the state with
        // the not_zeroed description key.
        ruleNode.add(ruleScopeEnd("intptr"));
        addTransition("live_intptr", "not_zeroed", ruleNode);
        System.out.println(ruleNode.toString());
    }

    @Override
    public String getRuleID() {
        // Fixed identifier string, distinct from the one in PrivacyViolationHeapInspectionAnalyzer
        // despite the identical rule body.
        return "50B1F39E-6305-4296-977A-D336F789E7BA";
    }
}
