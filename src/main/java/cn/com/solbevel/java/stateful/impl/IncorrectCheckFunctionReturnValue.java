/*
 * Defines a control-flow rule that follows a value v read from a $readReturn call and classifies
 * how it is compared. An if-block comparing v with zero by ifBlock's default comparison moves
 * readReturnValue to incorrectCompare. Comparisons against an expression built from the
 * zero-literal list, or a LESS_THAN zero check, lead to correctCompare, either directly or later
 * from incorrectCompare. If the function ends while still in incorrectCompare, the rule reaches
 * resource_end_of_scope. One zero literal instance is shared by every pattern that needs it.
 */
package cn.com.solbevel.java.stateful.impl;

import cn.com.solbevel.java.stateful.ControlflowRuleBuilder;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleAnyExpr;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleAssignment;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleBinding;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleIfBlock;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleLiteral;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleNode;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleNormalNode;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleTrailingEllipsis;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class IncorrectCheckFunctionReturnValue extends ControlflowRuleBuilder{



    /**
     * Shared zero literal, reused both as the comparison operand and as the only entry of
     * exceptRuleLiterals.
     */
    private final RuleLiteral ruleLiteral=  new RuleLiteral(0L);
    private final List<RuleLiteral> exceptRuleLiterals=new ArrayList<>();
    /**
     * Fills the list once per instance, so every RuleAnyExpr built later sees exactly one entry,
     * the zero literal.
     */
    public IncorrectCheckFunctionReturnValue(){
        exceptRuleLiterals.add(ruleLiteral);
    }

    @Override
    protected void stateDeclaration() {
        addState("start",true,false);
        addState("readReturnValue","valueReturn");
        addState("correctCompare");
        addState("incorrectCompare","incorrectCompare");
        addState("resource_end_of_scope",false,true);
        // statefulRule is inherited from the builder; the name given to setPrimaryState must match
        // the state declared above.
        statefulRule.setPrimaryState("incorrectCompare");
    }

    @Override
    protected void variableDeclaration() {
        addPlaceholder("v");
    }

    @Override
    protected void transition() {
        transition1();
        transition2();
        transition3();
        transition4();
        transition5();
    }

    /**
     * Assigns to varName the result of a call to functionName with any argument list, built with
     * the true flag.
     */
    private RuleAssignment assignmentStatement1(String varName, String functionName){
        RuleBinding ruleBinding1=ruleVariable(varName,false,false);
        List<RuleNormalNode> args=new LinkedList<>();
        args.add(new RuleTrailingEllipsis());
        return assignmentStatement(ruleBinding1,mkRuleCall(functionName,args,true));
    }

    private void transition1() {
        List<RuleNode> ruleNode=new ArrayList<>();
        ruleNode.add(assignmentStatement1("v","$readReturn"));
        addTransition("start","readReturnValue",ruleNode);
    }

    private void transition2() {
        List<RuleNode> ruleNode=new ArrayList<>();
        // Each of the two comparison forms appears with both final flag values, true and false,
        // giving four patterns on this edge.
        ruleNode.add(ifBlock("v",new  RuleAnyExpr(exceptRuleLiterals),true));
        ruleNode.add(ifBlock("v",new  RuleAnyExpr(exceptRuleLiterals),false));
        ruleNode.add(ifBlock("v",ruleLiteral, RuleIfBlock.CompType.LESS_THAN,true));
        ruleNode.add(ifBlock("v",ruleLiteral,RuleIfBlock.CompType.LESS_THAN,false));
        addTransition("readReturnValue","correctCompare",ruleNode);
    }
    private void transition3() {
        List<RuleNode> ruleNode=new ArrayList<>();
        // Uses ifBlock without a CompType, unlike the LESS_THAN patterns, and only with the true
        // flag.
        ruleNode.add(ifBlock("v",ruleLiteral,true));
        addTransition("readReturnValue","incorrectCompare",ruleNode);
    }
    private void transition4() {
        List<RuleNode> ruleNode=new ArrayList<>();
        // Same four patterns as transition2, so a later correct comparison also moves
        // incorrectCompare to correctCompare.
        ruleNode.add(ifBlock("v",new  RuleAnyExpr(exceptRuleLiterals),true));
        ruleNode.add(ifBlock("v",new  RuleAnyExpr(exceptRuleLiterals),false));
        ruleNode.add(ifBlock("v",ruleLiteral, RuleIfBlock.CompType.LESS_THAN,true));
        ruleNode.add(ifBlock("v",ruleLiteral,RuleIfBlock.CompType.LESS_THAN,false));
        addTransition("incorrectCompare","correctCompare",ruleNode);
    }

    private void transition5() {
        List<RuleNode> ruleNode=new ArrayList<>();
        // Uses the function end rather than a variable's scope end as the trigger for the final
        // state.
        ruleNode.add(ruleFunctionEnd());
        addTransition("incorrectCompare","resource_end_of_scope",ruleNode);
    }

    @Override
    public String getRuleID() {
        return "9EE75C29-2F14-4519-A0A4-0CEC30F4F9DE";
    }
}
