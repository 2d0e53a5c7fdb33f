/*
 * Defines a control-flow rule tracking the placeholders hh and mvcform through states start,
 * mvcform_is_live, has_aft and mvcform_disposed_without_aft. Assigning mvcform from a
 * $ae_beginform or $fe_beginform call moves start to mvcform_is_live. From the live state, any of
 * four patterns leads to has_aft: a $antiforgerytoken call on hh, an if-block on mvcform, an
 * atFunction node or an escape of mvcform. If mvcform's scope ends first, the rule goes to
 * mvcform_disposed_without_aft instead. Each transition helper builds its node list, registers it
 * with addTransition and prints it.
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

public class FormWithoutAntiForgeryTokenAnalyzer extends ControlflowRuleBuilder {


    @Override
    protected void variableDeclaration() {
        addPlaceholder("hh");
        addPlaceholder("mvcform");
    }

    @Override
    protected void transition() {
        transition1();
        transition2();
        transition3();

    }

    @Override
    protected void stateDeclaration() {
        addState("start",true,false);
        // The string after the state name is a resource path attached to that state; the final
        // state passes its own path after the false,true flag pair.
        addState("mvcform_is_live","resource/form_without_antiforgery_token/live_form");
        addState("has_aft");
        addState("mvcform_disposed_without_aft",false,true,"resource/form_without_antiforgery_token/no_token");

    }

    /**
     * The only argument binds hh, with no trailing ellipsis, so this pattern fits a
     * single-argument call; the true flag goes straight to mkRuleCall.
     */
    public RuleCall call2(String functionName) {
        List<RuleNormalNode> args=new LinkedList<>();
        RuleBinding ruleBinding=ruleVariable("hh",false,false);
        args.add(ruleBinding);
        return mkRuleCall(functionName,args,true);
    }

    /**
     * A lone trailing ellipsis lets any argument list match, and the flag is false; the result is
     * only used as the right-hand side of the mvcform assignments.
     */
    public RuleCall call1(String functionName) {
        List<RuleNormalNode> args=new LinkedList<>();
        args.add(new RuleTrailingEllipsis());
        return mkRuleCall(functionName,args,false);
    }

    private void transition1() {
        List<RuleNode> ruleNode=new ArrayList<>();
        // Two separate bindings of mvcform are built, one for each assignment pattern.
        RuleBinding ruleBinding=ruleVariable("mvcform",false,false);
        RuleBinding ruleBinding2=ruleVariable("mvcform",false,false);
        ruleNode.add(assignmentStatement(ruleBinding,call1("$ae_beginform")));
        ruleNode.add(assignmentStatement(ruleBinding2,call1("$fe_beginform")));
        addTransition("start","mvcform_is_live",ruleNode);
        System.out.println(ruleNode.toString());
    }

    private void transition2() {
        List<RuleNode> ruleNode=new ArrayList<>();

        ruleNode.add(call2("$antiforgerytoken"));
        // Compares mvcform against a RuleLiteral built with no value; the final true is handed to
        // ifBlock as is.
        ruleNode.add(ifBlock("mvcform",new RuleLiteral(),true));
        ruleNode.add(atFunction("mvcform"));
        ruleNode.add(ruleEscape("mvcform"));

        addTransition("mvcform_is_live","has_aft",ruleNode);
        System.out.println(ruleNode.toString());
    }

    private void transition3() {
        List<RuleNode> ruleNode=new ArrayList<>();
        // Only the end of mvcform's scope leads to the disposed state, and only from
        // mvcform_is_live, so reaching has_aft first leaves this edge unused.
        ruleNode.add(ruleScopeEnd("mvcform"));
        addTransition("mvcform_is_live","mvcform_disposed_without_aft",ruleNode);
        System.out.println(ruleNode.toString());
    }

    @Override
    public String getRuleID() {
        return "45C21FB2-3740-4720-93B1-336FCDC5FBB0";
    }

}
