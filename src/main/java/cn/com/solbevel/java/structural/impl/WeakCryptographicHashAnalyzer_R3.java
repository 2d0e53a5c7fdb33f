/*
 * Flags reads of weak members of System.Messaging.HashAlgorithm. The visitor checks every field
 * access in one function declaration and keeps those whose resolved field name matches
 * PATTERN_FIELD and whose declaring type has that type among its supertypes.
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
import java.util.regex.Pattern;

/**
 * <pre>
 * <b>弱散列函数</b>
 *  1) 建议开发者采用SHA-256,  SHA-384,  SHA-512, SHA-3等
 * </pre>
 */
public class WeakCryptographicHashAnalyzer_R3 extends StructuralMatch {
    /**
     * Matched against the whole name: Md5, Md4 and Md2 match through Md.*, while the second branch
     * accepts only Sha itself, so Sha256 or Sha512 are not flagged.
     */
    private static final Pattern PATTERN_FIELD = Pattern.compile("Md.*|Sha");

    private class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {

        private List<IRFieldAccess> irFieldAccessList = new ArrayList<>();

        public List<IRFieldAccess> getIrFieldAccessList() {
            return irFieldAccessList;
        }

        @Override
        public Object visit(IRFieldAccess irFieldAccess, Object arg) {
            matchIRFieldAccess(irFieldAccess);
            // Children are visited after matching, so field accesses nested inside this one are
            // checked too.
            super.defaultVisit(irFieldAccess, arg);
            return null;
        }

        private void matchIRFieldAccess(IRFieldAccess irFieldAccess) {
            if (irFieldAccess == null) {
                return;
            }
            // The name is tested first, then the declaring type; an access whose field has no
            // enclosing type is skipped.
            FieldMeta fmeta = irFieldAccess.getFieldResolution();
            //нужное имя поля
            if (!PATTERN_FIELD.matcher(fmeta.getSimpleName()).matches()) {
                return;
            }
            //с нужным значением (принадлежность классу)
            TypeMeta anFiType = fmeta.getEnclosingType();
            if (anFiType == null) {
                return;
            }
            if (!superTypeMetasContains(anFiType, "System.Messaging.HashAlgorithm")) {
                return;
            }
            irFieldAccessList.add(irFieldAccess);
        }
    }

    @Override
    public List<? extends IRNode> matchBodyIRNode(IRFunDecl irFunDecl) {
        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        irFunDecl.accept(myNSTVisitorAdapter, null);
        return myNSTVisitorAdapter.getIrFieldAccessList();
    }

    @Override
    public String getRuleID() {
        return "036C034F-DB24-45B0-B5A0-06F3540AF910";
    }
}
