/*
 * Defines a control-flow rule over the placeholder c with states start, init, secure and
 * end_of_scope. A $initMail call with c first moves start to init. From init, a $setSecure call on
 * c leads to secure, and a $sendMail call on c leads to end_of_scope. All three transitions use
 * the same call helper and print their node lists after registering them.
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

public class MailTransmissionAnalyzer extends ControlflowRuleBuilder {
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
        // start takes the flags true,false and end_of_scope false,true; init and secure use the
        // name-only form.
        addState("start",true,false);
        addState("init");
        addState("secure");
        addState("end_of_scope",false,true);
    }

    /**
     * c binds the first argument and the trailing ellipsis absorbs any others; the true flag
     * passes straight to mkRuleCall.
     */
    public RuleCall call(String functionName) {
        List<RuleNormalNode> args=new LinkedList<>();
        RuleBinding ruleBinding=ruleVariable("c",false,false);
        args.add(ruleBinding);
        args.add(new RuleTrailingEllipsis());
        return mkRuleCall(functionName,args,true);
    }

    private void transition1() {
        List<RuleNode> ruleNode=new ArrayList<>();
        ruleNode.add(call("$initMail"));
        addTransition("start","init",ruleNode);
        System.out.println(ruleNode.toString());
    }

    private void transition2() {
        List<RuleNode> ruleNode=new ArrayList<>();
        ruleNode.add(call("$setSecure"));
        addTransition("init","secure",ruleNode);
        System.out.println(ruleNode.toString());
    }

    /**
     * Sending from init, before any $setSecure edge is taken, leads to end_of_scope; secure has no
     * outgoing transition.
     */
    private void transition3() {
        List<RuleNode> ruleNode=new ArrayList<>();
        ruleNode.add(call("$sendMail"));
        addTransition("init","end_of_scope",ruleNode);
        System.out.println(ruleNode.toString());
    }
    
    @Override
    public String getRuleID() {
        return "22C10FEA-AE9C-4640-B60F-4467741D62C8";
    }
}
