/*
 * Reports field accesses whose declaring type name is a key of the data map and whose enclosing
 * function is named in the set stored for that type. matchBodyIRNode runs a new inner visitor over
 * one function declaration. The visitor's field-access hook tests each access through match and
 * appends hits in visit order. The outer data map is the only state the visitor reads from the
 * enclosing instance.
 */
package cn.com.solbevel.java.structural.impl;

import cn.com.solbevel.java.rules.script.Program;
import cn.com.solbevel.java.structural.DynamicDataSet;
import cn.com.solbevel.java.structural.StructuralMatch;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRFieldAccess;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.nodes.IRType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class FormFieldWithoutValidator extends StructuralMatch implements DynamicDataSet{
    /**
     * Declared as an inner, non-static class so that match can read the enclosing instance's data
     * map.
     */
    public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {
        private List<IRFieldAccess> fieldAccessList = new ArrayList<>();

        public List<IRFieldAccess> getFieldAccessList() {
            return fieldAccessList;
        }

        /**
         * 字段所在类是data中的类，且字段访问所在函数的名称在该类对应的方法名集合中时匹配。
         */
        private boolean match(IRFieldAccess irFieldAccess) {
            // If any piece is missing, the access does not match rather than throwing: the
            // enclosing type, its name, the name set, the enclosing function or the function name.
            IRType irFieldEnclosingType = irFieldAccess.getEnclosingType();
            if (irFieldEnclosingType == null) {
                return false;
            }
            String fieldEnclosingTypeName = FormFieldWithoutValidator.getTypeName(irFieldEnclosingType.getType());
            if (fieldEnclosingTypeName == null) {
                return false;
            }
            // 字段所在类在data中
            if (data.containsKey(fieldEnclosingTypeName)) {
                Set<String> methodsInDataAssociatedByFieldEnclosingTypeName = data
                        .get(fieldEnclosingTypeName);
                // A HashMap key may be stored with a null value, so containsKey alone does not
                // promise a set.
                if (methodsInDataAssociatedByFieldEnclosingTypeName == null) {
                    return false;
                }
                @Nullable
                IRFunDecl enclosingFunDecl = irFieldAccess.getEnclosingFunDecl();
                if (enclosingFunDecl == null) {
                    return false;
                }
                String enclosingFunDeclName = enclosingFunDecl.getName();
                if (enclosingFunDeclName == null) {
                    return false;
                }
                // Names compare exactly and case-sensitively. For example, if a type maps to
                // {save, update}, an access inside update matches, but one inside Update or
                // updateAll does not.
                for (String methodNameInData : methodsInDataAssociatedByFieldEnclosingTypeName) {
                    if (enclosingFunDeclName.equals(methodNameInData)) {
                        return true;
                    }
                }
                return false;

            }
            return false;

        }

        @Override
        public Object visit(IRFieldAccess irFieldAccess, Object data) {
            // This hook's data parameter shadows the outer field but is only forwarded; match
            // reads the outer map.
            if (match(irFieldAccess)) {
                fieldAccessList.add(irFieldAccess);
            }
            super.defaultVisit(irFieldAccess, data);
            return null;
        }
    }

    @Override
    public List<? extends IRNode> matchBodyIRNode(IRFunDecl irFunDecl) {
        MyNSTVisitorAdapter visitorAdapter = new MyNSTVisitorAdapter();
        irFunDecl.accept(visitorAdapter, null);
        return visitorAdapter.getFieldAccessList();
    }

    @Override
    public String getRuleID() {
        return "6020A56E-71B7-40C2-98FD-F0C09DD52B90";
    }

    @Override
    public void dynamicData(Program program) {
    }

    /**
     * Keys are type names in the form getTypeName returns. Values are the function names within
     * which field accesses of that type are reported.
     */
    private Map<String/* TypeName */, Set<String>/* MethodNames */> data = new HashMap<>();
}
