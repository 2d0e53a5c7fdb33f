/*
 * Reports calls to set_DtdProcessing on System.Xml.XmlReaderSettings, or on a type whose super
 * types, as superTypeMetasContains sees them, include it, when the first argument is the enum
 * constant System.Xml.DtdProcessing.Parse. matchBodyIRNode walks one function body with a new
 * visitor. Each visited call passes through a chain of checks in which the first failure drops it,
 * and the calls that survive are returned in visit order.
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

public class DenialOfServiceAnalyzer_R2 extends StructuralMatch {

    private class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {

        private List<IRNode> nodeList = new ArrayList<IRNode>();

        public List<IRNode> getNodeList() {
            return nodeList;
        }

        @Override
        public Object visit(IRFunCall funCall, Object data) {
            matchFunCall(funCall);
            // Calling defaultVisit after the check keeps the walk going into nested calls.
            super.defaultVisit(funCall, data);
            return null;
        }

        private void matchFunCall(IRFunCall irFunCall) {
            if (irFunCall == null) {
                return;
            }

            // Matching relies on the resolved target, so a call the scanner cannot resolve is
            // never reported.
            FunMeta funMeta = irFunCall.getPrimaryFunResolution();
            if (funMeta == null) {
                return;
            }

            if (!"set_DtdProcessing".equals(funMeta.getSimpleName())) {
                return;
            }

            TypeMeta typeMeta = funMeta.getEnclosingType();
            if (typeMeta == null) {
                return;
            }

            if (!superTypeMetasContains(typeMeta, "System.Xml.XmlReaderSettings")) {
                return;
            }

            // The value passed to the setter is the first real argument; a call with no arguments
            // is skipped.
            List<IRExpression> args = getRealArglist(irFunCall);
            if (args.isEmpty()) {
                return;
            }

            IRExpression expression = args.get(0);
            ConstantValue constantValue = expression.getConstantValue();
            // Only a known enum constant is judged; a value computed at run time yields no
            // constant and is not reported.
            if (constantValue == null || !(constantValue instanceof EnumConstant)) {
                return;
            }

            Type enumType = ((EnumConstant)constantValue).getEnumType();
            // Both the enum type and the enumerator name are checked, so a member named Parse in
            // some other enum does not match.
            if (enumType == null || !"System.Xml.DtdProcessing".equals(getTypeName(enumType))) {
                return;
            }

            if (!"Parse".equals(((EnumConstant)constantValue).getEnumeratorName())) {
                return;
            }

            nodeList.add(irFunCall);
        }
    }

    @Override
    public List<? extends IRNode> matchBodyIRNode(IRFunDecl funDecl) {
        DenialOfServiceAnalyzer_R2.MyNSTVisitorAdapter myNSTVisitorAdapter = new DenialOfServiceAnalyzer_R2.MyNSTVisitorAdapter();
        funDecl.accept(myNSTVisitorAdapter, null);
        return myNSTVisitorAdapter.getNodeList();
    }

    @Override
    public String getRuleID() {
        return "FC9D89FD-415B-4834-B22A-C5AFE410B722";
    }
}
