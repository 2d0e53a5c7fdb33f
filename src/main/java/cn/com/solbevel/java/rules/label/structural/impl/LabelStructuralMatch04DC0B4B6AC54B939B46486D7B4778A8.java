/*
 * Labels as "JMXBean" each type that may reach the first argument of a registerMBean call made on
 * an MBeanServer type. match walks a function declaration with the inner visitor and passes
 * LabelAccess as the visit data. The visitor then checks every call node it meets.
 */
package cn.com.solbevel.java.rules.label.structural.impl;

import cn.com.solbevel.java.rules.LabelRule;
import cn.com.solbevel.java.rules.label.LabelAccess;
import cn.com.solbevel.java.rules.label.structural.LabelStructuralMatch;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;

import java.util.List;
import java.util.Set;

public class LabelStructuralMatch04DC0B4B6AC54B939B46486D7B4778A8 extends LabelStructuralMatch {

    public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {
        @Override
        public Object visit(IRFunCall funCall, Object data) {
            // Checks this call before descending, so calls nested in its receiver or arguments are
            // checked too.
            match(funCall, (LabelAccess) data);
            super.defaultVisit(funCall, data);
            return null;
        }

        public void match(IRFunCall funCall, LabelAccess labelAccess) {
            FunMeta funMeta = funCall.getPrimaryFunResolution();
            if (funMeta == null) return;

            String funMetaName = funMeta.getSimpleName();
            if (!"registerMBean".equals(funMetaName)) {
                return;
            }

            TypeMeta typeMeta = funMeta.getEnclosingType();
            if (typeMeta == null) {
                return;
            }
            // Only the simple name was compared above, so this supertype test is what separates
            // MBeanServer's registerMBean from other methods of that name.
            if (!superTypeMetasContains(typeMeta, "javax.management.MBeanServer")) return;

            List<IRExpression> realArglist = getRealArglist(funCall);
            // A call with no arguments gives nothing to label.
            if (realArglist.isEmpty()) return;

            IRExpression irExpression = realArglist.get(0);
            Set<Type> reachingTypes = irExpression.getReachingTypes(true);
            if (reachingTypes == null) return;

            // 依次为每个TypeMeta节点设定当前Label，遇到空的Type或TypeMeta则直接返回
            for (Type type : reachingTypes) {
                // Set iteration order decides which types were already labelled when a null ends
                // the method.
                if (type == null) return;

                TypeMeta typeMeta2 = type.getTypeMeta();
                if (typeMeta2 == null) return;

                setLabel(labelRule, labelAccess, typeMeta2, "JMXBean");
            }

        }

    }

    @Override
    public void match(IRFunDecl funDecl, LabelAccess labelAccess) {
        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        // The second argument becomes the data that the visitor casts back to LabelAccess.
        funDecl.accept(myNSTVisitorAdapter, labelAccess);
    }

    public LabelStructuralMatch04DC0B4B6AC54B939B46486D7B4778A8() {
        this.labelRule = new LabelRule("D19CA0E2-2B04-4D5A-A186-02C6E3E5FB99");
    }
}
