/*
 * Applies the same action-with-mixed-model test to ASP.NET Core controllers. matchBodyIRNode walks
 * a declaration with a new visitor, and visit keeps each IRFunDecl that passes four tests. The
 * method must be a public, non-static action of a ControllerBase subtype without NonAction. One
 * parameter type must be public, lack Bind, and have both a required setter (Required or
 * BindRequired) and an optional one (neither Required nor BindNever). The return type must derive
 * from IActionResult, and no parameter type of the enclosing declaration may carry Bind. Kept
 * declarations gather in the visitor's list, which becomes the result.
 */
package cn.com.solbevel.java.structural.impl;

import cn.com.solbevel.java.structural.StructuralMatch;
import cn.com.solbevel.parse.ir.IRModifiers;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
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
 * AST结构特征分析：ModelOptionalRequiredProperties AspNet Core
 */
public class ModelOptionalRequiredPropertiesAnalyzer_R3 extends StructuralMatch {

    /**
     * Collects matches in funDeclList; a new instance is made for each matchBodyIRNode call, so
     * lists never carry over between runs.
     */
    public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {
        /**
         * Setter filter on the full simple name: "set_Email" matches, "SetEmail" does not.
         */
        private final Pattern pattern = Pattern.compile("set_.*");
        private List<IRFunDecl> funDeclList = new ArrayList<>();

        public List<IRFunDecl> getFunDeclList() {
            return funDeclList;
        }

        public Boolean isMatch(IRFunDecl funCall){

            /**
             * 规则1: ControllerBase中public、非static、没有NonAction注解的ActionMethod
             */
            if (funCall == null) {
                // Guards direct callers; visit already skips null nodes before calling.
                return false;
            }
            FunMeta funResolution = funCall.getMetaData();
            if (funResolution == null) {
                return false;
            }
            TypeMeta enclosingType = funResolution.getEnclosingType();
            if (enclosingType == null) {
                return false;
            }
            // The supertype test accepts any type deriving from ControllerBase, as the inherited
            // helper reports it.
            if (!superTypeMetasContains(enclosingType, "Microsoft.AspNetCore.Mvc.ControllerBase")){
                return false;
            }
            if (!funResolution.isPublic()) {
                return false;
            }
            if (funResolution.isStatic()){
                return false;
            }
            // A method marked NonAction is not treated as an action even when public and
            // non-static.
            if (funMetaAnnotationsContains(funResolution, "Microsoft.AspNetCore.Mvc.NonActionAttribute")){
                return false;
            }

            return true;
        }

        public Boolean isMatch2(IRFunDecl funCall){
            /**
             * ActionMethod的参数对象满足以下条件:
             * 1、类型访问权限为Public
             * 2、没有使用Bind特性注解
             * 3、有属性设置被Required特性注解，有属性设置没有被Required特性注解(不管有没有注解Nullable）
             */
            FunMeta funResolution = funCall.getMetaData();
            if (funResolution == null) {
                return false;
            }
            Type[] parameterTypes = funResolution.getParameterTypes();
            if (parameterTypes == null || parameterTypes.length == 0) {
                return false;
            }

            // Parameters are tried in order: an unresolved, non-public or Bind-annotated type
            // returns false at once, and the first type meeting all three conditions returns true.
            for(Type parameterType : parameterTypes) {

                TypeMeta typeMeta = parameterType.getTypeMeta();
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
                if (localFunctions == null) {
                    return false;
                }
                boolean hasRequired = false;
                boolean hasOptional = false;
                for (FunMeta localFunction : localFunctions) {

                    // Either Required or BindRequired counts as required; the break keeps the flag
                    // true once a public set_ setter with one of them is found, and it stays false
                    // when no members exist.
                    hasRequired = localFunction.isPublic()
                            && pattern.matcher(localFunction.getSimpleName()).matches()
                            && (funMetaAnnotationsContains(localFunction, "System.ComponentModel.DataAnnotations.RequiredAttribute")
                            || funMetaAnnotationsContains(localFunction, "Microsoft.AspNetCore.Mvc.ModelBinding.BindRequiredAttribute"));
                            if (hasRequired) {
                        break;
                    }
                }
                for (FunMeta localFunction : localFunctions) {
                    // Optional means a public set_ setter with neither Required nor BindNever, and
                    // BindRequired alone does not block it; so a setter set_Note carrying only
                    // BindRequired sets both flags by itself, making the model match.
                    hasOptional =
                            localFunction.isPublic()
                                    && pattern.matcher(localFunction.getSimpleName()).matches()
                                    && !funMetaAnnotationsContains(localFunction, "System.ComponentModel.DataAnnotations.RequiredAttribute")
                                    && !funMetaAnnotationsContains(localFunction, "Microsoft.AspNetCore.Mvc.ModelBinding.BindNeverAttribute");
                    if (hasOptional) {
                        break;
                    }
                }

                // Both flags come from the same member list, so a model with only Required
                // setters, or only unannotated ones, fails here.
                if (hasRequired && hasOptional){
                    return true;
                }
            }

            return false;

        }

        public Boolean isMatch3(IRFunDecl funDecl){
            /**
             * ActionMethod 的返回值类型继承自IActionResult
             */
            FunMeta funResolution = funDecl.getMetaData();
            if (funResolution == null) {
                return false;
            }
            Type returnType = funResolution.getReturnType();
            if (returnType == null) {
                return false;
            }
            TypeMeta returnTypeMeta = returnType.getTypeMeta();
            // A return type with no resolved metadata, or one not deriving from IActionResult,
            // gives false.
            if (returnTypeMeta != null && superTypeMetasContains(returnTypeMeta, "Microsoft.AspNetCore.Mvc.IActionResult")){
                return true;
            }

            return false;
        }

        public Boolean isMatch4(IRFunDecl funCall){
            /**
             * 外层函数的参数中使用了Bind特性注解
             */
            IRFunDecl enclosingFunDecl = funCall.getEnclosingFunDecl();
            // No enclosing declaration means no Bind was found, and visit turns this false into a
            // pass.
            if (enclosingFunDecl == null) {
                return false;
            }
            FunMeta metaData = enclosingFunDecl.getMetaData();
            if (metaData == null) {
                return false;
            }
            Type[] parameterTypes = metaData.getParameterTypes();
            if (parameterTypes == null || parameterTypes.length == 0) {
                return false;
            }
            for(Type type : parameterTypes) {

                TypeMeta paramTypeMeta = type.getTypeMeta();
                if (paramTypeMeta == null) {
                    // An unresolved parameter type stops the scan with false, so a Bind-annotated
                    // parameter after it is never reached.
                    return false;
                }
                if (typeMetaAnnotationsContains(paramTypeMeta, "Microsoft.AspNetCore.Mvc.BindAttribute")){
                    return true;
                }
            }
            return false;
        }

        @Override
        public Object visit(IRFunDecl funCall, Object data) {

            if (funCall != null){
                // Every test runs for each non-null node, since each result is stored before the
                // && combines them.
                Boolean match = isMatch(funCall);
                Boolean matchParams = isMatch2(funCall);
                Boolean matchReturn = isMatch3(funCall);
                // Negated: Bind on a parameter type of the enclosing declaration excludes the
                // node.
                Boolean matchNoBind = !isMatch4(funCall);

                Boolean flag = match && matchParams && matchReturn && matchNoBind;
                if (flag){
                    funDeclList.add(funCall);
                }
            }

            // Runs for every node, matched or not, once the check is done.
            super.defaultVisit(funCall, data);

            return null;
        }
    }

    @Override
    public List<? extends IRNode> matchBodyIRNode(IRFunDecl funDecl) {
        // Returns the visitor's list of collected declarations.
        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        funDecl.accept(myNSTVisitorAdapter, null);
        return myNSTVisitorAdapter.getFunDeclList();
    }

    @Override
    public String getRuleID() {
        return "8A88CEFD-CF98-4925-8467-A835E198D782";
    }

}
