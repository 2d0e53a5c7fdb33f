/*
 * Finds private function declarations that are not themselves reached, as decided by the inherited
 * reachedBy check. matchBodyIRNode walks a declaration with null data, and visit runs Judge3,
 * Judge and Judge2 on each function declaration it meets, including nested ones. Judge3 excludes
 * aspx sources and types with a fixed migration-metadata supertype, then asks reachedBy with
 * myFunMetaMatcher. Judge keeps only private, non-reified functions outside a set of special names
 * and parameterless constructors. Judge2 drops methods that match a differently named supertype's
 * method. A declaration passing all three is collected.
 */
package cn.com.solbevel.java.structural.impl;

import cn.com.solbevel.java.structural.StructuralCommon;
import cn.com.solbevel.java.structural.StructuralMatch;
import cn.com.solbevel.parse.ir.IRModifiers;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.util.StringUtil;
import cn.com.solbevel.util.fset.FList;
import cn.com.solbevel.util.fset.FSet;

import java.util.ArrayList;
import java.util.List;

public class UnusedMethodAnalyzer extends StructuralMatch {


    /**
     * Inverts isMatch: returns true for any function that isMatch rejects, such as a non-private
     * one.
     */
    public class myFunMetaMatcher implements StructuralCommon.FunMetaMatcher {
        @Override
        public boolean matchFunMeta(FunMeta funMeta) {
            boolean match = isMatch(funMeta);
            if (!match) {
                return true;
            }
            return false;
        }
    }

    /**
     * Accepts private, non-reified functions outside Page_Load, clinit^, init^ and Main, excluding
     * one-parameter constructors and methods matching a supertype method.
     */
    public boolean isMatch(FunMeta funMeta) {
        if (!funMeta.checkModifiers(IRModifiers.PRIVATE)) {
            return false;
        }
        if (funMeta.isReified()) {
            return false;
        }
        if (funMeta.getSimpleName().equals("Page_Load")) {
            return false;
        }
        if (funMeta.getSimpleName().equals("clinit^")) {
            return false;
        }
        if (funMeta.getSimpleName().equals("init^")) {
            return false;
        }
        if (funMeta.getSimpleName().equals("Main")) {
            return false;
        }
        // Only constructors with exactly one parameter are rejected here. Other constructors
        // continue to the supertype check.
        if (funMeta.isConstructor()) {
            List<Type> params = getParameterTypes(funMeta);
            if (params.size() == 1) {
                return false;
            }
        }

        TypeMeta enclosingType = funMeta.getEnclosingType();
        FSet<TypeMeta> supers = enclosingType.getSupers();

        for (TypeMeta aSuper : supers) {
            FList<FunMeta> superFunctions = aSuper.getLocalFunctions();
            for (FunMeta superFunMeta : superFunctions) {
                if (funMeta.getSimpleName().equals(superFunMeta.getSimpleName())) {
                    List<Type> funParamTypes = getParameterTypes(funMeta);
                    List<Type> superParamTypes = getParameterTypes(superFunMeta);
                    Type[] superExceptions = superFunMeta.getExceptions();
                    Type[] funExceptions = funMeta.getExceptions();

                    // Unlike the field analyzer, a null exception array on either side counts as a
                    // match and rejects the function.
                    if (superExceptions == null || funExceptions == null) {
                        return false;
                    } else {
                        if (JudgeParameter(funParamTypes, superParamTypes) && JudgeException(superExceptions, funExceptions)) {
                            return false;
                        }
                    }
                }
            }

        }

        return true;
    }

