/*
 * Finds calls to ControllerBase.TryUpdateModelAsync that bind a model mixing required and optional
 * settable properties, inside a public controller method. matchBodyIRNode walks a declaration with
 * a new visitor whose visit tests each IRFunCall. The callee must resolve to TryUpdateModelAsync
 * declared on ControllerBase, with at least one argument. The first argument's written type must
 * be public, lack Bind and have both a required and an optional setter. No argument may be a
 * one-dimensional string array, and the enclosing declaration must be a public method of a
 * ControllerBase subtype whose parameter types carry no Bind. Kept calls gather in the visitor's
 * list.
 */
package cn.com.solbevel.java.structural.impl;

import cn.com.solbevel.java.structural.StructuralMatch;
import cn.com.solbevel.parse.ir.IRModifiers;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.util.fset.FList;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * AST结构特征分析：ModelOptionalRequiredProperties AspNet Core (TryUpdateModelAsync)
 */
public class ModelOptionalRequiredPropertiesAnalyzer_R4 extends StructuralMatch {

    /**
     * Visits call nodes; a new instance per matchBodyIRNode call starts with an empty list.
     */
    public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {
        /**
         * Setter filter on the whole simple name: "set_Age" matches, "get_Age" does not.
         */
        private final Pattern pattern = Pattern.compile("set_.*");
        /**
         * Holds the matched call nodes.
         */
        private List<IRFunCall> funDeclList = new ArrayList<>();

        public List<IRFunCall> getFunDeclList() {
            return funDeclList;
        }

        public Boolean isMatch(IRFunCall funCall){

            /**
             * 规则1: 调用ControllerBase.TryUpdateModelAsync且有实参
             */
            if (funCall == null) {
                return false;
            }

            // Only the primary resolution of the call is examined.
            FunMeta funResolution = funCall.getPrimaryFunResolution();
            if (funResolution == null) {
                return false;
            }

            String simpleName = funResolution.getSimpleName();
            if (!"TryUpdateModelAsync".equals(simpleName)) {
                return false;
            }

            TypeMeta enclosingType = funResolution.getEnclosingType();
            if (enclosingType == null) {
                return false;
            }
            String uniqueName = enclosingType.getUniqueName();
            // Exact name equality: the resolved method must be declared on ControllerBase itself,
            // so a same-named method declared on a subtype does not pass, unlike the supertype
            // test in isMatch4.
            if (!uniqueName.equals("Microsoft.AspNetCore.Mvc.ControllerBase")) {
                return false;
            }

            List<IRExpression> realArglist = getRealArglist(funCall);
            // The call needs at least one argument, because isMatch2 reads the first one.
            if (realArglist == null || realArglist.isEmpty()) {
                return false;
            }

            return true;
        }

        public Boolean isMatch2(IRFunCall funCall){
            /**
             * 第一个实参对象满足以下条件:
             * 1、类型访问权限为Public
             * 2、没有使用Bind特性注解
             * 3、有属性设置被Required特性注解，有属性设置没有被Required特性注解(不管有没有注解Nullable）
             */
            List<IRExpression> realArglist = getRealArglist(funCall);
            if (realArglist == null || realArglist.isEmpty()){
                return false;
            }

            // Only the first argument is examined, through the type as written at the call site.
            IRExpression irExpression = realArglist.get(0);
            Type TypeAsWritten = irExpression.getTypeAsWritten();
            if (TypeAsWritten == null) {
                return false;
            }
            TypeMeta typeMeta = TypeAsWritten.getTypeMeta();
            if (typeMeta == null) {
                return false;
            }

            /**
             * 条件1: 类型访问权限为Public
             */
            if (!typeMeta.checkModifiers(IRModifiers.PUBLIC)) {
                return false;
            }

            /**
             * 条件2：没有使用Bind特性注解
             */
            if (typeMetaAnnotationsContains(typeMeta, "Microsoft.AspNetCore.Mvc.BindAttribute")) {
                return false;
            }

            /**
             * 条件3:
             * 有属性设置被Required特性注解
             * 有属性设置没有被Required特性注解(不管有没有注解Nullable）
             */
            FList<FunMeta> localFunctions = typeMeta.getLocalFunctions();
            // An empty member list returns false here, the same outcome the two scans would give.
            if (localFunctions == null || localFunctions.isEmpty()){
                return false;
            }

            boolean hasRequired = false;
            boolean hasOptional = false;
            for (FunMeta localFunction : localFunctions) {

                // Required or BindRequired marks a setter as required; the break keeps the flag
                // true at the first such public set_ setter.
                hasRequired = localFunction.isPublic()
                        && pattern.matcher(localFunction.getSimpleName()).matches()
                        && (funMetaAnnotationsContains(localFunction, "System.ComponentModel.DataAnnotations.RequiredAttribute")
                        || funMetaAnnotationsContains(localFunction, "Microsoft.AspNetCore.Mvc.ModelBinding.BindRequiredAttribute"));
                if (hasRequired) {
                    break;
                }
            }
            for (FunMeta localFunction : localFunctions) {
                // Optional means a public set_ setter with neither Required nor BindNever; a
                // setter with only BindRequired counts for both flags.
                hasOptional =
                        localFunction.isPublic()
                                && pattern.matcher(localFunction.getSimpleName()).matches()
                                && !funMetaAnnotationsContains(localFunction, "System.ComponentModel.DataAnnotations.RequiredAttribute")
                                && !funMetaAnnotationsContains(localFunction, "Microsoft.AspNetCore.Mvc.ModelBinding.BindNeverAttribute");
                if (hasOptional) {
                    break;
                }
            }

            if (hasRequired && hasOptional){
                return true;
            }

            return false;

        }

        public Boolean isMatch3(IRFunCall funCall){
            /**
             * 实参中有string[]类型的参数
             */

            List<IRExpression> arglist = getRealArglist(funCall);

            // Without arguments there can be no string array, so the call is not excluded.
            if (arglist == null || arglist.size() == 0) {
                return false;
            }
            for(IRExpression irExpression : arglist) {
                Type TypeAsWritten = irExpression.getTypeAsWritten();

                if (TypeAsWritten == null) {
                    // An unresolved argument type stops the scan with false, leaving the call
                    // eligible even if a later argument is a string array.
                    return false;
                }

                TypeMeta typeMeta = TypeAsWritten.getTypeMeta();
                if (typeMeta == null) {
                    return false;
                }
                String uniqueName = typeMeta.getUniqueName();
                // Matches string[] only: System.String with getArrayDims() 1 passes, while a plain
                // string (0) or string[][] (2) does not.
                if (uniqueName.equals("System.String") && TypeAsWritten.getArrayDims() ==  1) {
                    return true;
                }
            }

            return false;
        }

        public Boolean isMatch4(IRFunCall funCall){
            /**
             * 外层函数是ControllerBase中的public方法，且参数中没有使用Bind特性注解
             */
            IRFunDecl enclosingFunDecl = funCall.getEnclosingFunDecl();
            if (enclosingFunDecl == null) {
                return false;
            }
            FunMeta metaData = enclosingFunDecl.getMetaData();
            if (metaData == null) {
                return false;
            }
            // A non-public enclosing method fails regardless of its type.
            if (!metaData.isPublic()) {
                return false;
            }
            TypeMeta enclosingType = metaData.getEnclosingType();
            if (enclosingFunDecl == null){
                return false;
            }
            // Inside a ControllerBase subtype, any parameter type with Bind returns false, and no
            // such parameter gives true.
            if (superTypeMetasContains(enclosingType, "Microsoft.AspNetCore.Mvc.ControllerBase")){
                Type[] parameterTypes = metaData.getParameterTypes();
                for(Type type : parameterTypes) {
                    TypeMeta paramTypeMeta = type.getTypeMeta();
                    if (typeMetaAnnotationsContains(paramTypeMeta, "Microsoft.AspNetCore.Mvc.BindAttribute")){
                        return false;
                    }
                }
                return true;
            }

            return false;
        }

        @Override
        public Object visit(IRFunCall funCall, Object data) {

            if (funCall != null){
                // The && short-circuits left to right, so isMatch2 to isMatch4 run only on calls
                // that already resolved to TryUpdateModelAsync with arguments; a string array
                // argument makes isMatch3 true and so excludes the call.
                Boolean flag = isMatch(funCall) && isMatch2(funCall) && !isMatch3(funCall) && isMatch4(funCall);
                if (flag){
                    funDeclList.add(funCall);
                }
            }

            // Runs for every call node after the check.
            super.defaultVisit(funCall, data);

            return null;
        }
    }

    @Override
    public List<? extends IRNode> matchBodyIRNode(IRFunDecl funDecl) {
        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        funDecl.accept(myNSTVisitorAdapter, null);
        // Returns the collected call nodes as the result.
        return myNSTVisitorAdapter.getFunDeclList();
    }

    @Override
    public String getRuleID() {
        return "6D99CD1B-4DE4-4C55-8FDC-192510686441";
    }

}
