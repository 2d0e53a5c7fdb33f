/*
 * Reports set_SslProtocols calls, on a type that superTypeMetasContains relates to
 * System.Net.Http.HttpClientHandler, whose first argument is a
 * System.Security.Authentication.SslProtocols value named Ssl2, Ssl3 or Tls. The argument's
 * constant value is tested directly as an enum constant and, when it is an IROpExp, through the
 * constant values of each operand. matchEnumConstant holds the test both paths share, and
 * matchBodyIRNode returns the calls one visitor collects over one function.
 */
package cn.com.solbevel.java.structural.impl;

import cn.com.solbevel.java.structural.StructuralMatch;
import cn.com.solbevel.scan.analyzer.constants.ConstantValue;
import cn.com.solbevel.scan.analyzer.constants.EnumConstant;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.nodes.IROpExp;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.TypeMeta;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * 存在使用弱SSL协议的代码
 */
public class WeakSSLProtocolAnalyzer extends StructuralMatch {
    /**
     * Whole-name match: "Tls" is reported, while "Tls11", "Tls12" or "None" are not.
     */
    private static final Pattern PATTERN_SSL = Pattern.compile("Ssl2|Ssl3|Tls");

    private class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {
        public List<IRFunCall> getFunCalls() {
            return funCalls;
        }

        private List<IRFunCall> funCalls = new ArrayList<>();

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
            FunMeta funMeta = funCall.getPrimaryFunResolution();
            if (funMeta == null) {
                return;
            }

            // public System.Security.Authentication.SslProtocols SslProtocols
            // { get; set; }
            if (!"set_SslProtocols".equals(funMeta.getSimpleName())) {
                // Only the property setter is checked, so reads of SslProtocols are ignored.
                return;
            }
            // Suppose the function invocation comes from  HttpClientHandler
            TypeMeta typeMeta = funMeta.getEnclosingType();
            if (!WeakSSLProtocolAnalyzer.superTypeMetasContains(
                    typeMeta, "System.Net.Http.HttpClientHandler"))
                return;

            List<IRExpression> args = getRealArglist(funCall);
            if (args.isEmpty()) {
                return;
            }
            IRExpression expression = args.get(0);
            ConstantValue constantValue = expression.getConstantValue();
            if (constantValue == null) {
                // With no constant value, neither the direct test nor the operand test can run.
                return;
            }
            // EnumConstant
            if (matchEnumConstant(constantValue)) {
                funCalls.add(funCall);
            }
            // Both tests run without returning in between, so the call is added once for each test
            // that passes.
            if (constantValue instanceof IROpExp) {
                IRExpression left = ((IROpExp) constantValue).getLhs();
                IRExpression right = ((IROpExp) constantValue).getRhs();
                // Either operand is enough: an operand holding the Ssl3 enumerator reports the
                // call even if the other operand holds Tls12.
                if (matchIROpExp(left) || matchIROpExp(right)) {
                    funCalls.add(funCall);
                }
            }
        }

        /**
         * The operand must first have a single constant value; it then returns true if any value
         * in its getConstantValues set passes matchEnumConstant, and null or empty at any step
         * gives false.
         */
        private boolean matchIROpExp(IRExpression expression) {
            if (expression == null) {
                return false;
            }
            ConstantValue constantValue = expression.getConstantValue();
            if (constantValue == null) {
                return false;
            }
            Set<ConstantValue> constantValues = expression.getConstantValues();
            if (constantValues == null || constantValues.isEmpty()) {
                return false;
            }
            return constantValues.stream().anyMatch(c -> matchEnumConstant(c));
        }

        // EnumConstant
        private boolean matchEnumConstant(ConstantValue constantValue) {
            // All three conditions must hold: the value is an EnumConstant, its enum type's name
            // is exactly System.Security.Authentication.SslProtocols, and its enumerator name
            // fully matches PATTERN_SSL.
            if (!(constantValue instanceof EnumConstant)) {
                return false;
            }
            if (!"System.Security.Authentication.SslProtocols".equals(
                    getTypeName(((EnumConstant) constantValue).getEnumType()))) {
                return false;
            }
            if (!PATTERN_SSL.matcher(
                    ((EnumConstant) constantValue).getEnumeratorName()).matches()) {
                return false;
            }
            return true;
        }
    }

    @Override
    public List<? extends IRNode> matchBodyIRNode(IRFunDecl funDecl) {
        // A new visitor for each declaration keeps the returned list limited to that function's
        // calls.
        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        funDecl.accept(myNSTVisitorAdapter, null);
        return myNSTVisitorAdapter.getFunCalls();
    }

    @Override
    public String getRuleID() {
        return "E6A8FF74-03EF-4F49-A6B7-369D6C0A6095";
    }
}
