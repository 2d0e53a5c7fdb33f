/*
 * Decides, one field at a time, whether a private field is never used in any function of its
 * declaring type. isObsolete first rejects non-private fields, a placeholder field, aspx sources,
 * types with a fixed migration-metadata supertype, and types whose attributes mark them as
 * generated. CheckLocalFunction then walks each local function body with a fresh visitor, passing
 * the field's simple name as data. The visitor collects same-named field accesses, calls that take
 * such a field as a direct argument, and binary operations with such a field as an operand. Any
 * call or operation hit means the field is in use. A plain access counts as a use only inside a
 * function that isMatch accepts.
 */
package cn.com.solbevel.java.structural.impl;

import cn.com.solbevel.java.structural.StructuralCommon;
import cn.com.solbevel.java.structural.StructuralMatch;
import cn.com.solbevel.parse.ir.IRModifiers;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFieldAccess;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IROpExp;
import cn.com.solbevel.scan.metadata.FieldMeta;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.metadata.annotations.Annotation;
import cn.com.solbevel.util.StringUtil;
import cn.com.solbevel.util.fset.FList;
import cn.com.solbevel.util.fset.FSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class UnusedFieldAnalyzer extends StructuralMatch {

    /**
     * All matching is by simple name taken from the data argument, not by resolved FieldMeta.
     */
    public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {

        /**
         * 筛选结果收集
         */
        private List<IRFieldAccess> fieldAccessList;

        public List<IRFieldAccess> getFieldAccessList()
        {
            return fieldAccessList;
        }

        /**
         * Calls with a same-named field among their real arguments.
         */
        private List<IRFunCall> funCalls;

        public List<IRFunCall> getFunCalls()
        {
            return funCalls;
        }

        /**
         * Binary operations with a same-named field as a direct operand.
         */
        private List<IRExpression> expressions;

        public List<IRExpression> getExpressions() {
            return expressions;
        }

        /**
         * constructor
         */
        public MyNSTVisitorAdapter() {
            fieldAccessList = new ArrayList<>();

            funCalls = new ArrayList<>();
            expressions = new ArrayList<>();
        }

        @Override
        public Object visit(IRFieldAccess node, Object data) {
            // With null data the node is returned without descending, so only a walk started with
            // a name collects anything.
            if (node == null || data == null)
            {
                return node;
            }

            // A same-named field of another object also matches, since only names are compared.
            if (node.getName().equals(data.toString()))
            {
                fieldAccessList.add(node);
            }

            super.visit(node, data);
            return null;
        }

        @Override
        public Object visit(IRFunCall funCall, Object data) {
            if (funCall == null || data == null)
            {
                return funCall;
            }

            // The inherited getRealArglist may give null. The walk then continues into the call's
            // children with nothing recorded.
            List<IRExpression> realArglist = getRealArglist(funCall);
            if (realArglist == null)
            {
                super.visit(funCall, data);
                return null;
            }


            for (IRExpression arg : realArglist ) {
                if (!(arg instanceof IRFieldAccess))
                {
                    continue;
                }

                IRFieldAccess fieldAccess = (IRFieldAccess)arg;

                String name = fieldAccess.getName();

                if (name == null || !name.equals(data.toString()))
                {
                    continue;
                }

                // A call is added once for each matching argument, so it can appear twice. Callers
                // only test whether the list is empty.
                funCalls.add(funCall);


            }

            super.visit(funCall, data);
            return null;
        }

        @Override
        public Object visit(IROpExp node, Object data) {
            if (node == null || data == null)
            {
                return node;
            }

            //只考虑简单的二元运算

            List<IRExpression> list = new ArrayList<>();
            // Only the two direct operands are inspected here. A field inside a nested
            // sub-expression is not matched at this level.
            IRExpression left = node.getLhs();
            IRExpression right = node.getRhs();
            list.add(left);
            list.add(right);

            for (IRExpression expression : list) {
                if (!(expression instanceof IRFieldAccess))
                {
                    continue;
                }

                IRFieldAccess fieldAccess = (IRFieldAccess)expression;
                String name = fieldAccess.getName();

                if (name == null || !name.equals(data.toString()))
                {
                    continue;
                }

                expressions.add(node);


            }

            super.visit(node, data);
            return null;
        }
    }

    /**
     * Adapts isMatch to the FunMetaMatcher interface used by CheckLocalFunction.
     */
    public class myFunMetaMatcher implements StructuralCommon.FunMetaMatcher{

        @Override
        public boolean matchFunMeta(FunMeta funMeta) {
            return isMatch(funMeta);
        }
    }

    /**
     * Returns true for ordinary methods. It returns false for reified functions, constructors, the
     * names clinit^, init^ and Main, and any method matching a supertype method by name, parameter
     * types and exception types.
     */
    public boolean isMatch(FunMeta funMeta)
    {
        if (funMeta.isReified()) {
            return false;
        }

        List<String> simpleNameCheckList = Arrays.asList("clinit^", "init^", "Main");
        if (simpleNameCheckList.contains(funMeta.getSimpleName())) {
            return false;
        }
        if (funMeta.isConstructor()) {
            return false;
        }

        TypeMeta enclosingType = funMeta.getEnclosingType();
        FSet<TypeMeta> supers = enclosingType.getSupers();

        // Each supertype's local function with the same simple name is a candidate that this
        // method overrides.
        for (TypeMeta aSuper : supers) {
            FList<FunMeta> superFunctions = aSuper.getLocalFunctions();
            for (FunMeta superFunMeta : superFunctions) {
                if (funMeta.getSimpleName().equals(superFunMeta.getSimpleName())) {
                    List<Type> funParamTypes = getParameterTypes(funMeta);
                    List<Type> superParamTypes = getParameterTypes(superFunMeta);
                    Type[] superExceptions = superFunMeta.getExceptions();
                    Type[] funExceptions = funMeta.getExceptions();
                    // When either exception array is null the candidate is skipped rather than
                    // treated as a match.
                    if (superExceptions != null && funExceptions != null) {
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
     * Sizes must be equal. Each type's unique name is then checked with the inherited
     * parameterTypesContains against the other list, so no positions are compared here. For
     * example, lists of sizes 2 and 3 fail at once.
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
     * Same rule as JudgeParameter for exception arrays. Lengths 1 and 2 fail without any lookup.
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

    /**
     * Returns true, meaning the field is reported, only when every filter below passes. The first
     * failing filter ends the check with false.
     */
    public boolean isObsolete(FieldMeta fieldMeta) {

        if (!CheckFieldMeta(fieldMeta)) {
            return false;
        }

        TypeMeta enclosingType = fieldMeta.getEnclosingType();
        FSet<TypeMeta> supers = enclosingType.getSupers();

        // Fields of aspx-sourced types are never reported.
        if (enclosingType.getSourceLanguage().isAspx()) {
            return false;
        }

        for (TypeMeta aSuper : supers) {

            String uniqueName = aSuper.getUniqueName();
            if (StringUtil.isEmpty(uniqueName)) {
                continue;
            }
            // A type with this exact supertype name keeps its fields out of the report. Empty
            // supertype names are skipped.
            if (!uniqueName.equals("System.Data.Entity.Migrations.Infrastructure.IMigrationMetadata")) {
                continue;
            } else {
                return false;
            }
        }

        FList<FunMeta> localFunctions = enclosingType.getLocalFunctions();

        myFunMetaMatcher myFunMatcher = new myFunMetaMatcher();

        Set<? extends Annotation> annotations = enclosingType.getAnnotations();
        // The attribute list is read only when the type has more than two annotations. With
        // exactly two, one being a listed generated-code attribute, the field can still be
        // reported.
        if (annotations != null && enclosingType.getAnnotations().size() > 2) {

            List<String> list = Arrays.asList("System.CodeDom.Compiler.GeneratedCodeAttribute", "System.Runtime.CompilerServices.CompilerGeneratedAttribute",
                    "System.Diagnostics.DebuggerStepThroughAttribute", "Microsoft.VisualBasic.CompilerServices.DesignerGeneratedAttribute");
            for (Annotation annotation : annotations) {
                if (list.contains(annotation.getAnnotationType().getDisplayString()))
                    return false;
            }

        }

        if (!CheckLocalFunction(localFunctions, fieldMeta, myFunMatcher)) {
            return false;
        }

        return true;
    }

    /**
     * Requires a non-null private field.
     */
    private boolean CheckFieldMeta(FieldMeta fieldMeta) {
        if (null == fieldMeta) {
            return false;
        }

        if (!fieldMeta.checkModifiers(IRModifiers.PRIVATE))
        {
            return false;
        }

        Type type = fieldMeta.getType();
        String simpleName = fieldMeta.getSimpleName();
        // Compares the field type's simple name against a fully qualified text. It applies only to
        // the field named designerPlaceholderDeclaration.
        if (simpleName.equals("designerPlaceholderDeclaration") && type.getSimpleName().equals("System.Object")) {
            return false;
        }
        return true;
    }

    /**
     * Returns false as soon as one local function uses the field. Functions without a declaration
     * are skipped.
     */
    public boolean CheckLocalFunction(FList<FunMeta> localFunctions, FieldMeta fieldMeta, myFunMetaMatcher myFunMatcher) {
        for (FunMeta localFunction : localFunctions) {
            IRFunDecl funDecl = localFunction.getDecl();
            MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
            if (funDecl == null) {
                continue;
            }
            // The field's simple name is the visitor's data, which turns on all three collectors.
            funDecl.accept(myNSTVisitorAdapter, fieldMeta.getSimpleName());
            // A call argument or a binary operand counts as a use in any function, including
            // constructors and overriding methods.
            if (!(myNSTVisitorAdapter.getFunCalls().size() > 0) && !(myNSTVisitorAdapter.getExpressions().size() > 0)) {
                // A plain access counts only inside a function isMatch accepts. An access in a
                // constructor, initializer, Main or overriding method does not stop the report.
                if (myNSTVisitorAdapter.getFieldAccessList().size() > 0 && myFunMatcher.matchFunMeta(localFunction)) {
                    return false;
                }
            } else {
                return false;
            }
        }
        // No local function used the field, so it is treated as unused.
        return true;

    }


    /**
     * 结果匹配规则
     * @param fieldMeta fieldMeta
     * @return boolean
     */
    @Override
    public boolean matchFieldMeta(FieldMeta fieldMeta) {
        // A true result reports the field.
        return isObsolete(fieldMeta);
    }

    @Override
    public String getRuleID() {
        return "E93547F9-E360-4745-B034-D4D94436D706";
    }
}
