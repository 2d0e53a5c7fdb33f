/*
 * Reports accesses to the XmlEncRSA15Url field declared on
 * System.Security.Cryptography.Xml.EncryptedXml. Every field access in a function body is resolved
 * to its field metadata. The simple name and the enclosing type's name must both match exactly,
 * and matching accesses are collected and returned by matchBodyIRNode.
 */
package cn.com.solbevel.java.structural.impl;

import cn.com.solbevel.java.structural.StructuralMatch;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRFieldAccess;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.metadata.FieldMeta;
import cn.com.solbevel.scan.metadata.TypeMeta;

import java.util.ArrayList;
import java.util.List;

public class InadequateRSAPaddingAnalyzer_R1 extends StructuralMatch {

    private class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {

        private List<IRNode> nodeList = new ArrayList<>();

        public List<IRNode> getNodeList() {
            return nodeList;
        }

        @Override
        public Object visit(IRFieldAccess irFieldAccess, Object data) {

            matchFieldAccess(irFieldAccess);

            super.defaultVisit(irFieldAccess, data);

            return null;
        }

        /**
         * Tests the field name first, then the enclosing type.
         */
        private void matchFieldAccess(IRFieldAccess irFieldAccess) {
            if (irFieldAccess == null) return;

            FieldMeta fieldMeta = irFieldAccess.getFieldResolution();

            //XmlEncRSA15Url
            if (!"XmlEncRSA15Url".equals(fieldMeta.getSimpleName())) return;

            // 字段所属的class为System.Security.Cryptography.Xml.EncryptedXml
            TypeMeta typeMeta = fieldMeta.getEnclosingType();
            if (typeMeta == null) return;
            // The enclosing type is compared by full name with no super-type lookup, so a field of
            // that name on another type is ignored.
            if (!"System.Security.Cryptography.Xml.EncryptedXml".equals(getTypeMetaName(typeMeta)))
                return;

            // 漏洞节点为该IRFieldAccess
            nodeList.add(irFieldAccess);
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
        return "B3B338EE-B943-461B-A8A7-50A1D2573C53";
    }

}
