/*
 * Flags TryUpdateModelAsync calls that resolve to a method of a
 * Microsoft.AspNetCore.Mvc.ControllerBase subtype. The call must pass neither a string array nor a
 * Microsoft.AspNetCore.Mvc.IValueProvider, and its first argument's type must lack BindAttribute
 * and JSON-ignored fields. matchBodyIRNode walks one function with a new visitor whose IRFunCall
 * hook runs matchFunCall. That method applies five ordered checks and adds a call to funCalls only
 * if all pass. The list is returned once the traversal ends.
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

import org.apache.commons.collections4.CollectionUtils;

/**
 * 安全设置BinderConfiguration选项禁用绑定选项
 */
public class InsecureBinderConfigurationAnalyzer6 extends StructuralMatch {

    @Override
    public String getRuleID() {
        return "BE139F59-F725-47A3-AD76-94D0EB25875F";
    }

    private class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {
        public List<IRFunCall> getFunCalls() {
            return funCalls;
        }

        private List<IRFunCall> funCalls = new ArrayList<>();

        @Override
        public Object visit(IRFunCall node, Object data) {
            // Matching runs before the arguments are visited, so an outer call is recorded ahead
            // of any calls nested inside it.
            matchFunCall(node);
            super.defaultVisit(node, data);
            return null;
        }

        private void matchFunCall(IRFunCall funCall) {
            // step1: funcall FunMeta is not null
            if (funCall == null) {
                return;
            }
            // Without a resolved target there is no simple name or owner type to test, so the call
            // is skipped.
            FunMeta funMeta = funCall.getPrimaryFunResolution();
            if (funMeta == null) {
                return;
            }

            // step2: simplename match pattern (TryUpdateModelAsync)
            if (!"TryUpdateModelAsync".equals(funMeta.getSimpleName())) {
                return;
            }

            TypeMeta typeMeta = funMeta.getEnclosingType();
            if (typeMeta == null) {
                return;
            }

            //step3 : EnclosingType is Microsoft.AspNetCore.Mvc.ControllerBase
            if (!superTypeMetasContains(typeMeta, "Microsoft.AspNetCore.Mvc.ControllerBase")) {
                return;
            }

            //step4 : no string[] property list and no Microsoft.AspNetCore.Mvc.IValueProvider argument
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
         * Returns false as soon as an argument is a string-array location or an IValueProvider
         * subtype. It also returns false for a null or empty argument list. Otherwise it returns
         * true.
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
                // For example, a string[] variable has getArrayDims() of 1 and rejects the call,
                // while a plain string with 0 dimensions is allowed through.
                if (arg instanceof IRLocation && "System.String".equals(getTypeName(type))) {
                    if (type.getArrayDims() == 1) {
                        return false;
                    }
                }
                TypeMeta typeMeta = type.getTypeMeta();
                // The provider check applies to every argument, including the first.
                if (typeMeta != null && superTypeMetasContains(typeMeta, "Microsoft.AspNetCore.Mvc.IValueProvider")) {
                    return false;
                }
            }

            return true;
        }

        /**
         * Returns false when the first argument's type is unresolved or matchCommandClass reports
         * a restriction; true lets the call be reported.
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

            //class, superclass, interface has BindAttribute or json-ignored fields
            if (matchCommandClass(typeMeta)) {
                return false;
            }

            return true;
        }

        /**
         * True when any type in getSupers() has the AspNetCore BindAttribute, or when any declares
         * a field with either JsonIgnore attribute.
         */
        private boolean matchCommandClass(TypeMeta typeMeta) {
            FSet<TypeMeta> supers = typeMeta.getSupers();

            if (supers.stream().anyMatch(
                    s -> typeMetaAnnotationsContains(s, "Microsoft.AspNetCore.Mvc.BindAttribute")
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
        // Each function gets its own visitor, so the returned list holds only calls found inside
        // that declaration.
        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        funDecl.accept(myNSTVisitorAdapter, null);
        return myNSTVisitorAdapter.getFunCalls();
    }
}
