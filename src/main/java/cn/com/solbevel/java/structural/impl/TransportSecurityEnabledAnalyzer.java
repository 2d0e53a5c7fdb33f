/*
 * Reports calls to set_Mode on types matched by PATTERN_CLASS when the first real argument is the
 * constant enumerator Transport of an enum matched by PATTERN_TYPE. The visitor checks each call,
 * then descends, so nested calls are also seen. matchBodyIRNode returns the calls collected for
 * one function body. The checks run from name to owning type to argument, and any failed step
 * drops the call.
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
import java.util.regex.Pattern;

public class TransportSecurityEnabledAnalyzer extends StructuralMatch {

    /**
     * Tested by superTypeMetasMatches against the setter's owning type.
     */
    private static final Pattern PATTERN_CLASS       = Pattern.compile("System\\.ServiceModel\\.(BasicHttpSecurity|WSHttpSecurity|NetMsmqSecurity)");
    /**
     * Tested with matches() against the whole name of the argument's enum type, e.g.
     * System.ServiceModel.SecurityMode passes while a name with an extra suffix does not.
     */
    private static final Pattern PATTERN_TYPE        = Pattern.compile("System\\.ServiceModel\\.(BasicHttpSecurityMode|SecurityMode|NetMsmqSecurityMode)");


    private class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {
        private List<IRNode> nodeList = new ArrayList<>();

        public List<IRNode> getNodeList() {
            return nodeList;
        }

        @Override
        public Object visit(IRFunCall funCall, Object data) {
            matchFunCall(funCall);
            super.defaultVisit(funCall, data);
            return null;
        }

        private void matchFunCall(IRFunCall irFunCall) {
            if (irFunCall == null) {
                return;
            }
            // Calls without a resolved target function are skipped.
            FunMeta funMeta = irFunCall.getPrimaryFunResolution();
            if (funMeta == null) {
                return;
            }
            if (!"set_Mode".equals(funMeta.getSimpleName())) {
                return;
            }
            TypeMeta typeMeta = funMeta.getEnclosingType();
            if (typeMeta == null) {
                return;
            }

            if (!superTypeMetasMatches(typeMeta, PATTERN_CLASS)) {
                return;
            }

            List<IRExpression> args = getRealArglist(irFunCall);
            // Only the first real argument is inspected; a call without one is skipped.
            if (args.isEmpty()) {
                return;
            }

            IRExpression expression = args.get(0);
            ConstantValue constantValue = expression.getConstantValue();
            if (constantValue == null) {
                return;
            }
            // Only an enum constant carries the type and enumerator name checked below.
            if (!(constantValue instanceof EnumConstant)) {
                return;
            }

            Type enumType = ((EnumConstant) constantValue).getEnumType();
            if (enumType == null) {
                return;
            }

            if (!PATTERN_TYPE.matcher(getTypeName(enumType)).matches()) {
                return;
            }

            // Exact, case-sensitive comparison of the enumerator name.
            if (!"Transport".equals(((EnumConstant) constantValue).getEnumeratorName())) {
                return;
            }

            nodeList.add(irFunCall);
        }
    }



    @Override
    public List<? extends IRNode> matchBodyIRNode(IRFunDecl funDecl) {
        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        funDecl.accept(myNSTVisitorAdapter, null);
        return myNSTVisitorAdapter.getNodeList();
    }

    @Override
    public String getRuleID() {
        return "26B3A6B4-24E4-494C-A8AE-1273C4F92C0A";
    }
}
