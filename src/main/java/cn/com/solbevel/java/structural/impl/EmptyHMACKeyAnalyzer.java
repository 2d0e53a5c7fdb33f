/*
 * Reports constructor calls, or calls resolved to a member named init^, on types whose super types
 * include System.Security.Cryptography.HMAC, when the first argument's constant value passes
 * matchesValueFromRule with the rule value given here. matchBodyIRNode walks one function body
 * with a new visitor and returns the calls that pass every check, in visit order.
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

public class EmptyHMACKeyAnalyzer extends StructuralMatch {

    private class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {

        public List<IRFunCall> getFunCalls() {
            return funCalls;
        }

        private List<IRFunCall> funCalls = new ArrayList<IRFunCall>();

        @Override
        public Object visit(IRFunCall node, Object data) {
            matchFunCall(node);
            super.defaultVisit(node, data);
            return null;
        }

        private void matchFunCall(IRFunCall funCall) {
            if (funCall == null) {
                return;
            }

            // Only resolved calls are examined, because the constructor test and the type test
            // both read the resolved member's metadata.
            FunMeta funMeta = funCall.getPrimaryFunResolution();
            if (funMeta == null) {
                return;
            }

            // Either a real constructor or a member with the simple name init^ qualifies; any
            // other method on an HMAC type is ignored.
            if (!funMeta.isConstructor() && !"init^".equals(funMeta.getSimpleName())) {
                return;
            }

            TypeMeta typeMeta = funMeta.getEnclosingType();
            // The declaring type is tested through its super types by name, not only through its
            // own name.
            if (!superTypeMetasContains(typeMeta, "System.Security.Cryptography.HMAC")) {
                return;
            }

            List<IRExpression> args = getRealArglist(funCall);
            if (args.isEmpty()) {
                return;
            }

            // Only the first argument is inspected, so further arguments never affect the result.
            IRExpression expression = args.get(0);
            ConstantValue constantValue = expression.getConstantValue();
            // A key with no constant value, such as one read at run time, is not reported.
            if (constantValue == null) {
                return;
            }

            if (!constantValue.matchesValueFromRule("")) {
                return;
            }

            funCalls.add(funCall);
        }
    }

    @Override
    public List<? extends IRNode> matchBodyIRNode(IRFunDecl funDecl) {
        EmptyHMACKeyAnalyzer.MyNSTVisitorAdapter myNSTVisitorAdapter = new EmptyHMACKeyAnalyzer.MyNSTVisitorAdapter();
        funDecl.accept(myNSTVisitorAdapter, null);
        return myNSTVisitorAdapter.getFunCalls();
    }

    @Override
    public String getRuleID() {
        return "C6245E1C-4BF9-4E71-8B34-D1482A09B63C";
    }
}
