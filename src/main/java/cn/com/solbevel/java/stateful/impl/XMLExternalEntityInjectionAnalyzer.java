/*
 * Models a document object doc. $initDocument(doc) leads from start to initDocument. After that,
 * $set_XmlResolver(doc, any) leads to safe and a $load call leads to unsafe. The hooks declare the
 * doc placeholder, five states and three edges, and each edge's pattern list is printed as it is
 * added.
 */
package cn.com.solbevel.java.stateful.impl;

import cn.com.solbevel.java.stateful.ControlflowRuleBuilder;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleAnyExpr;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleBinding;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleCall;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleNode;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleNormalNode;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleTrailingEllipsis;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class XMLExternalEntityInjectionAnalyzer extends ControlflowRuleBuilder {
    
    /****************
     * Rule Builder *
     ****************/
    
    @Override
    protected void variableDeclaration() {
        addPlaceholder("doc");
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
        addState("initDocument", "xxe/newdocument");
        addState("safe");
        addState("dtdProcessingEnabled");
        // Only unsafe gets the second flag, and its description key is the same one the
        // settings-based rules use.
        addState("unsafe", false, true, "xxe/newunsafereader");
    }
    
    /****************
     * Rule Builder *
     ****************/
    
    public RuleCall call1(String n) {
        List<RuleNormalNode> args = new LinkedList<>();
        RuleBinding ruleBinding = ruleVariable("doc", false, false);
        args.add(ruleBinding);
        return mkRuleCall(n, args, true);
    }
    
    /**
     * Two arguments: doc followed by one arbitrary expression.
     */
    public RuleCall call2(String n) {
        List<RuleNormalNode> args = new LinkedList<>();
        RuleBinding ruleBinding = ruleVariable("doc", false, false);
        args.add(ruleBinding);
        args.add(new RuleAnyExpr());
        return mkRuleCall(n, args, true);
    }
    
    /**
     * Unlike call1 and call2, this pattern has no doc binding: $n(... : false) matches the call
     * with any arguments, so the $load edge is not tied to doc.
     */
    public RuleCall call3(String n) {
        List<RuleNormalNode> args = new LinkedList<>();
        args.add(new RuleTrailingEllipsis());
        return mkRuleCall(n, args, false);
    }
    
    private void transition1(){
        List<RuleNode> ruleNode = new ArrayList<>();
        ruleNode.add(call1("$initDocument"));
        addTransition("start","initDocument",ruleNode);
        System.out.println(ruleNode.toString());
    }
    
    private void transition2(){
        List<RuleNode> ruleNode = new ArrayList<>();
        ruleNode.add(call2("$set_XmlResolver"));
        addTransition("initDocument","safe",ruleNode);
        System.out.println(ruleNode.toString());
    }
    
    private void transition3(){
        List<RuleNode> ruleNode = new ArrayList<>();
        // This edge leaves initDocument, and safe has no outgoing edges, so only a $load seen
        // while still in initDocument leads to unsafe.
        ruleNode.add(call3("$load"));
        addTransition("initDocument","unsafe",ruleNode);
        System.out.println(ruleNode.toString());
    }
    
    @Override
    public String getRuleID() {
        return "AB840826-9022-47DB-895A-8610CA985E49";
    }
}
