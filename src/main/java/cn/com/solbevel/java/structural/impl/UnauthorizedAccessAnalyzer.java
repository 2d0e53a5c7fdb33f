/*
 * Reports calls that set PrincipalPermissionMode to the enum constant None when
 * superTypeMetasContains finds ServiceAuthorizationBehavior for the owning type. The visitor
 * examines each call node, then descends into it. matchBodyIRNode returns the calls found in one
 * function body. Each check returns early, so a call is added only when every test passes.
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
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;

import java.util.ArrayList;
import java.util.List;

public class UnauthorizedAccessAnalyzer extends StructuralMatch {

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
            // The textual name is checked before resolving the call, so other calls are dropped
            // without a metadata lookup.
            if (!"set_PrincipalPermissionMode".equals(funCall.getName())) {
                return;
            }
            FunMeta funMeta = funCall.getPrimaryFunResolution();
            if (funMeta == null) {
                return;
            }
            TypeMeta typeMeta = funMeta.getEnclosingType();
            if (typeMeta == null) {
                return;
            }

            // Tested on the resolved owning type with superTypeMetasContains rather than an exact
            // name match.
            if (!superTypeMetasContains(typeMeta, "System.ServiceModel.Description.ServiceAuthorizationBehavior")) {
                return;
            }

            List<IRExpression> args = getRealArglist(funCall);
            if (args.isEmpty()) {
                return;
            }

            // Only the first real argument is inspected, and only when it has a constant value.
            IRExpression expression = args.get(0);
            ConstantValue constantValue = expression.getConstantValue();
            if (constantValue == null) {
                return;
            }
            if (!(constantValue instanceof EnumConstant)) {
                return;
            }

            Type enumType = ((EnumConstant) constantValue).getEnumType();
            if (enumType == null) {
                return;
            }

            // Exact full-name comparison of the enum type, so an enumerator named None from
            // another enum is not reported.
            if (!"System.ServiceModel.Description.PrincipalPermissionMode".equals(getTypeName(enumType))) {
                return;
            }

            if (!"None".equals(((EnumConstant) constantValue).getEnumeratorName())) {
                return;
            }

            funCalls.add(funCall);
        }
    }

    /**
     * A new visitor per call keeps results from different function bodies apart.
     */
    @Override
    public List<? extends IRNode> matchBodyIRNode(IRFunDecl funDecl) {
        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        funDecl.accept(myNSTVisitorAdapter, null);
        return myNSTVisitorAdapter.getFunCalls();
    }

    @Override
    public String getRuleID() {
        return "5AE8BD91-DAA2-4248-8D6D-55A971F2F50D";
    }
}
