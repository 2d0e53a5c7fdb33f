/*
 * Reports public function parameters bound from a request into a user-defined type whose fields
 * carry none of a set of ignore or data-member attributes. The visitor examines each variable
 * declaration and keeps only parameters of a public, non-constructor function that carry one of
 * five binder attributes. It then filters the parameter's type and checks the fields of each type
 * in its supers with matchCommandClass. Parameters passing every step are collected in irVarDecls
 * and returned by matchBodyIRNode.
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

public class InsecureBinderConfigurationAnalyzer extends StructuralMatch {

    @Override
    public List<? extends IRNode> matchBodyIRNode(IRFunDecl irFunDecl) {
        MyNSTVisitorAdapter visitor = new MyNSTVisitorAdapter();
        irFunDecl.accept(visitor, null);
        return visitor.getIrVarDecls();
    }

    @Override
    public String getRuleID() {
        return "8E8759E1-B62B-4F60-8763-00ACDB687836";
    }

    class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {
        public List<IRVarDecl> getIrVarDecls() {
            return irVarDecls;
        }

        private List<IRVarDecl> irVarDecls = new ArrayList<>();

        @Override
        public Object visit(IRVarDecl irVarDecl, Object data) {
            match(irVarDecl);

            super.defaultVisit(irVarDecl, data);

            return null;
        }

        private void match(IRVarDecl irVarDecl) {
            if (irVarDecl == null) return;
            if ("this~".equals(irVarDecl.getName())) return;

            //属于参数变量
            IRFunDecl funDecl = irVarDecl.getEnclosingFunDecl();
            if (funDecl == null) return;

            FunMeta funMeta = funDecl.getMetaData();
            if (funMeta == null) return;
            // Local variables are excluded here: the declaration must be one of the function's own
            // parameters.
            if (!funDecl.getParamList().contains(irVarDecl)) return;
            if (!funMeta.checkModifiers(IRModifiers.PUBLIC)) return;

            //去掉构造方法
            if (funMeta.isConstructor() || Pattern.matches(".*init\\^", funMeta.getSimpleName())) return;

            //特征注解
            boolean contains = Arrays.asList("System.Web.Http.FromUriAttribute",
                    "System.Web.Http.FromBodyAttribute",
                    "System.Web.Mvc.ModelBinderAttribute",
                    "Microsoft.AspNetCore.Mvc.FromBodyAttribute",
                    "Microsoft.AspNetCore.Mvc.ModelBinderAttribute").stream()
                    .anyMatch(t -> varDeclAnnotationsContains(irVarDecl, t));
            if (!contains) return;

            Type type = irVarDecl.getTypeAsWritten();
            if (type == null) return;

            //排除System和Microsoft命名空间下的类型
            if (Pattern.matches("System\\..*|Microsoft\\..*", getTypeName(type))) return;

            //排除基本类型
            if (type.isPrimitive()) return;

            TypeMeta typeMeta = type.getTypeMeta();
            if (typeMeta == null) return;

            //只需要处理用户自定义的。
            if (!typeMeta.isUserDefined()) return;

            //类型及其父类中，任一字段设置了忽略或绑定相关的注解，就不加入到irVarDecls
            if (matchCommandClass(typeMeta)) {
                irVarDecls.add(irVarDecl);
            }
        }

        /**
         * 判断所有祖属性是否有被忽略的属性
         * @param typeMeta
         * @return
         */
        private boolean matchCommandClass(TypeMeta typeMeta) {
            // Returns false as soon as any field of any type in getSupers() carries one of the
            // five attributes, and true otherwise, including when the supers set is empty; true
            // means the parameter is reported.
            FSet<TypeMeta> supers = typeMeta.getSupers();
            for (TypeMeta aSuper : supers) {
                Collection<FieldMeta> fieldMetas = aSuper.getFields();
                boolean anyMatch = fieldMetas.stream().anyMatch(f -> Arrays.asList("Newtonsoft.Json.JsonIgnoreAttribute",
                        "System.Text.Json.Serialization.JsonIgnoreAttribute",
                        "System.ServiceModel.DomainServices.Server.ExcludeAttribute",
                        "System.Runtime.Serialization.DataMemberAttribute",
                        "System.Runtime.Serialization.IgnoreDataMemberAttribute").stream()
                        .anyMatch(a -> fieldMetaAnnotationsContains(f, a)));
                if (anyMatch) return false;
            }
            return true;
        }
    }
}
