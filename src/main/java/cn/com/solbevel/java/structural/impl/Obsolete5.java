/*
 * Reports accesses to a field annotated java.lang.Deprecated that occur outside that field's own
 * getter or setter. The field's declaring type must not be deprecated, and the accessing function
 * must not be annotated. isObsolete filters by annotation first, then builds "get", "is" and "set"
 * names from the field name and compares them with the accessing function's name and parameter
 * types. Accesses that fit none of those names fall through to further checks on the accessing
 * function's own type. matchBodyIRNode applies the usual declaring-type gate before a new visitor
 * walks the body.
 */
package cn.com.solbevel.java.structural.impl;

import cn.com.solbevel.java.structural.StructuralMatch;
import cn.com.solbevel.parse.ir.IRModifiers;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRFieldAccess;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.metadata.FieldMeta;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class Obsolete5 extends StructuralMatch {
    public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {

        private List<IRFieldAccess> fieldAccessList = new ArrayList<>();

        public List<IRFieldAccess> getFieldAccessList() {
            return fieldAccessList;
        }

        /**
         * Returns true to report. A false result means the access is excused: the type is
         * deprecated, the field is not, the access sits inside a deprecated function, or the
         * function looks like the field's accessor.
         */
        public boolean isObsolete(IRFieldAccess fieldAccess) {
            if (fieldAccess == null) {
                return false;
            }
            // 字段
            FieldMeta fieldMeta = fieldAccess.getFieldResolution();
            TypeMeta enclosingType = fieldMeta.getEnclosingType();
            if (enclosingType == null) {
                return false;
            }
            TypeMeta tmp = enclosingType;
            if (typeMetaAnnotationsContains(tmp, "java.lang.Deprecated")) {
                return false;
            }
            if (enclosingTypeIsDeprecated(tmp)) {
                return false;
            }
            if (superTypeIsDeprecated(tmp)) {
                return false;
            }
            if (!fieldMetaAnnotationsContains(fieldMeta, "java.lang.Deprecated")) {
                return false;
            }

            // 需要是getter和setter
            IRFunDecl enclosingFunDecl = fieldAccess.getEnclosingFunDecl();
            if (enclosingFunDecl == null) {
                return false;
            }
            FunMeta enclosingFunMeta = enclosingFunDecl.findFunMeta();
            if (enclosingFunMeta == null) {
                return false;
            }
            // Accesses inside a function that is itself annotated deprecated are not reported.
            if (funMetaAnnotationsContains(enclosingFunMeta, "java.lang.Deprecated")) {
                return false;
            }

            String name = enclosingFunDecl.getName();
            String fieldName = fieldAccess.getName();
            // Also guards the substring calls below, which need at least one character in
            // fieldName.
            if (StringUtils.isEmpty(name) || StringUtils.isEmpty(fieldName)) {
                return false;
            }

            // 符合getter的条件：
            // 1.非boolean，而且方法名是有get打头，get去掉后的字符串和字段一致
            // 2.是boolean， 方法名是以is打头，is去掉后和字段一致
            String getField = new StringBuilder().append("get")
                    .append(fieldName.substring(0, 1).toUpperCase())
                    .append(fieldName.substring(1)).toString();
            String isField = new StringBuilder().append("is")
                    .append(fieldName.substring(0, 1).toUpperCase())
                    .append(fieldName.substring(1)).toString();
            String setField = new StringBuilder().append("set")
                    .append(fieldName.substring(0, 1).toUpperCase())
                    .append(fieldName.substring(1)).toString();

            Type type = fieldAccess.getTypeAsWritten();

            Type[] parameterTypes = enclosingFunMeta.getParameterTypes();
            // With no parameter types the access is reported at once, skipping the accessor-name
            // tests and the later enclosing-type checks.
            if (parameterTypes.length == 0) {
                return true;
            }
            Type parameterType = parameterTypes[0];
            if (parameterType == null) {
                return true;
            }

            // The first parameter type must resolve to the field's declaring type; otherwise the
            // access is reported without looking at the function name.
            if (!enclosingType.equals(parameterType.getTypeMeta())) {
                return true;
            }
            // Type is compared by identity with Type.BOOLEAN. A non-boolean field read in
            // getCount, or a boolean field read in isCount, is excused. A boolean field read in
            // getActive does not count as its getter and reaches the checks further down.
            if (!(type != Type.BOOLEAN && name.equals(getField))) {
                if (!(type == Type.BOOLEAN && name.equals(isField))) {
                    if (name.equals(setField)) {
                        // setter
                        if (parameterTypes.length != 2) {
                            return true;
                        }
                        Type parameterType2 = parameterTypes[1];
                        if (parameterType2 == null) {
                            return true;
                        }
                        // Identical primitive types excuse the setter, for example an int field
                        // set through setCount with an int second parameter.
                        if (parameterType2 instanceof Type.Primitive) {
                            if (type == parameterType2) {
                                return false;
                            }
                        }
                        TypeMeta typeMeta = type.getTypeMeta();
                        if (typeMeta == null) {
                            return true;
                        }
                        // A reference-typed setter is excused when the field type's getAllSupers
                        // contains the parameter's type; any other setter shape is reported.
                        if (typeMeta.getAllSupers().contains(parameterType2.getTypeMeta())) {
                            return false;
                        }
                        return true;
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }

            // Reached only when the function name is none of the three accessor names. The access
            // is then reported unless the function is an enum constructor or its own declaring
            // type is deprecated by any of the three checks.
            TypeMeta enclosingFunMetaType = enclosingFunMeta.getEnclosingType();
            if (enclosingFunMetaType == null) {
                return false;
            }

            // 枚举类型构造函数，会返回true,需要排除此类情况
            if (enclosingFunMetaType.checkModifiers(IRModifiers.ENUM) && enclosingFunMeta.isConstructor()) {
                return false;
            }

            if (typeMetaAnnotationsContains(enclosingFunMetaType, "java.lang.Deprecated")) {
                return false;
            }
            if (enclosingTypeIsDeprecated(enclosingFunMetaType)) {
                return false;
            }
            if (superTypeIsDeprecated(enclosingFunMetaType)) {
                return false;
            }
            return true;
        }

        @Override
        public Object visit(IRFieldAccess fieldAccess, Object data) {
            // Tested before children, so nested field accesses in the same expression are checked
            // afterwards.
            if (isObsolete(fieldAccess)) {
                fieldAccessList.add(fieldAccess);
            }
            super.defaultVisit(fieldAccess, data);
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
        return myNSTVisitorAdapter.getFieldAccessList();
    }

    @Override
    public String getRuleID() {
        return "570D49DB-2D94-44C6-A4B9-01E80DD5FA13";
    }
}
