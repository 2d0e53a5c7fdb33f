/*
 * Reports constructor calls on DirectoryContext or a subtype that take three or four real
 * arguments and whose last argument is a null or empty constant. matchBodyIRNode walks one
 * function declaration with a new visitor. The visitor's call hook skips null nodes, asks isMatch,
 * and collects passing calls in visit order before the inherited call visit runs.
 */
package cn.com.solbevel.java.structural.impl;

import cn.com.solbevel.java.structural.StructuralMatch;
import cn.com.solbevel.scan.analyzer.constants.ConstantValue;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.TypeMeta;

import java.util.ArrayList;
import java.util.List;

public class HardcodedPasswordAnalyzer_R1 extends StructuralMatch {

    public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {

        /**
         * Holds the calls accepted by isMatch during one traversal.
         */
        private List<IRNode> blockList = new ArrayList<>();

        public List<IRNode> getBlockList() {
            return blockList;
        }

        public boolean isMatch(IRFunCall irFunCall) {
            // Expects a non-null call; visit screens out null before calling here.
            FunMeta primaryFunResolution = irFunCall.getPrimaryFunResolution();
            if (primaryFunResolution == null) {
                return false;
            }
            // Only constructors, or functions whose simple name is init^, go on.
            if (!primaryFunResolution.isConstructor() && !primaryFunResolution.getSimpleName().equals("init^")) {
                return false;
            }
            TypeMeta enclosingType = primaryFunResolution.getEnclosingType();
            if (enclosingType == null) {
                return false;
            }
            if (!superTypeMetasContains(enclosingType, "System.DirectoryServices.ActiveDirectory.DirectoryContext")) {
                return false;
            }
            List<IRExpression> arglistList = getRealArglist(irFunCall);
            if (arglistList == null) {
                return false;
            }
            // With three arguments, the last one (index 2) is tested. For example, a two-argument
            // call fails both size checks and ends in false.
            if (arglistList.size() == 3) {
                IRExpression irExpression = arglistList.get(2);
                if (irExpression == null) {
                    return false;
                }
                ConstantValue constantValue = irExpression.getConstantValue();
                if (constantValue == null) {
                    return false;
                }
                // Here a null or empty constant is what makes the call match. A non-empty
                // constant, or no constant at all, leads to false.
                if (constantValue.matchesValueFromRule("null") || constantValue.matchesValueFromRule("")) {
                    return true;
                }
            }
            // With four arguments, index 3 is tested. The two size checks exclude each other, so
            // at most one branch runs.
            if (arglistList.size() == 4) {
                IRExpression irExpression = arglistList.get(3);
                if (irExpression == null) {
                    return false;
                }
                ConstantValue constantValue = irExpression.getConstantValue();
                if (constantValue == null) {
                    return false;
                }
                if (constantValue.matchesValueFromRule("null") || constantValue.matchesValueFromRule("")) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public Object visit(IRFunCall node, Object data) {
            if (node == null)
                return null;
            if (isMatch(node))
                this.blockList.add(node);
            super.visit(node, data);
            return null;
        }
    }

    @Override
    public List<? extends IRNode> matchBodyIRNode(IRFunDecl irFunDecl) {
        // A fresh visitor per function keeps each function's results apart.
        MyNSTVisitorAdapter visitorAdapter = new MyNSTVisitorAdapter();
        irFunDecl.accept(visitorAdapter, null);
        return visitorAdapter.getBlockList();
    }

    @Override
    public String getRuleID() {
        return "C2078654-38C8-4691-9662-573F923BEA03";
    }

}
