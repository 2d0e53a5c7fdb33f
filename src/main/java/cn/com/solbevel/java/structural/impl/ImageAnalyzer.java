/*
 * Reports calls that set a chart's ImageStorageMode to UseImageLocation. For each call in a
 * function body, matchFunCall resolves its primary target and requires three things: the setter
 * name, an enclosing type that has the Chart type among its supers, and a first real argument that
 * is an enum constant of the ImageStorageMode type naming UseImageLocation. Calls passing every
 * test are collected and returned.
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

public class ImageAnalyzer extends StructuralMatch {

    private class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {

        private List<IRNode> nodeList = new ArrayList<>();

        public List<IRNode> getNodeList() {
            return nodeList;
        }

        @Override
        public Object visit(IRFunCall irFunCall, Object data) {

            matchFunCall(irFunCall);

            super.defaultVisit(irFunCall, data);
            return null;
        }

        /**
         * Each check returns early on failure, so the call is added only when all of them hold.
         */
        private void matchFunCall(IRFunCall irFunCall) {
            if (irFunCall == null) return;

            // Calls with no resolved target cannot be checked and are skipped.
            FunMeta funMeta = irFunCall.getPrimaryFunResolution();
            if (funMeta == null) return;

            //set_ImageStorageMode
            if (!"set_ImageStorageMode".equals(funMeta.getSimpleName())) return;

            // funcall所属的class，继承System.Web.UI.DataVisualization.Charting.Chart
            TypeMeta typeMeta = funMeta.getEnclosingType();
            if (typeMeta == null) return;
            if (!superTypeMetasContains(typeMeta, "System.Web.UI.DataVisualization.Charting.Chart")) return;


            List<IRExpression> args = getRealArglist(irFunCall);
            if (args.isEmpty()) return;
            // The setter's value is taken as the first real argument.
            IRExpression thisExpression = args.get(0);
            ConstantValue constantValue = thisExpression.getConstantValue();

            // 在传入的参数里面，查找枚举成员为UseImageLocation的枚举值，即：System.Web.UI.DataVisualization.Charting.ImageStorageMode.UseImageLocation
            if (constantValue == null || !(constantValue instanceof EnumConstant)) return;
            Type type = ((EnumConstant) constantValue).getEnumType();
            // Both the enum's type name and the enumerator name must match; an enumerator named
            // UseImageLocation in another enum is not enough.
            if ((type == null) || !"System.Web.UI.DataVisualization.Charting.ImageStorageMode".equals(getTypeName(type)))
                return;
            if (!"UseImageLocation".equals(((EnumConstant) constantValue).getEnumeratorName())) return;

            // 漏洞节点为该IRFunCall
            nodeList.add(irFunCall);
        }
    }

    @Override
    public List<? extends IRNode> matchBodyIRNode(IRFunDecl irFunDecl) {
        MyNSTVisitorAdapter visitor = new MyNSTVisitorAdapter();
        irFunDecl.accept(visitor, null);
        return visitor.getNodeList();
    }

    @Override
    public String getRuleID() {
        return "58F590D5-7ADE-4986-8934-BEFBAD77A99F";
    }
}
