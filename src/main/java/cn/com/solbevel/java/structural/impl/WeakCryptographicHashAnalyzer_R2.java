/*
 * Flags selection of MD5 or SHA1 through HashAlgorithmName. visit applies two independent tests to
 * every call before descending into its children. matchFunCall catches reads of the static
 * properties whose getters are get_MD5 and get_SHA1. matchFunCall2 catches construction of a
 * HashAlgorithmName from a constant name. Both require the resolved function's enclosing type to
 * have HashAlgorithmName among its supertypes, and both append to the one list that
 * matchBodyIRNode returns.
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
import java.util.regex.Pattern;

/**
 * <pre>
 *  <b>弱散列函数</b>
 *  1) 建议开发者采用SHA-256,  SHA-384,  SHA-512, SHA-3等。
 * </pre>
 */
public class WeakCryptographicHashAnalyzer_R2 extends StructuralMatch {
    /**
     * matches() needs the whole simple name: get_MD5 and get_SHA1 match, while get_SHA256 and
     * get_SHA1Managed do not.
     */
    private static final Pattern PATTERN_FUNCTION = Pattern.compile("get_(MD5|SHA1)");

    private class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {
        public List<IRFunCall> getFunCalls() {
            return funCalls;
        }

        private List<IRFunCall> funCalls = new ArrayList<>();

        @Override
        public Object visit(IRFunCall irFunCall, Object arg) {
            //если работаем с методом, то...
            matchFunCall(irFunCall);
            matchFunCall2(irFunCall);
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
            if (!PATTERN_FUNCTION.matcher(funMeta.getSimpleName()).matches()) {
                return;
            }
            //и в нужном типе
            TypeMeta typeMeta = funMeta.getEnclosingType();
            if (!superTypeMetasContains(typeMeta, "System.Security.Cryptography.HashAlgorithmName")) {
                return;
            }
            funCalls.add(irFunCall);
        }

        private void matchFunCall2(IRFunCall irFunCall) {
            if (irFunCall == null) {
                return;
            }
            FunMeta funMeta = irFunCall.getPrimaryFunResolution();
            if (funMeta == null) {
                return;
            }
            //с нужным именем
            if (!funMeta.isConstructor() && !"init^".equals(funMeta.getSimpleName())) {
                return;
            }
            //и в нужном типе
            TypeMeta typeMeta = funMeta.getEnclosingType();
            if (!superTypeMetasContains(typeMeta, "System.Security.Cryptography.HashAlgorithmName")) {
                return;
            }
            // Only the first real argument, the algorithm name, is inspected; a call with no
            // arguments is not flagged.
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
            if (cv.matchesValueFromRule("SHA1") || cv.matchesValueFromRule("MD5")) {
                funCalls.add(irFunCall);
            }
            //но так же может быть, что у нас известно много значение для аргумента. в таком случае, надо проверить их все
            Set<ConstantValue> cvs = argExpression.getConstantValues();
            if (cvs == null || cvs.isEmpty()) {
                return; //nothing found; OK
            }
            if (cvs.stream().anyMatch(it -> it.matchesValueFromRule("MD5") || it.matchesValueFromRule("SHA1"))) {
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
        return "A42044EA-6F3A-4E62-9856-0ED5A19698DE";
    }
}
