/*
 * Defines a control-flow rule for a resource held in placeholder r, using placeholder b for
 * comparison results. States run start, loaded, released and end_of_scope. A load pattern moves
 * start to loaded. Comparisons of r leave the rule in loaded through a self-loop. Release calls,
 * checks or escapes of r move it to released. The end of r's scope while still loaded leads to
 * end_of_scope. Helper methods build call and assignment patterns that each transition collects
 * into a list for addTransition.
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

public class HeapInspectionAnalyzer extends ControlflowRuleBuilder {


    @Override
    protected void variableDeclaration() {
        addPlaceholder("r");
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
        addState("start",true,false);
        // The second argument of loaded and released is a description key stored with the state;
        // the final state instead takes the false,true flag pair.
        addState("loaded","statedesc.dotnet.key.initialized");
        addState("released","statedesc.dotnet.key.not_zeroed");
        addState("end_of_scope",false,true);
    }

    private void transition1() {
        List<RuleNode> ruleNode=new ArrayList<>();
        // Three ways to reach loaded: a $resource1 call with r as its first argument, or r
        // assigned from a $resource2 or $resource3 call with any arguments.
        ruleNode.add(variableAndEllipsisCall("$resource1","r"));
        RuleBinding ruleBinding=ruleVariable("r",false,false);
        ruleNode.add(assignmentStatement(ruleBinding,call3("$resource2")));
        RuleBinding ruleBinding2=ruleVariable("r",false,false);
        ruleNode.add(assignmentStatement(ruleBinding2,call3("$resource3")));
        addTransition("start","loaded",ruleNode);
    }

    /**
     * A loaded to loaded self-loop. b is assigned the result of equals(r, 0L), equals(r, valueless
     * literal) or isnothing(r), so these checks alone do not move the rule out of loaded.
     */
    private void transition2() {
        List<RuleNode> ruleNodes=new ArrayList<>();
        RuleBinding ruleBinding1=(ruleVariable("r",false,false));
        RuleBinding ruleBinding2=(ruleVariable("r",false,false));
        RuleBinding ruleBinding3=(ruleVariable("r",false,false));
        List<RuleNormalNode> args1=new LinkedList<>();
        args1.add(ruleBinding1);
        // RuleLiteral(0L) and the no-argument RuleLiteral below give the two equals patterns
        // different second operands.
        args1.add(new RuleLiteral(0L));
        List<RuleNormalNode> args2=new LinkedList<>();
        args2.add(ruleBinding2);
        args2.add(new RuleLiteral());
        List<RuleNormalNode> args3=new LinkedList<>();
        args3.add(ruleBinding3);

        ruleNodes.add(call2("equals",args1));
        ruleNodes.add(call2("equals",args2));
        ruleNodes.add(call2("isnothing",args3));

        addTransition("loaded","loaded",ruleNodes);
        System.out.println(ruleNodes.toString());
    }

    /**
     * Any of eight nodes moves loaded to released. These are three call patterns with r first, an
     * if-block on r, two if-blocks on b, an atFunction node and an escape of r.
     */
    private void transition3() {
        List<RuleNode> ruleNode=new ArrayList<>();
        ruleNode.add(variableAndEllipsisCall("$release1","r"));
        ruleNode.add(variableAndEllipsisCall("$release2","r"));
        ruleNode.add(variableAndEllipsisCall("$disposeAsync","r"));
        ruleNode.add(ifBlock("r",new RuleLiteral(),true));
        // The two ifBlock2 nodes pair the literal true with flag true and the literal false with
        // flag false.
        ruleNode.add(ifBlock2("b",new RuleLiteral(true),true));
        ruleNode.add(ifBlock2("b",new RuleLiteral(false),false));
        ruleNode.add(atFunction("r"));
        ruleNode.add(ruleEscape("r"));
        addTransition("loaded","released",ruleNode);
       System.out.println(ruleNode.toString());
    }

    private void transition4() {
        List<RuleNode> ruleNode=new ArrayList<>();
        // Reaching the end of r's scope while still loaded is the only route to end_of_scope.
        ruleNode.add(ruleScopeEnd("r"));
        addTransition("loaded","end_of_scope",ruleNode);
        System.out.println(ruleNode.toString());
    }


    /**
     * Unlike the other helpers, the parameter r names the placeholder to bind, so the same builder
     * serves any placeholder. That placeholder becomes the first argument and a trailing ellipsis
     * takes any further arguments.
     */
    private RuleCall variableAndEllipsisCall(String functionName,String r) {
        List<RuleNormalNode> args=new LinkedList<>();
        RuleBinding ruleBinding=ruleVariable(r,false,false);
        args.add(ruleBinding);
        args.add(new RuleTrailingEllipsis());
        return mkRuleCall(functionName,args,true);
    }

    /**
     * Builds an assignment to b, bound with a true first flag unlike every other binding here,
     * from a call built with the given argument list and the false flag.
     */
    public RuleAssignment call2(String functionName, List<RuleNormalNode> args) {
        RuleBinding ruleBinding=ruleVariable("b",true,false);
        return assignmentStatement(ruleBinding,mkRuleCall(functionName,args,false));
    }


    /**
     * A lone trailing ellipsis matches any argument list; used for the right-hand side of the r
     * assignments.
     */
    public RuleCall call3(String functionName) {
        List<RuleNormalNode> args=new LinkedList<>();
        args.add(new RuleTrailingEllipsis());
        return mkRuleCall(functionName,args,false);
    }




    @Override
    public String getRuleID() {
        return "96786900-1582-4EF5-80A2-138D23AB10EE";
    }
}
