/*
 * Reports constructor calls whose enclosing type's supertypes, as reported by
 * superTypeMetasContains, include System.Security.Cryptography.PasswordDeriveBytes, and whose
 * first argument is a non-null constant matching the empty-string rule value. matchBodyIRNode
 * builds a fresh visitor for each function declaration, walks that declaration with it, and
 * returns the calls it collected. Because of this, findings from one function never carry into the
 * next. The visitor's only state is funCalls, which matchFunCall appends to as each call is
 * visited.
 */
package cn.com.solbevel.java.structural.impl;

import cn.com.solbevel.java.structural.StructuralMatch;
import cn.com.solbevel.scan.analyzer.constants.ConstantValue;
import cn.com.solbevel.scan.analyzer.constants.NullConstant;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.TypeMeta;

import java.util.ArrayList;
import java.util.List;

/**
 * 不安全的空密码配置
 */
public class EmptyPBEPasswordAnalyzer_R1 extends StructuralMatch {
    @Override
    public List<? extends IRNode> matchBodyIRNode(IRFunDecl funDecl) {
        // A new visitor per call keeps funCalls empty at the start of every function declaration.
        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        funDecl.accept(myNSTVisitorAdapter,null);
        return myNSTVisitorAdapter.getFunCalls();
    }

    public String getRuleID() {
        return "1D7B621D-42E8-44F9-B3FA-ADFDD889FFD4";
    }

    private class MyNSTVisitorAdapter extends IRVisitorAdapter<Object,Object> {

        public List<IRFunCall> getFunCalls() {
            return funCalls;
        }

        private List<IRFunCall> funCalls = new ArrayList<IRFunCall>();

        @Override
        public Object visit(IRFunCall node, Object data) {
            // Matching runs before defaultVisit, so a call is recorded before anything
            // defaultVisit goes on to visit.
            matchFunCall(node);
            super.defaultVisit(node,data);
            return null;
        }


        private void matchFunCall(IRFunCall funCall) {
            if(funCall == null) return;

            FunMeta funMeta = funCall.getPrimaryFunResolution();
            if(funMeta == null) return;

            //检查是否为构造函数
            if(!funMeta.isConstructor() && !"init^".equals(funMeta.getSimpleName()))return;

            //检查是否继承自 System.Security.Cryptography.PasswordDeriveBytes
            TypeMeta typeMeta = funMeta.getEnclosingType();
            if(!superTypeMetasContains(typeMeta,"System.Security.Cryptography.PasswordDeriveBytes"))return;

            List<IRExpression> args = getRealArglist(funCall);
            // A call with no real arguments has nothing to test, so it returns here instead of
            // failing on get(0).
            if (args.isEmpty()) {
                return;
            }

            //获取第一个参数
            IRExpression expression = args.get(0);
            ConstantValue constantValue = expression.getConstantValue();
            if(constantValue == null)return;

            //检查是常量且值是否为空
            if(!(constantValue instanceof NullConstant) && constantValue.matchesValueFromRule("")){
                funCalls.add(funCall);
            }
        }
    }


}
