/*
 * Flags UpdateModel and TryUpdateModel calls that resolve to a method of a
 * System.Web.Mvc.Controller subtype. The call must pass no string array and no
 * System.Web.Mvc.IValueProvider, and its first argument's type must have no BindAttribute and no
 * JSON-ignored field. matchBodyIRNode walks one function with a new visitor, and matchFunCall
 * applies the checks in order, returning at the first failure. Matching calls are gathered in
 * funCalls and returned as the result.
 */
package cn.com.solbevel.java.structural.impl;

import cn.com.solbevel.java.structural.StructuralMatch;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.ir.nodes.IRNode;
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
public class InsecureBinderConfigurationAnalyzer5 extends StructuralMatch {

    /**
     * matches() needs the full name, so TryUpdateModelAsync is not caught by this pattern.
     */
    private static final Pattern PATTERN_NAME = Pattern.compile("(Try)?UpdateModel");

    @Override
    public String getRuleID() {
        return "2B312795-154E-427F-9E10-00ABD011A7B1";
    }

    private class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {
        public List<IRFunCall> getFunCalls() {
            return funCalls;
        }

        private List<IRFunCall> funCalls = new ArrayList<>();

        @Override
        public Object visit(IRFunCall node, Object data) {
            // Each call is checked before its arguments are visited; defaultVisit then reaches
            // nested calls too.
            matchFunCall(node);
            super.defaultVisit(node, data);
            return null;
        }

        private void matchFunCall(IRFunCall funCall) {
            // step1: funcall FunMeta is not null
            if (funCall == null) {
                return;
            }
            // The resolved target supplies the owner type for step 3; calls that cannot be
            // resolved are skipped.
            FunMeta funMeta = funCall.getPrimaryFunResolution();
            if (funMeta == null) {
                return;
            }

            // step2: call name matches pattern (TryUpdateModel|UpdateModel)
            if (!PATTERN_NAME.matcher(funCall.getName()).matches()) {
                return;
            }

            TypeMeta typeMeta = funMeta.getEnclosingType();
            if (typeMeta == null) {
                return;
            }

            //step3 : EnclosingType is superclass System.Web.Mvc.Controller
            if (!superTypeMetasContains(typeMeta, "System.Web.Mvc.Controller")) {
                return;
            }

            //step4 : no string[] property list and no System.Web.Mvc.IValueProvider argument
            if (!matchParam(funCall)) {
                return;
            }

            //step5: first argument's type has no BindAttribute and no json-ignored fields
            if (!matchFirstParam(funCall)) {
                return;
            }

            funCalls.add(funCall);
        }

        /**
         * Returns true only when no argument is a string-array location and none has
         * IValueProvider among its supertypes. A null or empty list returns false, so a call with
         * no arguments is never reported.
         */
        private boolean matchParam(IRFunCall irFunCall) {
            //1. prepare argument list
            List<IRExpression> argList = getRealArglist(irFunCall);
            if (argList == null || argList.isEmpty()) {
                return false;
            }

            for (IRExpression arg : argList) {
                Type type = arg.getTypeAsWritten();
                if (type == null) {
                    continue;
                }

                // Only location expressions are checked here. For example, a string[] variable has
                // getArrayDims() of 1 and rejects the call, while a plain string (0) or a
                // string[][] (2) does not.
                if (arg instanceof IRLocation && "System.String".equals(getTypeName(type))) {
                    if (type.getArrayDims() == 1) {
                        return false;
                    }
                }

                // This runs for every argument, including the first, so a value provider in any
                // position rejects the call.
                TypeMeta typeMeta = type.getTypeMeta();
                if (typeMeta != null && superTypeMetasContains(typeMeta, "System.Web.Mvc.IValueProvider")) {
                    return false;
                }
            }

            return true;
        }

        /**
         * Returns false when the first argument's type is unresolved or when matchCommandClass
         * finds a binding restriction; a true result means the call is reported.
         */
        private boolean matchFirstParam(IRFunCall irFunCall) {
            //1. prepare argument list
            List<IRExpression> argList = getRealArglist(irFunCall);
            if (argList == null || argList.isEmpty()) {
                return false;
            }

            IRExpression irExpr = argList.get(0);
            Type type = irExpr.getTypeAsWritten();
            if (type == null) {
                return false;
            }

            TypeMeta typeMeta = type.getTypeMeta();
            if (typeMeta == null) {
                return false;
            }

            // BindAttribute, or field annotated with Newtonsoft.JsonIgnore or System.Text.Json.Serialization.JsonIgnore
            if (matchCommandClass(typeMeta)) {
                return false;
            }

            return true;
        }

        /**
         * True when any type in getSupers() has a BindAttribute, or when any of them declares a
         * field with either JsonIgnore attribute; anyMatch stops at the first hit.
         */
        private boolean matchCommandClass(TypeMeta typeMeta) {
            FSet<TypeMeta> supers = typeMeta.getSupers();

            if (supers.stream().anyMatch(
                    s -> typeMetaAnnotationsContains(s, "System.Web.Mvc.BindAttribute")
            )) {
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
    }

    @Override
    public List<? extends IRNode> matchBodyIRNode(IRFunDecl funDecl) {
        // A fresh visitor per function keeps funCalls limited to calls inside that declaration.
        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        funDecl.accept(myNSTVisitorAdapter, null);
        return myNSTVisitorAdapter.getFunCalls();
    }
}
