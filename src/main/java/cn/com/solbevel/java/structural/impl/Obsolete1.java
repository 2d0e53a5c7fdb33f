/*
 * Reports local variable declarations in a function body whose written type is annotated
 * java.lang.Deprecated, unless enclosingTypeIsDeprecated or superTypeIsDeprecated reports true for
 * that type. matchBodyIRNode first looks up the type that declares the function. If that type is
 * deprecated, or either helper reports true for it, the result is an empty list. Otherwise a new
 * visitor walks the body, testing each declaration statement before its children, and its list is
 * returned.
 */
package cn.com.solbevel.java.structural.impl;

import cn.com.solbevel.java.structural.StructuralMatch;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRDeclStatement;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Obsolete1 extends StructuralMatch {

    public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {

        private List<IRVarDecl> varDeclList = new ArrayList<>();

        public List<IRVarDecl> getVarDeclList() {
            return varDeclList;
        }

        public boolean isObsolete(IRVarDecl varDecl) {
            if (varDecl == null) {
                return false;
            }
            String name = varDecl.getName();
            // Names starting with "~t" are never reported, whatever their type.
            if (name != null && name.startsWith("~t")) {
                return false;
            }
            Type varType = varDecl.getTypeAsWritten();

            if (varType == null) {
                return false;
            }
            // An unresolved written type yields no report, because no annotations can be checked.
            TypeMeta varTypeMeta = getTypeMeta(varType);
            if (varTypeMeta == null) {
                return false;
            }
            // When the variable's type sits inside a deprecated type, or has a deprecated
            // supertype, this rule stays silent and the variable is not reported.
            if (enclosingTypeIsDeprecated(varTypeMeta)) {
                return false;
            }
            if (superTypeIsDeprecated(varTypeMeta)) {
                return false;
            }
            return typeMetaAnnotationsContains(varTypeMeta, "java.lang.Deprecated");
        }

        @Override
        public Object visit(IRDeclStatement declStatement, Object data) {
            // Only declarations held in an IRDeclStatement are tested; IRVarDecl nodes reached in
            // other ways are not checked by this override.
            IRVarDecl varDecl = declStatement.getDecl();
            if (isObsolete(varDecl)) {
                varDeclList.add(varDecl);
            }
            super.defaultVisit(declStatement, data);
            return null;
        }
    }

    @Override
    public List<? extends IRNode> matchBodyIRNode(IRFunDecl funDecl) {
        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        // When no declaring type is found, the gate is skipped and the body is still scanned.
        TypeMeta type = getTypeMetaByIRFunDecl(funDecl);
        if (type != null) {
            if (typeMetaAnnotationsContains(type, "java.lang.Deprecated")) {
                return Collections.emptyList();
            }
            if (enclosingTypeIsDeprecated(type)) {
                return Collections.emptyList();
            }
            if (superTypeIsDeprecated(type)) {
                return Collections.emptyList();
            }
        }
        funDecl.accept(myNSTVisitorAdapter, null);
        return myNSTVisitorAdapter.getVarDeclList();
    }

    @Override
    public String getRuleID() {
        return "1B15DB93-752F-4771-8250-DC78BE9FF198";
    }
}
