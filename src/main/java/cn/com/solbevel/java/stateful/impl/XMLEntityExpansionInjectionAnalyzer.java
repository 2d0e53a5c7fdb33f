/*
 * Models a settings object through a five-state machine. $initSettings(settings) leads from start
 * to initSettings. From there $validateXEE(settings, any) leads to safe, while either
 * $disableDtdProcessing call leads to dtdProcessingEnabled. From dtdProcessingEnabled,
 * $validateXEE(settings, ...) still reaches safe, and a $create call taking settings as its second
 * argument reaches unsafe. The hooks declare the single placeholder, the states and the five
 * edges, and the edges name states by string. Each edge's pattern list is printed to standard
 * output as it is added.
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

public class XMLEntityExpansionInjectionAnalyzer extends ControlflowRuleBuilder {
    
    /****************
     * Rule Builder *
     ****************/
    
    @Override
    protected void variableDeclaration() {
        addPlaceholder("settings");
    }
    
    @Override
    protected void transition() {
        transition1();
        transition2();
        transition3();
        transition4();
        transition5();
    }
    
    @Override
    protected void stateDeclaration() {
        addState("start", true, false);
        addState("initSettings", "xxe/newsettings");
        addState("safe");
        addState("dtdProcessingEnabled");
        // Only unsafe takes the second flag along with a description key; initSettings also has a
        // key, and start alone has the first flag.
        addState("unsafe", false, true, "xxe/newunsafereader");
    }
    
    /****************
     * Rule Builder *
     ****************/
    
    public RuleCall call1(String n) {
        List<RuleNormalNode> args = new LinkedList<>();
        RuleBinding ruleBinding = ruleVariable("settings", false, false);
        args.add(ruleBinding);
        return mkRuleCall(n, args, true);
    }
    
    /**
     * Matches exactly two arguments, settings followed by one arbitrary expression, unlike call4,
     * which ends with the trailing ellipsis.
     */
    public RuleCall call3(String n) {
        List<RuleNormalNode> args = new LinkedList<>();
        RuleBinding ruleBinding = ruleVariable("settings", false, false);
        args.add(ruleBinding);
        args.add(new RuleAnyExpr());
        return mkRuleCall(n, args, true);
    }
    
    /**
     * Here settings is the second argument, after any expression, and the flag is false. call7
     * adds a third arbitrary argument, so both the two- and three-argument forms of $create are
     * covered.
     */
    public RuleCall call6(String n) {
        List<RuleNormalNode> args = new LinkedList<>();
        RuleBinding ruleBinding = ruleVariable("settings", false, false);
        args.add(new RuleAnyExpr());
        args.add(ruleBinding);
        return mkRuleCall(n, args, false);
    }
    
    public RuleCall call7(String n) {
        List<RuleNormalNode> args = new LinkedList<>();
        RuleBinding ruleBinding = ruleVariable("settings", false, false);
        args.add(new RuleAnyExpr());
        args.add(ruleBinding);
        args.add(new RuleAnyExpr());
        return mkRuleCall(n, args, false);
    }
    
    public RuleCall call4(String n) {
        List<RuleNormalNode> args = new LinkedList<>();
        RuleBinding ruleBinding = ruleVariable("settings",false,false);
        args.add(ruleBinding);
        args.add(new RuleTrailingEllipsis());
        return mkRuleCall(n, args, true);
    }
    
    private void transition1(){
        List<RuleNode> ruleNode = new ArrayList<>();
        ruleNode.add(call1("$initSettings"));
        addTransition("start","initSettings",ruleNode);
        System.out.println(ruleNode.toString());
    }
    
    private void transition2(){
        List<RuleNode> ruleNode = new ArrayList<>();
        ruleNode.add(call4("$disableDtdProcessing1"));
        ruleNode.add(call4("$disableDtdProcessing2"));
        addTransition("initSettings","dtdProcessingEnabled",ruleNode);
        System.out.println(ruleNode.toString());
    }
    
    private void transition3(){
        List<RuleNode> ruleNode = new ArrayList<>();
        // From initSettings, $validateXEE needs exactly two arguments (call3), while transition4
        // uses call4 with the ellipsis from dtdProcessingEnabled.
        ruleNode.add(call3("$validateXEE"));
        addTransition("initSettings","safe",ruleNode);
        System.out.println(ruleNode.toString());
    }
    
    private void transition4(){
        List<RuleNode> ruleNode = new ArrayList<>();
        ruleNode.add(call4("$validateXEE"));
        addTransition("dtdProcessingEnabled","safe",ruleNode);
        System.out.println(ruleNode.toString());
    }
    
    private void transition5(){
        List<RuleNode> ruleNode = new ArrayList<>();
        // No edge runs from initSettings to unsafe, so $create leads to unsafe only after a
        // $disableDtdProcessing call has moved settings to dtdProcessingEnabled.
        ruleNode.add(call6("$create"));
        ruleNode.add(call7("$create"));
        addTransition("dtdProcessingEnabled","unsafe",ruleNode);
        System.out.println(ruleNode.toString());
    }
    
    @Override
    public String getRuleID() {
        return "127DDC5C-7605-4C51-B5FB-6FCDCA8F9262";
    }
}
