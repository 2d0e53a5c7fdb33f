/*
 * Collects setter declarations that mark a non-nullable value-type property as required.
 * matchBodyIRNode walks a declaration with a new visitor, and visit keeps each public set_ method
 * with the Required attribute and exactly one parameter. That parameter's type must not be
 * System.Nullable@1 and must have a direct supertype whose supertypes include System.ValueType.
 */
package cn.com.solbevel.java.structural.impl;

import cn.com.solbevel.java.structural.StructuralMatch;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * AST结构特征分析: ModelWithRequiredNonNullableProperty
 */
public class ModelWithRequiredNonNullablePropertyAnalyzer extends StructuralMatch {
    public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {
        /**
         * Full-name setter filter: "set_Count" passes, "SetCount" does not.
         */
        private final Pattern pattern = Pattern.compile("set_.*");
        private List<IRFunDecl> funDeclList = new ArrayList<>();

        public List<IRFunDecl> getFunDeclList() {
            return funDeclList;
        }

        @Override
        public Object visit(IRFunDecl funCall, Object data) {
            if (funCall == null) {
                return null;
            }

            /**
             * 返回setter函数，访问权限为public、使用Required注解
             * 参数类型不是Nullable且为值类型
             */
            FunMeta funResolution = funCall.getMetaData();
            // Parameter types come from the inherited helper applied to the resolved metadata.
            List<Type> parameterTypes = getParameterTypes(funResolution);

            // The size test comes last, so the setter must take exactly one parameter, the value
            // being assigned.
            if (pattern.matcher(funResolution.getSimpleName()).matches()
                    && funResolution.isPublic()
                    && funMetaAnnotationsContains(funResolution, "System.ComponentModel.DataAnnotations.RequiredAttribute")
                    && parameterTypes.size() == 1) {

                Type type = parameterTypes.get(0);
                TypeMeta typeMeta = type.getTypeMeta();
                if (typeMeta == null) {
                    return null;
                }

                String uniqueName = typeMeta.getUniqueName();

                if (uniqueName == null) {
                    return null;
                }
                // The generic Nullable wrapper is excluded, so a required int? setter does not
                // match while a required int setter can.
                if (!uniqueName.equals("System.Nullable@1")){
                    // 遍历父类型，查找继承自System.ValueType的类型
                    for (TypeMeta meta : typeMeta.getSupers()) {
                        boolean flagValueType = superTypeMetasContains(meta, "System.ValueType");
                        if (flagValueType){
                            funDeclList.add(funCall);
                        }
                    }
                }
            }


            // Runs after the check for every non-null node; a null node returns before reaching
            // it.
            super.visit(funCall, data);

            return null;
        }
    }

    @Override
    public List<? extends IRNode> matchBodyIRNode(IRFunDecl funDecl) {
        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        funDecl.accept(myNSTVisitorAdapter, null);
        return myNSTVisitorAdapter.getFunDeclList();
    }

    @Override
    public String getRuleID() {
        return "1DF7D9E9-C726-4313-BC6B-E31800C9E6DF";
    }
}
