/*
 * Flags parameters of public, non-constructor methods in System.Web.Mvc.Controller subtypes. The
 * parameter's type must be user-defined and outside the System namespace. Neither the method, the
 * parameter nor the type may carry a BindAttribute, and the type may have no JSON-ignored field.
 * matchBodyIRNode walks one function with a new visitor, and visit(IRVarDecl) passes each
 * declaration to match. match drops a declaration at the first condition it fails. The survivors
 * are collected in irVarDecls and returned after accept finishes.
 */
package cn.com.solbevel.java.structural.impl;

import cn.com.solbevel.java.structural.StructuralMatch;
import cn.com.solbevel.parse.ir.IRModifiers;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;
import cn.com.solbevel.scan.metadata.FieldMeta;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.util.fset.FSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 安全设置Controller选项禁用绑定选项
 */
public class InsecureBinderConfigurationAnalyzer4 extends StructuralMatch {
    @Override
    public String getRuleID() {
        return "B9F2C1D8-1A4C-466D-91B9-0BBB4DB7F111";
    }

    public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {
        private List<IRVarDecl> irVarDecls = new ArrayList<>();

        public List<IRVarDecl> getIrVarDecls() {
            return irVarDecls;
        }

        private void match(IRVarDecl irVarDecl) {
            if (irVarDecl == null || "this~".equals(irVarDecl.getName())) {
                return;
            }
            // The enclosing function supplies the modifiers, owner type and parameter list used by
            // the later checks.
            IRFunDecl funDecl = irVarDecl.getEnclosingFunDecl();
            if (funDecl == null) {
                return;
            }
            FunMeta funMeta = funDecl.getMetaData();
            if (funMeta == null) {
                return;
            }
            // only method parameters
            if (!funDecl.getParamList().contains(irVarDecl)) {
                return;
            }

            // public, not constructor
            if (!funMeta.checkModifiers(IRModifiers.PUBLIC) ||
                    funMeta.isConstructor() ||
                    Pattern.matches(".*init\\^", funMeta.getSimpleName())) {
                return;
            }

            // The owner of the method must have Controller among its supertypes; methods of other
            // classes never match.
            TypeMeta enclosingTypeMeta = funMeta.getEnclosingType();
            if (!superTypeMetasContains(enclosingTypeMeta, "System.Web.Mvc.Controller")) {
                return;
            }

            // Method does not label the BindAttribute annotation
            if (funMetaAnnotationsContains(funMeta, "System.Web.Mvc.BindAttribute")) {
                return;
            }

            Type paramType = irVarDecl.getTypeAsWritten();
            if (paramType == null) {
                return;
            }
            TypeMeta paramTypeMeta = paramType.getTypeMeta();
            if (paramTypeMeta == null) {
                return;
            }

            // A BindAttribute on the parameter clears it, as one on the method already does.
            if (varDeclAnnotationsContains(irVarDecl, "System.Web.Mvc.BindAttribute")) {
                return;
            }

            // Whole-name match: any type name starting with System., such as System.String, is
            // skipped.
            if (Pattern.matches("System\\..*", getTypeName(paramType))) {
                return;
            }

            //CommandClass is considered safe
            if (matchCommandClass(paramTypeMeta)) {
                return;
            }

            // Only types defined in the scanned code are reported.
            if (!paramTypeMeta.isUserDefined()) {
                return;
            }

            // Prevents int, double, etc.
            if (paramType.isPrimitive()) {
                return;
            }

            // Reached only after every check has passed.
            irVarDecls.add(irVarDecl);
        }

        /**
         * Returns true when any type in getSupers() has a BindAttribute, or when any of them
         * declares a field marked with the Newtonsoft or System.Text.Json JsonIgnore attribute. A
         * true result makes the parameter count as a command class, and it is not reported.
         */
        private boolean matchCommandClass(TypeMeta typeMeta) {
            FSet<TypeMeta> supers = typeMeta.getSupers();

            if (supers.stream().anyMatch(t ->
                    typeMetaAnnotationsContains(t, "System.Web.Mvc.BindAttribute"))) {
                return true;
            }

            for (TypeMeta supper : supers) {
                Collection<FieldMeta> fields = supper.getFields();

                // super's fields has json annotation
                if (!CollectionUtils.isNotEmpty(supers)) {
                    continue;
                }

                if (fields.stream().anyMatch(f ->
                        Arrays.asList(
                                "Newtonsoft.Json.JsonIgnoreAttribute",
                                "System.Text.Json.Serialization.JsonIgnoreAttribute"
                        ).stream().anyMatch(a ->
                                fieldMetaAnnotationsContains(f, a)
                        )
                )) {
                    return true;
                }
            }

            return false;
        }

        @Override
        public Object visit(IRVarDecl node, Object data) {
            // match runs before the children are visited, and defaultVisit carries the walk into
            // nested declarations.
            match(node);
            super.defaultVisit(node, data);
            return null;
        }
    }

    @Override
    public List<? extends IRNode> matchBodyIRNode(IRFunDecl funDecl) {
        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        funDecl.accept(myNSTVisitorAdapter, null);
        return myNSTVisitorAdapter.getIrVarDecls();
    }
}
