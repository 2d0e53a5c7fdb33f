/*
 * Combines a reader and a document in one state machine over the placeholders doc and reader.
 * $createReader(reader, ...) leads from start to createReader. From there, $set_XmlResolver or
 * either $disableDtdProcessing form leads to safe, $read leads to unsafe, and $initDocument(doc)
 * leads to initDocument. From initDocument, $set_XmlResolver(doc, any) leads to safe and $load
 * leads to unsafe. The string constants hold names that several edges share.
 */
package cn.com.solbevel.java.stateful.impl;

import cn.com.solbevel.java.stateful.ControlflowRuleBuilder;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleAnyExpr;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleBinding;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleCall;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleLiteral;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleNode;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleNormalNode;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleTrailingEllipsis;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class XMLExternalEntityInjectionAnalyzer1 extends ControlflowRuleBuilder {
    
    /****************
     * Rule Builder *
     ****************/
    
    private static final String INITDOCUMENT="initDocument";
    /**
     * UNSAFE and INITDOCUMENT duplicate the literals given to addState, so renaming a state must
     * touch both.
     */
    private static final String UNSAFE="unsafe";
    private static final String  SETXMLRESOLVER="$set_XmlResolver";
    private static final String  DISABLEDTDPROCESSING1="$disableDtdProcessing1";
    
    @Override
    protected void variableDeclaration() {
        addPlaceholder("doc");
        // Two placeholders: reader for the edges out of createReader, and doc for the edges out of
        // initDocument.
        addPlaceholder("reader");
    }
    
    @Override
    protected void transition() {
        transition1();
        transition2();
        transition3();
        transition4();
        transition5();
        transition6();
        transition10();
    }
    
    @Override
    protected void stateDeclaration() {
        addState("start", true, false);
        addState("createReader", "xxe/newreader");
        addState("initDocument", "xxe/newdocument");
        addState("safe");
        addState("dtdProcessingEnabled");
        // Only unsafe gets the second flag; createReader and initDocument carry description keys.
        addState("unsafe", false, true, "xxe/unsafexxeuse");
    }
    
    /****************
     * Rule Builder *
     ****************/
    
    public RuleCall call1(String n) {
        List<RuleNormalNode> args = new LinkedList<>();
        RuleBinding ruleBinding = ruleVariable("reader", false, false);
        args.add(ruleBinding);
        args.add(new RuleTrailingEllipsis());
        return mkRuleCall(n, args, true);
    }
    
    /**
     * call2 and call3 differ only in the literal second argument, 0 and 1, and both match exactly
     * two arguments.
     */
    public RuleCall call2(String n) {
        List<RuleNormalNode> args = new LinkedList<>();
        RuleBinding ruleBinding = ruleVariable("reader", false, false);
        args.add(ruleBinding);
        args.add(new RuleLiteral(0L));
        return mkRuleCall(n, args, true);
    }
    
    public RuleCall call3(String n) {
        List<RuleNormalNode> args = new LinkedList<>();
        RuleBinding ruleBinding = ruleVariable("reader", false, false);
        args.add(ruleBinding);
        args.add(new RuleLiteral(1L));
        return mkRuleCall(n, args, true);
    }
    
    /**
     * Binds doc rather than reader; call4 and call5 are the only builders that use doc.
     */
    public RuleCall call4(String n) {
        List<RuleNormalNode> args = new LinkedList<>();
        RuleBinding ruleBinding = ruleVariable("doc", false, false);
        args.add(ruleBinding);
        return mkRuleCall(n, args, true);
    }
    
    public RuleCall call5(String n) {
        List<RuleNormalNode> args = new LinkedList<>();
        RuleBinding ruleBinding = ruleVariable("doc", false, false);
        args.add(ruleBinding);
        args.add(new RuleAnyExpr());
        return mkRuleCall(n, args, true);
    }
    
    /**
     * Has no binding at all: it matches $n(... : false) whichever object is involved.
     */
    public RuleCall call6(String n) {
        List<RuleNormalNode> args = new LinkedList<>();
        args.add(new RuleTrailingEllipsis());
        return mkRuleCall(n, args, false);
    }
    
    private void transition1(){
        List<RuleNode> ruleNode = new ArrayList<>();
        ruleNode.add(call1("$createReader"));
        addTransition("start","createReader",ruleNode);
        System.out.println(ruleNode.toString());
    }
    
    private void transition2(){
        List<RuleNode> ruleNode = new ArrayList<>();
        ruleNode.add(call1(SETXMLRESOLVER));
        addTransition("createReader","safe",ruleNode);
        System.out.println(ruleNode.toString());
    }
    
    private void transition3(){
        List<RuleNode> ruleNode = new ArrayList<>();
        // The same call name appears once with literal 0 and once with literal 1, and
        // $disableDtdProcessing2 takes any arguments after reader; all three lead from
        // createReader to safe.
        ruleNode.add(call2(DISABLEDTDPROCESSING1));
        ruleNode.add(call3(DISABLEDTDPROCESSING1));
        ruleNode.add(call1("$disableDtdProcessing2"));
        addTransition("createReader","safe",ruleNode);
        System.out.println(ruleNode.toString());
    }
    
    private void transition4(){
        List<RuleNode> ruleNode = new ArrayList<>();
        // $read on reader before any safe-making call leads to unsafe; once reader is in safe, no
        // edge leaves it.
        ruleNode.add(call1("$read"));
        addTransition("createReader","unsafe",ruleNode);
        System.out.println(ruleNode.toString());
    }
    
    private void transition5(){
        List<RuleNode> ruleNode = new ArrayList<>();
        // The $initDocument edge starts from createReader, so a document is tracked only after a
        // reader was created; there is no edge from start to initDocument.
        ruleNode.add(call4("$initDocument"));
        addTransition("createReader","initDocument",ruleNode);
        System.out.println(ruleNode.toString());
    }
    
    private void transition6(){
        List<RuleNode> ruleNode = new ArrayList<>();
        ruleNode.add(call5(SETXMLRESOLVER));
        addTransition(INITDOCUMENT,"safe",ruleNode);
        System.out.println(ruleNode.toString());
    }
    
    private void transition10(){
        List<RuleNode> ruleNode = new ArrayList<>();
        ruleNode.add(call6("$load"));
        addTransition(INITDOCUMENT,UNSAFE,ruleNode);
        System.out.println(ruleNode.toString());
    }
    
    @Override
    public String getRuleID() {
        return "E2C3DF2E-E631-4D9F-AA3E-0F56CC7CE490";
    }
}
