/*
 * Reports calls to set_Mode on a type that matches one of the classes in PATTERN_CLASS when the
 * first argument is the constant enumerator None of an enum that matches PATTERN_TYPE. A visitor
 * walks the function body, checks each call, and continues into the call's children.
 * matchBodyIRNode returns the calls that passed every check.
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

public class SecurityNotEnabledAnalyzer extends StructuralMatch {
    /**
     * Tested against the declaring type through superTypeMetasMatches, so the check does not rest
     * on the type's own name alone.
     */
    private static final Pattern PATTERN_CLASS = Pattern.compile("System\\.ServiceModel\\.(BasicHttpSecurity|WSHttpSecurity|NetMsmqSecurity)");
    /**
     * Used with matches(), so the whole name from getTypeName must fit;
     * System.ServiceModel.SecurityMode passes, but a longer or prefixed name does not.
     */
    private static final Pattern PATTERN_TYPE = Pattern.compile("System\\.ServiceModel\\.(BasicHttpSecurityMode|SecurityMode|NetMsmqSecurityMode)");

    private class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {
        private List<IRNode> nodeList = new ArrayList<>();

        public List<IRNode> getNodeList() {
            return nodeList;
        }

        @Override
        public Object visit(IRFunCall irFunCall, Object o) {
            matchFunCall(irFunCall);
            super.defaultVisit(irFunCall, o);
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
            // set_Mode is the setter form of a Mode property, so an assignment such as
            // binding.Security.Mode = ... appears here as this call.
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
            // Only the first argument from getRealArglist is inspected, and a call with none is
            // skipped.
            List<IRExpression> args = getRealArglist(irFunCall);
            if (args.isEmpty()) {
                return;
            }

            IRExpression irExpression = args.get(0);
            ConstantValue constantValue = irExpression.getConstantValue();
            // An argument whose value is not a known enum constant, such as a variable, produces
            // no report.
            if (constantValue == null || !(constantValue instanceof EnumConstant)) {
                return;
            }
            Type enumType = ((EnumConstant)constantValue).getEnumType();
            if (enumType == null) {
                return;
            }
            if (!PATTERN_TYPE.matcher(getTypeName(enumType)).matches()) {
                return;
            }
            // For example, SecurityMode.None is recorded, while SecurityMode.Transport returns
            // here.
            if (!"None".equals(((EnumConstant)constantValue).getEnumeratorName())) {
                return;
            }
            nodeList.add(irFunCall);
        }
    }
    @Override
    public List<? extends IRNode> matchBodyIRNode(IRFunDecl irFunDecl) {
        MyNSTVisitorAdapter myNSTVisitorAdapter2 = new MyNSTVisitorAdapter();
        irFunDecl.accept(myNSTVisitorAdapter2,null);
        return myNSTVisitorAdapter2.getNodeList();
    }
    @Override
    public String getRuleID() {
        return "F58308E2-33DD-4FDE-B31B-8F7B4A0CF434";
    }
}
