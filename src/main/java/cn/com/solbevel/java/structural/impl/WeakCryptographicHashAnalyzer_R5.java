/*
 * Flags calls to HashAlgorithm.Create that pass no arguments, which leave the choice of algorithm
 * to the default. The visitor checks each call in one function declaration, and matchBodyIRNode
 * returns the collected calls.
 */
package cn.com.solbevel.java.structural.impl;

import cn.com.solbevel.java.structural.StructuralMatch;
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
 * <pre>
 * <b>弱散列函数</b>
 *  1) 建议不要采用默认方法
 * </pre>
 */
public class WeakCryptographicHashAnalyzer_R5 extends StructuralMatch {

    private class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {
        public List<IRFunCall> getFunCalls() {
            return funCalls;
        }

        private List<IRFunCall> funCalls = new ArrayList<>();

        @Override
        public Object visit(IRFunCall irFunCall, Object arg) {
            //если работаем с методом, то...
            matchFunCall(irFunCall);
            // Children are still visited after matching, so calls nested in arguments are checked.
            super.defaultVisit(irFunCall, arg);
            return null;
        }

        private void matchFunCall(IRFunCall irFunCall) {
            if (irFunCall == null) {
                return;
            }
            FunMeta funMeta = irFunCall.getPrimaryFunResolution();
            if (funMeta == null) {
                return;
            }
            //с нужным именем
            if (!"Create".equals(funMeta.getSimpleName())) {
                return;
            }
            //и в нужном типе
            TypeMeta typeMeta = funMeta.getEnclosingType();
            // Unlike the other hash rules, this compares the exact type name instead of searching
            // supertypes, so a Create resolved on any other type, even a subclass, is not matched.
            if (!"System.Security.Cryptography.HashAlgorithm".equals(getTypeMetaName(typeMeta))) {
                return;
            }
            List<IRExpression> args = getRealArglist(irFunCall);
            //если есть аргументы, то пропускаем
            if (!args.isEmpty()) {
                return;
            }
            funCalls.add(irFunCall);
        }
    }

    @Override
    public List<? extends IRNode> matchBodyIRNode(IRFunDecl irFunDecl) {
        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        irFunDecl.accept(myNSTVisitorAdapter, null);
        return myNSTVisitorAdapter.getFunCalls();
    }

    @Override
    public String getRuleID() {
        return "2CC84B15-EFC0-4F7E-B90E-A7D0A94413B8";
    }
}
