/*
 * Collects reads of the EncryptedXml fields XmlEncDESUrl, XmlEncTripleDESUrl and
 * XmlEncTripleDESKeyWrapUrl from one function body, checking each field access node and then its
 * children.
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

import org.apache.commons.lang3.StringUtils;

/**
 * 存在使用弱加密方式的代码
 */
public class WeakEncryptionAnalyzer_R2 extends StructuralMatch {
    private class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {
        // return data
        private List<IRNode> nodeList = new ArrayList<>();

        public List<IRNode> getNodeList() {
            return nodeList;
        }

        @Override
        public Object visit(IRFieldAccess irFieldAccess, Object data) {
            matchFieldAccess(irFieldAccess);
            // Children are visited after the check so that nested field accesses are also tested.
            super.defaultVisit(irFieldAccess, data);
            return null;
        }

        private void matchFieldAccess(IRFieldAccess irFieldAccess) {
            if (irFieldAccess == null) {
                return;
            }
            // The regex below must match the whole simple name, so only those three field names
            // pass; for example "XmlEncDESUrl" passes and "XmlEncAES128Url" does not.
            FieldMeta fieldMeta = irFieldAccess.getFieldResolution();
            // XmlEncDESUrl
            if (StringUtils.isNotEmpty(fieldMeta.getSimpleName())&&
                    fieldMeta.getSimpleName().matches("XmlEnc(DES|TripleDES|TripleDESKeyWrap)Url")) {
                TypeMeta typeMeta = fieldMeta.getEnclosingType();
                if (typeMeta == null) {
                    // With no owning type the field cannot be tied to EncryptedXml.
                    return;
                }
                // System.Security.Cryptography.Xml.EncryptedXml
                if (!"System.Security.Cryptography.Xml.EncryptedXml".equals(getTypeMetaName(typeMeta))) {
                    // The owning type's name must equal this string exactly; no supertype lookup
                    // is done here.
                    return;
                }
                nodeList.add(irFieldAccess);
            }
        }
    }

    @Override
    public List<? extends IRNode> matchBodyIRNode(IRFunDecl funDecl) {
        // Each call builds a fresh visitor, so matches from one function never appear in another
        // function's list.
        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        funDecl.accept(myNSTVisitorAdapter, null);
        return myNSTVisitorAdapter.getNodeList();
    }

    @Override
    public String getRuleID() {
        return "1FFEB41F-45E0-425C-91CA-2192435438E7";
    }
}
