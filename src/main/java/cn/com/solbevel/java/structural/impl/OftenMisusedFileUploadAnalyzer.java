/*
 * Within one function body, collects variable declarations whose written type has the unique name
 * System.Web.HttpPostedFileBase. The enclosing function's return type must have
 * System.Web.Mvc.ActionResult among its supertypes, and the function's declaring type must have
 * System.Web.Mvc.Controller among them. A new visitor per function tests each IRVarDecl before
 * super.visit walks its children, and its list is returned.
 */
package cn.com.solbevel.java.structural.impl;

import cn.com.solbevel.java.structural.StructuralMatch;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;

import java.util.ArrayList;
import java.util.List;

public class OftenMisusedFileUploadAnalyzer extends StructuralMatch {

    private class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {

        private List<IRVarDecl> varDeclList = new ArrayList<>();

        public List<IRVarDecl> getVarDeclList() {
            return varDeclList;
        }

        @Override
        public Object visit(IRVarDecl node, Object data) {
            matchIRVarDecl(node);
            super.visit(node, data);
            return null;
        }

        /**
         * The function checked is the one reported by the declaration's own getEnclosingFunDecl,
         * not the argument passed to matchBodyIRNode.
         */
        private void matchIRVarDecl(IRVarDecl node) {
            if (node == null) {
                return;
            }

            //var declaration should in function declaration "enclosingFunDecl"
            IRFunDecl enclosingFunDecl = node.getEnclosingFunDecl();

            //function declaration should have a metadata "funMeta"
            FunMeta metaData = enclosingFunDecl.getMetaData();
            if (metaData == null) {
                return;
            }

            //funMeta should have a field call "enclosingType"
            TypeMeta enclosingType = metaData.getEnclosingType();

            Type typeAsWritten = node.getTypeAsWritten();
            if (typeAsWritten == null) {
                return;
            }

            // Declarations whose type cannot be resolved to metadata are skipped.
            TypeMeta typeMeta = typeAsWritten.getTypeMeta();
            if (typeMeta == null) {
                return;
            }

            // Exact, case-sensitive name comparison: only variables written with this type name
            // are collected, and a subtype with a different unique name is not.
            if (!typeMeta.getUniqueName().equals("System.Web.HttpPostedFileBase")) {
                return;
            }

            // Both remaining checks go through superTypeMetasContains: first the function's return
            // type, then its declaring type. A declaration is added only when both pass.
            if (!superTypeMetasContains(metaData.getReturnType().getTypeMeta(), "System.Web.Mvc.ActionResult")) {
                return;
            }

            if (!superTypeMetasContains(enclosingType, "System.Web.Mvc.Controller")) {
                return;
            }
            varDeclList.add(node);
        }
    }

    @Override
    public List<? extends IRNode> matchBodyIRNode(IRFunDecl funDecl) {
        // A new visitor per call keeps results from different functions apart.
        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        funDecl.accept(myNSTVisitorAdapter, null);
        return myNSTVisitorAdapter.getVarDeclList();
    }

    @Override
    public String getRuleID() {
        return "C14543FF-280E-4E9B-B423-1461EB20C7F4";
    }
}
