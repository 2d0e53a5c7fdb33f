/*
 * Defines a three-edge state machine over the single placeholder o. A $allocate call on o leads
 * from init to construct. Any of five patterns on o leads from construct to disposeObject: the two
 * dispose calls, an ifBlock, atFunction and ruleEscape. A ruleScopeEnd on o leads from construct
 * to nonDisposed. The overridden hooks declare the placeholder, the four states and the edges, and
 * the edges refer to states and the placeholder by the same strings, so a rename must change both
 * places.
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

public class UnreleasedResourceUnmanagedObjectAnalyzer2 extends ControlflowRuleBuilder {
    
    /****************
     * Rule Builder *
     ****************/
    
    @Override
    protected void variableDeclaration() {
        addPlaceholder("o");
    }
    
    @Override
    protected void transition() {
        transition1();
        transition2();
        transition3();
    }
    
    @Override
    protected void stateDeclaration() {
        // Only init gets the first flag and only nonDisposed the second; the two middle states use
        // the one-argument form.
        addState("init", true, false);
        addState("construct");
        addState("disposeObject");
        addState("nonDisposed", false, true);
    }
    
    /****************
     * Rule Builder *
     ****************/
    
    public RuleCall call1(String n) {
        List<RuleNormalNode> args = new LinkedList<>();
        RuleBinding ruleBinding = ruleVariable("o",false,false);
        args.add(ruleBinding);
        // The argument pattern reads $n(o, ...): o is matched first, followed by the trailing
        // ellipsis.
        args.add(new RuleTrailingEllipsis());
        return mkRuleCall(n, args, true);
    }
    
    private void transition1(){
        List<RuleNode> ruleNode = new ArrayList<>();
        ruleNode.add(call1("$allocate"));
        addTransition("init","construct",ruleNode);
        System.out.println(ruleNode.toString());
    }
    
    private void transition2(){
        List<RuleNode> ruleNode = new ArrayList<>();
        ruleNode.add(call1("$dispose"));
        ruleNode.add(call1("$disposeAsync"));
        ruleNode.add(ifBlock(
                "o", new RuleLiteral(), true));
        ruleNode.add(atFunction("o"));
        ruleNode.add(ruleEscape("o"));
        addTransition("construct","disposeObject",ruleNode);
        System.out.println(ruleNode.toString());
    }
    
    private void transition3(){
        List<RuleNode> ruleNode = new ArrayList<>();
        ruleNode.add(ruleScopeEnd("o"));
        addTransition("construct","nonDisposed",ruleNode);
        System.out.println(ruleNode.toString());
    }
    
    @Override
    public String getRuleID() {
        return "AB8883FA-8FA1-4FCC-B028-8EA3F3B9C024";
    }
}
