/*
 * Defines a control-flow rule over the placeholder config with states init, temp and unsafe. A
 * $enable_jsonp call with config and the literal true moves init to temp. From temp, a $mapsignalr
 * call taking config as its first, second or third argument moves to unsafe. Each transition
 * helper builds its pattern list, registers it with addTransition and prints it.
 */
package cn.com.solbevel.java.stateful.impl;

import cn.com.solbevel.java.stateful.ControlflowRuleBuilder;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleAnyExpr;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleBinding;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleCall;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleLiteral;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleNode;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleNormalNode;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class JavascriptHijackingJSONP extends ControlflowRuleBuilder {



    protected void variableDeclaration() {
        addPlaceholder("config");
    }

    protected void transition() {
        transition1();
        transition2();

    }


    protected void stateDeclaration() {
        // init takes the flags true,false and unsafe takes false,true; temp uses the name-only
        // form.
        addState("init",true,false);
        addState("temp");
        addState("unsafe",false,true);

    }

    /**
     * Two fixed arguments, the config binding and then the literal true, with no ellipsis, so only
     * two-argument calls fit; this is the only pattern here built with the true flag.
     */
    public RuleCall call1(String functionName) {
        List<RuleNormalNode> args=new LinkedList<>();
        RuleBinding ruleBinding=ruleVariable("config",false,false);
        args.add(ruleBinding);
        args.add(new RuleLiteral(true));
        return mkRuleCall(functionName,args,true);
    }
//它可以通过检查mapsignalr（config）中的，config.EnableJSONP是否设置为true来判定。
    public RuleCall call2(String functionName) {
        // config is the sole argument, with no ellipsis, so this fits one-argument calls only.
        List<RuleNormalNode> args=new LinkedList<>();
        RuleBinding ruleBinding=ruleVariable("config",false,false);
        args.add(ruleBinding);
        return mkRuleCall(functionName,args,false);
    }
//检查mapsignalr（x，config)中，config.EnableJSONP是否设置成true。
    public RuleCall call3(String functionName) {
        // One RuleAnyExpr placeholder precedes config, so config must be the second of exactly two
        // arguments.
        List<RuleNormalNode> args=new LinkedList<>();
        RuleBinding ruleBinding=ruleVariable("config",false,false);
        args.add(new RuleAnyExpr());
        args.add(ruleBinding);
        return mkRuleCall(functionName,args,false);
    }
//检查mapsignalr（x,x,config)中，config.EnableJSONP是否设置成true。
    public RuleCall call4(String functionName) {
        // Two RuleAnyExpr placeholders precede config, making it the third of exactly three
        // arguments.
        List<RuleNormalNode> args=new LinkedList<>();
        RuleBinding ruleBinding=ruleVariable("config",false,false);
        args.add(new RuleAnyExpr());
        args.add(new RuleAnyExpr());
        args.add(ruleBinding);
        return mkRuleCall(functionName,args,false);
    }


    //为真的时候
    private void transition1() {
        List<RuleNode> ruleNode=new ArrayList<>();
        ruleNode.add(call1("$enable_jsonp"));
        addTransition("init","temp",ruleNode);
        System.out.println(ruleNode.toString());
    }

    //mapsignalr              判断语句中检测被标记为不安全的情况包括-  mapsignalr(config), mapsignalr(x, config), mapsignalr(x, x, config)
    private void transition2() {
        // All three $mapsignalr shapes sit on the same temp to unsafe edge, so any one argument
        // position is enough.
        List<RuleNode> ruleNode=new ArrayList<>();
        ruleNode.add(call2("$mapsignalr"));
        ruleNode.add(call3("$mapsignalr"));
        ruleNode.add(call4("$mapsignalr"));
        addTransition("temp","unsafe",ruleNode);
        System.out.println(ruleNode.toString());
    }


    @Override
    public String getRuleID() {
        return "4D8F4448-AB3E-42F9-A330-67B34011289A";
    }
}
