/*
 * Defines a control-flow rule as a four-state machine over the single placeholder c, with states
 * start, init, secure and end_of_scope. Each transition helper builds its own list of pattern
 * nodes, registers it with addTransition under a source and target state, and prints the list. The
 * state names must match those given to addState exactly. A $initCookie call on c moves start to
 * init. From init, a $setSecure call leads to secure, while addCookie, appendCookie or the end of
 * c's scope lead to end_of_scope. secure has no outgoing edge.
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

public class CookieNotSentOverSSLAnalyzer extends ControlflowRuleBuilder{

    @Override
    protected void variableDeclaration() {
        addPlaceholder("c");
    }

    @Override
    protected void transition() {
        transition1();
        transition2();
        transition3();

    }

    @Override
    protected void stateDeclaration() {
        // start gets the flag pair true,false and end_of_scope the reverse false,true; init and
        // secure use the name-only form.
        addState("start",true,false);
        addState("init");
        addState("secure");
        addState("end_of_scope",false,true);

    }

    /**
     * Matches a call to functionName whose first argument binds c, with any further arguments
     * absorbed by the trailing ellipsis; the true flag is passed unchanged to mkRuleCall, unlike
     * the false used for addCookie and appendCookie below.
     */
    public RuleCall call2(String functionName) {
        List<RuleNormalNode> args=new LinkedList<>();
        RuleBinding ruleBinding=ruleVariable("c",false,false);
        args.add(ruleBinding);
        args.add(new RuleTrailingEllipsis());
        return mkRuleCall(functionName,args,true);
    }

    private void transition1() {
        List<RuleNode> ruleNode=new ArrayList<>();
        ruleNode.add(call2("$initCookie"));
        addTransition("start","init",ruleNode);
        System.out.println(ruleNode.toString());
    }

    private void transition2() {
        List<RuleNode> ruleNode=new ArrayList<>();
        ruleNode.add(call2("$setSecure"));
        addTransition("init","secure",ruleNode);
        System.out.println(ruleNode.toString());
    }

    /**
     * A fresh binding of c is built for each call pattern, and all three nodes, the two calls and
     * the scope end, are registered on the one init to end_of_scope edge.
     */
    private void transition3() {
        List<RuleNode> ruleNode=new ArrayList<>();
        List<RuleNormalNode> args=new LinkedList<>();
        List<RuleNormalNode> args2=new LinkedList<>();
        RuleBinding ruleBinding=ruleVariable("c",false,false);
        args.add(ruleBinding);
        RuleBinding ruleBinding2=ruleVariable("c",false,false);
        args2.add(ruleBinding2);

        // These patterns give c as the only argument, with no ellipsis, so only one-argument calls
        // fit them.
        ruleNode.add(mkRuleCall("addCookie",args,false));
        ruleNode.add(mkRuleCall("appendCookie",args2,false));
        ruleNode.add(ruleScopeEnd("c"));
        addTransition("init","end_of_scope",ruleNode);
        System.out.println(ruleNode.toString());
    }

    @Override
    public String getRuleID() {
        return "DD2875BB-0514-4E46-9ED9-47433672BCAA";
    }
}
