/*
 * Reports calls tied to System.Security.Cryptography.Xml.EncryptionMethod (constructors, "init^"
 * or set_KeyAlgorithm) whose first argument resolves to one of three XML encryption algorithm URIs
 * for DES-CBC, Triple DES-CBC or Triple DES key wrap. The argument is tested first as a whole
 * constant and then through partialConstantValues. Each match appends the call to a list owned by
 * the visitor, and matchBodyIRNode returns that list.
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
import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 存在使用弱加密方式的代码
 */
public class WeakEncryptionAnalyzer_R3 extends StructuralMatch {
    private class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {
        public List<IRFunCall> getFunCalls() {
            return funCalls;
        }

        private List<IRFunCall> funCalls = new ArrayList<>();

        @Override
        public Object visit(IRFunCall node, Object data) {
            matchFunCall(node);
            // Children are visited after the check so that calls nested in this call's arguments
            // are tested too.
            super.defaultVisit(node, data);
            return null;
        }

        private void matchFunCall(IRFunCall funCall) {
            if (funCall == null) {
                return;
            }
            FunMeta funMeta = funCall.getPrimaryFunResolution();
            if (funMeta == null) {
                return;
            }

            // A call goes on if it is a constructor of any type or if its simple name is one of
            // the two listed; the type check below then narrows constructors to EncryptionMethod.
            if (!funMeta.isConstructor() &&
                    !Arrays.asList("init^", "set_KeyAlgorithm")
                            .stream().anyMatch(n -> n.equals(funMeta.getSimpleName()))) {
                return;
            }
//            System.Security.Cryptography.Xml.EncryptionMethod	public EncryptionMethod();
//            System.Security.Cryptography.Xml.EncryptionMethod	public EncryptionMethod(string algorithm);
//            System.Security.Cryptography.Xml.EncryptionMethod set_KeyAlgorithm(string value);

//            Suppose the function invocation comes from  EncryptionMethod
            TypeMeta typeMeta = funMeta.getEnclosingType();
            if (!WeakEncryptionAnalyzer_R3.superTypeMetasContains(typeMeta, "System.Security.Cryptography.Xml.EncryptionMethod"))
                return;

            List<IRExpression> args = getRealArglist(funCall);
            // The parameterless EncryptionMethod constructor leaves this list empty, so it is
            // never reported.
            if (args.isEmpty()) {
                return;
            }

            IRExpression expression = args.get(0);
            ConstantValue constantValue = expression.getConstantValue();
            // Without a whole constant value the partial check below is skipped as well.
            if (constantValue == null) {
                return;
            }
            // A hit here does not return, so the partial check still runs and the same call can be
            // added a second time.
            if (constantValue.matchesValueFromRule("http://www.w3.org/2001/04/xmlenc#des-cbc")
                    || constantValue.matchesValueFromRule("http://www.w3.org/2001/04/xmlenc#tripledes-cbc")
                    || constantValue.matchesValueFromRule("http://www.w3.org/2001/04/xmlenc#kw-tripledes")) {
                funCalls.add(funCall);
            }
            // check partial
            List<ConstantValue> partialConstantValues = partialConstantValues(expression);
            // CollectionUtils.isEmpty treats null and an empty list alike, so either one ends the
            // check.
            if (CollectionUtils.isEmpty(partialConstantValues))
                return;
            // A single partial value matching any of the same three URIs is enough to report the
            // call.
            if (partialConstantValues.stream().anyMatch(c ->
                    c.matchesValueFromRule("http://www.w3.org/2001/04/xmlenc#des-cbc")
                            || c.matchesValueFromRule("http://www.w3.org/2001/04/xmlenc#tripledes-cbc")
                            || c.matchesValueFromRule("http://www.w3.org/2001/04/xmlenc#kw-tripledes"))) {
                funCalls.add(funCall);
            }
        }
    }

    @Override
    public List<? extends IRNode> matchBodyIRNode(IRFunDecl funDecl) {
        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        funDecl.accept(myNSTVisitorAdapter, null);
        return myNSTVisitorAdapter.getFunCalls();
    }

    @Override
    public String getRuleID() {
        return "3E6A1021-567C-40D6-85A4-F3AAAAF5CDEE";
    }
}
