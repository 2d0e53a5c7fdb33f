/*
 * Reports function declarations whose return type is annotated java.lang.Deprecated, or whose
 * parameters from the second onward include such a type. The check is skipped when
 * enclosingTypeIsDeprecated or superTypeIsDeprecated reports true for that type. matchBodyIRNode
 * returns an empty list when the function's declaring type is deprecated by any of the three
 * checks. Otherwise a new visitor walks from the function itself. Because the visitor overrides
 * IRFunDecl, the outer function and each nested function declaration reached through defaultVisit
 * are tested in turn, and each is added at most once per visit.
 */
package cn.com.solbevel.java.structural.impl;

import cn.com.solbevel.java.structural.StructuralMatch;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.nodes.IRType;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Obsolete3 extends StructuralMatch {

    public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {
        private List<IRFunDecl> funDeclList = new ArrayList<>();

        public List<IRFunDecl> getFunDeclList() {
            return funDeclList;
        }

        /**
         * Shared test for return and parameter types: true only when the resolved type carries the
         * annotation and neither helper reports deprecation for it.
         */
        public boolean isObsolete(Type type) {
            if (type == null) {
                return false;
            }
            TypeMeta typeMeta = getTypeMeta(type);
            if (typeMeta == null) {
                return false;
            }
            if (enclosingTypeIsDeprecated(typeMeta)) {
                return false;
            }
            if (superTypeIsDeprecated(typeMeta)) {
                return false;
            }
            return typeMetaAnnotationsContains(typeMeta, "java.lang.Deprecated");
        }

        @Override
        public Object visit(IRFunDecl funDecl, Object data) {
            // Returning here skips defaultVisit, so functions nested inside a declaration without
            // a return-type node are not checked.
            if (funDecl == null) {
                return null;
            }
            IRType returnType = funDecl.getReturnType();
            if (returnType == null) {
                return null;
            }
            Type type = returnType.getType();
            // A deprecated return type adds the function and skips the parameter scan, so the
            // function is never added twice.
            if (isObsolete(type)) {
                funDeclList.add(funDecl);
                super.defaultVisit(funDecl, data);
                return null;
            }
            List<IRVarDecl> paramList = funDecl.getParamList();
            if (paramList == null || paramList.isEmpty()) {
                super.defaultVisit(funDecl, data);
                return null;
            }
            // Starts at index 1, so the first parameter is never tested; for parameters (A, B, C)
            // only B and C are checked, and a single-parameter list checks nothing.
            for (int i = 1; i < paramList.size(); i++) {
                Type paramType = paramList.get(i).getTypeAsWritten();
                if (isObsolete(paramType)) {
                    funDeclList.add(funDecl);
                    // break stops after the first deprecated parameter, keeping one entry per
                    // function.
                    break;
                }
            }
            super.defaultVisit(funDecl, data);
            return null;
        }
    }

    @Override
    public List<? extends IRNode> matchBodyIRNode(IRFunDecl funDecl) {
        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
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
        return myNSTVisitorAdapter.getFunDeclList();
    }

    @Override
    public String getRuleID() {
        return "5D52372A-E62B-4DC3-8FD7-2FF81BD3EAAC";
    }
}