    /**
     * Equal sizes, then each unique name checked with the inherited parameterTypesContains. For
     * example, sizes 1 and 2 give false.
     */
    public boolean JudgeParameter(List<Type> parameterTypes, List<Type> otherParameterTypes) {

        if (parameterTypes.size() == otherParameterTypes.size()) {
            for (Type parameterType : parameterTypes) {
                if (!parameterTypesContains(otherParameterTypes, parameterType.getTypeMeta().getUniqueName())) {
                    return false;
                }
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Same rule as JudgeParameter for exception arrays.
     */
    public boolean JudgeException(Type[] exceptionTypes, Type[] otherExceptionTypes) {
        if (exceptionTypes.length == otherExceptionTypes.length) {
            for (Type exceptionType : exceptionTypes) {
                if (!exceptionTypesContains(otherExceptionTypes, exceptionType.getTypeMeta().getUniqueName())) {
                    return false;
                }
            }
        } else {
            return false;
        }
        return true;
    }


    // nst.functiondeclaration
    public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {
        /**
         * 筛选结果收集
         */
        private List<IRFunDecl> funDeclList;

        public List<IRFunDecl> getFunDeclList(){
            return funDeclList;
        }

        /**
         * constructor
         */
        public MyNSTVisitorAdapter() {
            funDeclList = new ArrayList<>();
        }

        /**
         * Returns false when a supertype other than the enclosing type declares a same-named
         * function whose parameters and exceptions match. Otherwise it returns true, including
         * when there is no enclosing type.
         */
        public boolean Judge2(IRFunDecl funDecl){
            String name = funDecl.getName();
            FunMeta metaData = funDecl.getMetaData();
            // metaData is dereferenced without a check. visit calls Judge2 only after Judge3 and
            // Judge return true, and both return false for null metadata.
            TypeMeta enclosingType = metaData.getEnclosingType();

            if (enclosingType != null) {
                FSet<TypeMeta> supers = enclosingType.getSupers();
                for (TypeMeta aSuper : supers) {
                    // The supertype set may contain the type itself, and it is skipped by
                    // unique-name comparison.
                    if (!aSuper.getUniqueName().equals(enclosingType.getUniqueName())) {
                        FList<FunMeta> localFunctions = aSuper.getLocalFunctions();
                        for (FunMeta localFunction : localFunctions) {
                            if (localFunction.getSimpleName().equals(name)) {
                                List<Type> superParameterTypes = getParameterTypes(localFunction);
                                List<Type> funParameterTypes = getParameterTypes(metaData);
                                if (JudgeParameter(superParameterTypes, funParameterTypes)) {
                                    Type[] superExceptions = localFunction.getExceptions();
                                    Type[] funExceptions = metaData.getExceptions();
                                    // A null exception array on either side is enough to treat the
                                    // pair as matching.
                                    if (superExceptions == null || funExceptions == null
                                            || JudgeException(superExceptions, funExceptions)) {
                                        return false;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                return true;
            }
            return true;
        }

        /**
         * False for missing metadata, aspx sources, or the fixed migration supertype. Otherwise
         * the result is the negation of reachedBy.
         */
        public boolean Judge3(IRFunDecl funDecl){

            FunMeta metaData = funDecl.getMetaData();
            if (metaData == null) {
                return false;
            }

            TypeMeta enclosingType = metaData.getEnclosingType();
            if (enclosingType != null) {
                if (enclosingType.getSourceLanguage().isAspx()) {
                    return false;
                }
                FSet<TypeMeta> supers = enclosingType.getSupers();

                for (TypeMeta aSuper : supers) {
                    String uniqueName = aSuper.getUniqueName();

                    if (StringUtil.isEmpty(uniqueName)) {
                        continue;
                    }
                    if (!uniqueName.equals("System.Data.Entity.Migrations.Infrastructure.IMigrationMetadata")) {
                        continue;
                    } else {
                        return false;
                    }
                }
            }

            myFunMetaMatcher myFunMatcher = new myFunMetaMatcher();
            // reachedBy receives the inverted matcher, so the set of functions it accepts is those
            // isMatch rejects.
            if (reachedBy(metaData, myFunMatcher)) {
                return false;
            } else {
                return true;
            }
        }

        /**
         * Filters on the declaration's own metadata. Any one listed name or condition excludes the
         * function.
         */
        public boolean Judge(IRFunDecl funDecl) {

            FunMeta metaData = funDecl.getMetaData();
            String funName = funDecl.getName();
            if (metaData == null) {
                return false;
            }
            if (!metaData.checkModifiers(IRModifiers.PRIVATE)) {
                return false;
            }
            if (metaData.isReified()) {
                return false;
            }
            if (metaData.getSimpleName().equals("<static>")) {
                return false;
            }
            if (metaData.getSimpleName().equals("init^")) {
                return false;
            }
            if (metaData.getSimpleName().equals("clinit^")) {
                return false;
            }
            if (metaData.getSimpleName().equals("Main")) {
                return false;
            }
            // The declaration name is checked separately from the metadata simple name. An empty
            // name is skipped.
            if (!StringUtil.isEmpty(funName) && funName.equals("init^")) {
                return false;
            }
            List<IRVarDecl> realParams = getRealParams(metaData);
            // Here parameterless constructors are excluded, while isMatch excludes one-parameter
            // constructors. Each filter applies at its own stage.
            if (metaData.isConstructor() && realParams.size() == 0) {
                return false;
            }
            return true;
        }


        @Override
        public Object visit(IRFunDecl node, Object data) {

            // The nesting keeps this order: Judge3 and Judge guard against null metadata before
            // Judge2 dereferences it.
            if (Judge3(node)) {
                if (Judge(node)) {
                    if (Judge2(node)) {
                        funDeclList.add(node);
                    }
                }
            }

            // Descends after judging, so function declarations nested inside this one are judged
            // too.
            super.visit(node, data);
            return null;
        }
    }

    @Override
    public List<? extends IRNode> matchBodyIRNode(IRFunDecl funDecl) {

        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        // Null data starts the walk. Collection does not depend on data here.
        funDecl.accept(myNSTVisitorAdapter, null);

        return myNSTVisitorAdapter.getFunDeclList();

    }

    @Override
    public String getRuleID() {
        return "2E688196-9A7B-45B3-9AE9-E20DF62FF47D";
    }

}
