/*
 * Reports calls in a function body whose resolved target carries java.lang.Deprecated. Enum
 * constructors are excluded, as are calls whose target's declaring type is annotated or has
 * enclosingTypeIsDeprecated or superTypeIsDeprecated report true. matchBodyIRNode applies the same
 * three checks to the calling function's declaring type and returns an empty list if any holds.
 * Otherwise a new visitor tests each call before descending into it, so calls nested in arguments
 * are tested too.
 */
package cn.com.solbevel.java.structural.impl;

import cn.com.solbevel.java.structural.StructuralMatch;
import cn.com.solbevel.parse.ir.IRModifiers;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.TypeMeta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Obsolete4 extends StructuralMatch {
    public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {

        private List<IRFunCall> funCallList = new ArrayList<>();

        public List<IRFunCall> getFunCallList() {
            return funCallList;
        }

        public boolean isObsolete(IRFunCall funCall) {
            if (funCall == null) {
                return false;
            }
            // 被调用者
            FunMeta funMeta = funCall.getPrimaryFunResolution();
            // Calls that cannot be resolved to a target function are never reported.
            if (funMeta == null) {
                return false;
            }
            TypeMeta enclosingType = funMeta.getEnclosingType();
            if (enclosingType == null) {
                return false;
            }

            // 枚举类型构造函数，会返回true,需要排除此类情况
            if (enclosingType.checkModifiers(IRModifiers.ENUM) && funMeta.isConstructor()) {
                return false;
            }

            TypeMeta tmp = enclosingType;
            if (enclosingTypeIsDeprecated(tmp)) {
                return false;
            }
            if (superTypeIsDeprecated(tmp)) {
                return false;
            }
            if (typeMetaAnnotationsContains(tmp, "java.lang.Deprecated")) {
                return false;
            }
            // Once the declaring-type checks pass, only the callee's own annotation decides the
            // result.
            return funMetaAnnotationsContains(funMeta, "java.lang.Deprecated");
        }

        @Override
        public Object visit(IRFunCall funCall, Object data) {
            if (isObsolete(funCall)) {
                funCallList.add(funCall);
            }
            super.defaultVisit(funCall, data);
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
        return myNSTVisitorAdapter.getFunCallList();
    }

    @Override
    public String getRuleID() {
        return "12379C4D-BA82-4419-A67A-ABCAB12458EF";
    }
}
