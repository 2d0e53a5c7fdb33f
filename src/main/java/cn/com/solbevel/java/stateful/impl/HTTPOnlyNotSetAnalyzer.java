/*
 * Defines a control-flow rule over the placeholder c with the states start, init, secure and
 * end_of_scope. A $initCookie call with c as its first argument moves start to init. From init, a
 * $setSecure call on c leads to secure, while an addCookie call on c alone, or the end of c's
 * scope, leads to end_of_scope. Each transition helper registers its own node list through
 * addTransition and prints that list.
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

public class HTTPOnlyNotSetAnalyzer extends ControlflowRuleBuilder {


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
        // start takes the flags true,false and end_of_scope takes false,true; the middle states
        // use the plain form.
        addState("start",true,false);
        addState("init");
        addState("secure");
        addState("end_of_scope",false,true);
    }

    /**
     * c is bound as the first argument and the trailing ellipsis takes any remaining arguments, so
     * calls with one or more arguments fit; the true flag is passed unchanged to mkRuleCall.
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
     * The init to end_of_scope edge carries two nodes: an addCookie call whose only argument is c,
     * built with the false flag, and the end of c's scope.
     */
    private void transition3() {
        List<RuleNode> ruleNode=new ArrayList<>();
        List<RuleNormalNode> args=new LinkedList<>();
        RuleBinding ruleBinding=ruleVariable("c",false,false);
        args.add(ruleBinding);
        List<RuleNormalNode> args2=new LinkedList<>();
        RuleBinding ruleBinding2=ruleVariable("c",false,false);
        args2.add(ruleBinding2);

        ruleNode.add(mkRuleCall("addCookie",args,false));
        ruleNode.add(ruleScopeEnd("c"));
        addTransition("init","end_of_scope",ruleNode);
        System.out.println(ruleNode.toString());
    }


    @Override
    public String getRuleID() {
        return "24C27245-32F3-471F-94FC-90133C7E3E1C";
    }


}
