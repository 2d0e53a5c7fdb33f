/*
 * Labels each BinaryFormatter-typed field whose set_Binder is called inside a function, using the
 * label "Binary_serialization_binder_set". match runs the inner visitor over the declaration,
 * which collects the resolved FieldMeta of every qualifying call. It then writes one label per
 * collected entry.
 */
package cn.com.solbevel.java.rules.label.structural.impl;

import cn.com.solbevel.java.rules.LabelRule;
import cn.com.solbevel.java.rules.label.LabelAccess;
import cn.com.solbevel.java.rules.label.structural.LabelStructuralMatch;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFieldAccess;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.metadata.FieldMeta;
import cn.com.solbevel.scan.metadata.Type;

import java.util.ArrayList;
import java.util.List;

public class LabelStructuralMatch8A5EDA6743104D6A9552B9537465910E extends LabelStructuralMatch {

    @Override
    public void match(IRFunDecl funDecl, LabelAccess labelAccess) {
        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        // No data is needed because the visitor stores its results in its own list.
        funDecl.accept(myNSTVisitorAdapter, null);

        List<FieldMeta> fieldAccesses = myNSTVisitorAdapter.getFieldAccesses();
        for (FieldMeta fieldMeta : fieldAccesses) {
            setLabel(labelRule, labelAccess, fieldMeta, "Binary_serialization_binder_set");
        }
    }


    public LabelStructuralMatch8A5EDA6743104D6A9552B9537465910E() {
        this.labelRule = new LabelRule("8A5EDA67-4310-4D6A-9552-B9537465910E");
    }

    public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {

        public List<FieldMeta> getFieldAccesses() {
            return fieldAccesses;
        }

        /**
         * Filled in visit order; a field whose binder is set twice appears twice and gets setLabel
         * twice.
         */
        List<FieldMeta> fieldAccesses = new ArrayList<>();

        @Override
        public Object visit(IRFunCall node, Object data) {

            // Compared against the call's own name, not a resolved FunMeta. A call that fails this
            // or a later check returns without defaultVisit, so nothing beneath it is visited
            // here.
            if (!"set_Binder".equals(node.getName()))
                return null;

            IRExpression funCallInstance = getFunCallInstance(node);

            // Only a receiver that is a field access qualifies; a receiver of any other node kind
            // is ignored.
            if (funCallInstance == null || !(funCallInstance instanceof IRFieldAccess))
                return null;

            IRFieldAccess fieldAccess = (IRFieldAccess) funCallInstance;
            FieldMeta fieldResolution = fieldAccess.getFieldResolution();

            Type type = fieldResolution.getType();
            String typeName = getTypeName(type);
            if (!"System.Runtime.Serialization.Formatters.Binary.BinaryFormatter".equals(typeName))
                return null;
            fieldAccesses.add(fieldResolution);

            super.defaultVisit(node, data);
            return null;
        }
    }

}
