/*
 * Reports calls that set an XML encryption method to the rule's RSA algorithm URI. For each call
 * in a function body, matchFunCall requires a resolved target on a type whose supers include
 * EncryptionMethod. That target must be a constructor, an init^ method or the set_KeyAlgorithm
 * setter. It then checks the first real argument against the URI, and records the call when the
 * argument's single constant, or any value in its set of possible constants, matches.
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

public class InadequateRSAPaddingAnalyzer_R2 extends StructuralMatch {

    @Override
    public List<? extends IRNode> matchBodyIRNode(IRFunDecl irFunDecl) {
        MyNSTVisitorAdapter visitor = new MyNSTVisitorAdapter();
        irFunDecl.accept(visitor, null);
        // The returned list is typed as function calls, since only IRFunCall nodes are ever added.
        return visitor.getFunCalls();
    }

    @Override
    public String getRuleID() {
        return "021A8CB3-3E8C-41B1-BB6F-E2F9F4AE5027";
    }

    private class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {
        public List<IRFunCall> getFunCalls() {
            return funCalls;
        }

        private List<IRFunCall> funCalls = new ArrayList<>();

        @Override
        public Object visit(IRFunCall irFunCall, Object data) {
            matchFunCall(irFunCall);

            super.defaultVisit(irFunCall, data);
            return null;
        }

        private void matchFunCall(IRFunCall irFunCall) {
            if (irFunCall == null) return;

            // 找到函数走向
            FunMeta funMeta = irFunCall.getPrimaryFunResolution();
            if (funMeta == null) return;

            //构造方法、init^、set_KeyAlgorithm 都会设置EncryptionMethod的算法
            if (!funMeta.isConstructor()
                    && !"init^".equals(funMeta.getSimpleName())
                    && !"set_KeyAlgorithm".equals(funMeta.getSimpleName())) return;

            // funcall所属的class，是继承的System.Security.Cryptography.Xml.EncryptionMethod
            TypeMeta typeMeta = funMeta.getEnclosingType();
            if (!superTypeMetasContains(typeMeta, "System.Security.Cryptography.Xml.EncryptionMethod")) return;

            // Calls with no real arguments cannot carry the algorithm and are skipped.
            List<IRExpression> args = getRealArglist(irFunCall);
            if (args.isEmpty()) return;
            IRExpression irExpression = args.get(0);

            ConstantValue constantValue = irExpression.getConstantValue();
            // The set of possible values below is consulted even when no single constant was
            // found.

            // argument must equals http://www.w3.org/2001/04/xmlenc#rsa-1_5
            if (constantValue != null && constantValue.matchesValueFromRule("http://www.w3.org/2001/04/xmlenc#rsa-1_5"))
                funCalls.add(irFunCall);

            // A match on any one possible value is enough; a missing or empty set ends the check.
            Set<ConstantValue> constantValues = irExpression.getConstantValues();

            if (constantValues == null || constantValues.isEmpty()) return;
            if (constantValues.stream().anyMatch(c -> c.matchesValueFromRule("http://www.w3.org/2001/04/xmlenc#rsa-1_5")))
                funCalls.add(irFunCall);

        }
    }
}
