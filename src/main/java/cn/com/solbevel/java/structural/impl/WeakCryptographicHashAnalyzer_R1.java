/*
 * Flags assignments of a weak XML signature method. Each call resolved to set_SignatureMethod on a
 * type with SignedInfo among its supertypes is checked for a first argument whose constant equals
 * the rule's RSA-SHA1 signature URI. matchBodyIRNode runs one visitor per function declaration and
 * returns the collected calls.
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
import java.util.Set;

/**
 * <pre>
 * <b>弱散列函数</b>
 *  1) 建议开发者采用HMAC-SHA256, RSA-SHA256, ECDSA-SHA256等。
 * </pre>
 */
public class WeakCryptographicHashAnalyzer_R1 extends StructuralMatch {
    private class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {
        public List<IRFunCall> getFunCalls() {
            return funCalls;
        }

        private List<IRFunCall> funCalls = new ArrayList<>();

        @Override
        public Object visit(IRFunCall irFunCall, Object arg) {
            //если работаем с методом, то...
            matchFunCall(irFunCall);
            // Children are visited after the match, so calls nested inside arguments are checked
            // too.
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
            if (!"set_SignatureMethod".equals(funMeta.getSimpleName())) {
                return;
            }
            //и в нужном типе
            TypeMeta typeMeta = funMeta.getEnclosingType();
            if (!superTypeMetasContains(typeMeta, "System.Security.Cryptography.Xml.SignedInfo")) {
                return;
            }
            // Only the first real argument, the value being assigned, is examined; a call with no
            // arguments is ignored.
            List<IRExpression> args = getRealArglist(irFunCall);
            if (args.isEmpty()) {
                return;
            }
            IRExpression argExpression = args.get(0);
            ConstantValue cv = argExpression.getConstantValue();
            //validations
            if (cv == null) {
                return;
            }
            //если аргумент конкретен, то надо просто проверить нужное значение
            if (cv.matchesValueFromRule("http://www.w3.org/2000/09/xmldsig#rsa-sha1")) {
                funCalls.add(irFunCall);
            }
            //но так же может быть, что у нас известно много значение для аргумента. в таком случае, надо проверить их все
            Set<ConstantValue> cvs = argExpression.getConstantValues();
            if (cvs == null || cvs.isEmpty()) {
                return; //nothing found; OK
            }
            if (cvs.stream().anyMatch(it -> it.matchesValueFromRule("http://www.w3.org/2000/09/xmldsig#rsa-sha1"))) {
                funCalls.add(irFunCall);
            }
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
        return "38B4F53C-9B43-42F7-8BD0-1FB5A43D02D3";
    }
}
