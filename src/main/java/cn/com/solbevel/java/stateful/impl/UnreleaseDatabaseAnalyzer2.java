/*
 * Declares placeholders r and b, four states and four transitions with the inherited builder. The
 * states, description keys and transitions are the same as in UnreleaseDatabaseAnalyzer1; only the
 * returned rule identifier differs. A $resource call on r leads from start to loaded. Assignments
 * of isnothing and equals results to b loop on loaded. Release calls, an ifBlock on r, ifBlock2
 * tests of b, atFunction and an escape of r lead from loaded to released. The end of r's scope
 * leads from loaded to end_of_scope.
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

public class UnreleaseDatabaseAnalyzer2 extends ControlflowRuleBuilder {

    @Override
    protected void variableDeclaration() {
        addPlaceholder("r");
        // b must be a placeholder because transition2 assigns it and transition3 tests it with
        // ifBlock2.
        addPlaceholder("b");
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
        addState("loaded", "resource/directory/acquired");
        addState("released");
        // Only end_of_scope gets true as its second flag, and only start gets true as its first.
        addState("end_of_scope", false, true, "resource/directory/leaked");

    }

    private void transition1() {

        List<RuleNode> ruleNode = new ArrayList<RuleNode>();

        ruleNode.add(call1("$resource"));

        addTransition("start", "loaded", ruleNode);
        System.out.println(ruleNode.toString());

    }

    /**
     * r goes first, followed by a trailing ellipsis, and true is passed as mkRuleCall's last flag.
     * Both $resource in transition1 and the release calls in transition3 are built this way.
     */
    public RuleCall call1(String functionName) {

        List<RuleNormalNode> args = new LinkedList<RuleNormalNode>();
        RuleBinding ruleBinding = ruleVariable("r", false, false);

        args.add(ruleBinding);
        args.add(new RuleTrailingEllipsis());

        return mkRuleCall(functionName, args, true);

    }

    public RuleCall call2(String functionName) {

        List<RuleNormalNode> args = new LinkedList<RuleNormalNode>();

        RuleBinding ruleBinding = ruleVariable("r", false, false);
        args.add(new RuleTrailingEllipsis());

        return mkRuleCall(functionName, args, true);

    }

    /**
     * Builds b = functionName(args). The b binding uses true as ruleVariable's second flag, unlike
     * every r binding here.
     */
    public RuleAssignment call4(String functionName, List<RuleNormalNode> args) {

        RuleBinding ruleBinding = ruleVariable("b", true, false);
        return assignmentStatement(ruleBinding, mkRuleCall(functionName, args, false));
    }

    private void transition2() {

        List<RuleNode> ruleNode = new ArrayList<RuleNode>();
        List<RuleNormalNode> args = new LinkedList<RuleNormalNode>();
        List<RuleNormalNode> args2 = new LinkedList<RuleNormalNode>();
        List<RuleNormalNode> args3 = new LinkedList<RuleNormalNode>();

        RuleBinding ruleBinding3 = ruleVariable("r", false, false);

        RuleBinding ruleBinding = ruleVariable("r", false, false);
        RuleBinding ruleBinding2 = ruleVariable("r", false, false);


        args.add(ruleBinding);

        args2.add(ruleBinding2);
        args2.add(new RuleLiteral(0L));

        args3.add(ruleBinding3);
        args3.add(new RuleLiteral());

        // isnothing takes r alone, while each equals call pairs r with a literal: 0L in the first
        // and a no-argument RuleLiteral in the second. All three results are assigned to b.
        ruleNode.add(call4("isnothing", args));
        ruleNode.add(call4("equals", args2));
        ruleNode.add(call4("equals", args3));

        // A loop on loaded: these assignments are matched without changing the state.
        addTransition("loaded", "loaded", ruleNode);

        System.out.println(ruleNode.toString());
    }

    private void transition3() {


        List<RuleNode> ruleNode = new ArrayList<RuleNode>();

        ruleNode.add(call1("$release"));
        ruleNode.add(call1("$release1"));
        ruleNode.add(call1("$disposeAsync"));

        // r is compared directly with a no-argument literal. b, the placeholder assigned in
        // transition2, is tested by the two ifBlock2 entries that follow.
        ruleNode.add(ifBlock("r", new RuleLiteral(), true));

        ruleNode.add(ifBlock2("b", new RuleLiteral(true), true));
        // The false case passes false as its last flag, mirroring the true case above.
        ruleNode.add(ifBlock2("b", new RuleLiteral(false), false));

        ruleNode.add(atFunction("r"));
        ruleNode.add(ruleEscape("r"));

        addTransition("loaded", "released", ruleNode);
        System.out.println(ruleNode.toString());

    }

    private void transition4() {

        List<RuleNode> ruleNode = new ArrayList<RuleNode>();

        // Leaving r's scope while still in loaded moves it to end_of_scope, the state with the
        // leaked description key.
        ruleNode.add(ruleScopeEnd("r"));

        addTransition("loaded", "end_of_scope", ruleNode);
        System.out.println(ruleNode.toString());

    }

    @Override
    public String getRuleID() {
        // Fixed identifier string, distinct from every other rule class here.
        return "61E7FF21-8649-4980-9F16-172B80B2BA69";
    }

}
