/*
 * Describes a resource pattern over one placeholder, intptr, by registering it, four states and
 * three transitions with the inherited builder. An assignment to intptr from a
 * $securestring_to_intptr call moves start to live_intptr. From live_intptr, the transition to
 * zeroed has a node list holding a $zerofree_intptr call on intptr, an atFunction node and an
 * escape of intptr. Reaching the end of intptr's scope moves live_intptr to not_zeroed. Each
 * transition helper builds its own node list, passes it to addTransition and prints it.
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

public class PrivacyViolationHeapInspectionAnalyzer extends ControlflowRuleBuilder {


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
        // start is the only state given true as its first flag, and not_zeroed is the only one
        // given true as its second. Besides live_intptr, it is the only state that carries a
        // description key.
        addState("not_zeroed", false, true, "resource/intptr_to_private/not_zeroed");

    }

    /**
     * The sole argument node is a trailing ellipsis, so the call pattern binds no placeholder
     * itself. In transition1 the binding comes from the surrounding assignment instead.
     */
    public RuleCall call1(String functionName) {

        List<RuleNormalNode> args = new LinkedList<RuleNormalNode>();
        args.add(new RuleTrailingEllipsis());

        return mkRuleCall(functionName, args, false);
    }

    /**
     * Unlike call1, the only argument node is a binding of intptr with no ellipsis after it. This
     * ties the call to the tracked value.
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
        // Prints the text form of the node list to standard output after it has been registered.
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

        ruleNode.add(ruleScopeEnd("intptr"));
        addTransition("live_intptr", "not_zeroed", ruleNode);
        System.out.println(ruleNode.toString());
    }

    @Override
    public String getRuleID() {
        // Fixed identifier string for this rule; each of the six rule classes here returns a
        // different one.
        return "AF69462F-5AD2-4FBB-9DA5-543F2C7DB7A6";
    }
}
