/*
 * Reports public methods of types that have System.Web.Http.ApiController among their supertypes
 * when validation attributes are present but the model state is never checked. matchBodyIRNode
 * runs a fresh visitor over one function declaration. Each IRFunDecl the visitor reaches is
 * flagged when Judge or Judge2 finds an annotation deriving from ValidationAttribute and Judge3
 * finds no call to the ModelStateDictionary IsValid getter. The flagged declarations are returned
 * as the match result.
 */
package cn.com.solbevel.java.structural.impl;

import cn.com.solbevel.java.structural.StructuralMatch;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;
import cn.com.solbevel.scan.metadata.FieldMeta;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.metadata.annotations.Annotation;
import cn.com.solbevel.util.fset.FList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Web API 模型未校验分析
 */
public class UnvalidatedWebAPIModelAnalyzer extends StructuralMatch {

    public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {

        /**
         * Holds flagged declarations rather than calls; each visitor has its own list, so results
         * of separate matchBodyIRNode calls never mix.
         */
        private List<IRFunDecl> funCallList = new ArrayList<>();

        public List<IRFunDecl> getFunDeclList() {
            return funCallList;
        }

        //参数上带有校验注解
        public boolean Judge(IRFunDecl node) {
            // Looks only at annotations written on the parameters themselves; the first one
            // deriving from ValidationAttribute returns true, and a method with no parameters or
            // no annotations yields false.
            List<IRVarDecl> paraList = node.getParamList();
            for (IRVarDecl para : paraList) {
                Set<? extends Annotation> annotations = para.getAnnotations();
                for (Annotation annotation : annotations) {
                    Type anType = annotation.getAnnotationType();
                    if (superTypeMetasContains(anType.getTypeMeta(), "System.ComponentModel.DataAnnotations.ValidationAttribute")) {
                        return true;
                    }
                }
            }
            return false;
        }

       //输入、object
        public boolean Judge2(IRFunDecl node) {
            FunMeta funMeta = node.getMetaData();
            // Checks the parameter types instead: a model type counts if any of its fields, or any
            // function it declares itself, carries a ValidationAttribute-derived annotation; types
            // without metadata are skipped.
            List<Type> irVars = getParameterTypes(funMeta);
            for (Type irVar : irVars) {
                TypeMeta tm = irVar.getTypeMeta();
                if(tm==null) continue;
                for (FieldMeta fieldMeta : tm.getFields()) {
                    Set<? extends Annotation> annotations = fieldMeta.getAnnotations();
                    for (Annotation annotation : annotations) {
                        Type anType = annotation.getAnnotationType();
                        TypeMeta fm = anType.getTypeMeta();
                        if (superTypeMetasContains(fm, "System.ComponentModel.DataAnnotations.ValidationAttribute")) {
                            return true;
                        }
                    }
                }
                for (FunMeta fmm : irVar.getTypeMeta().getLocalFunctions()) {
                    Set<Annotation> anns = fmm.getAnnotations();
                    for (Annotation ann : anns) {
                        TypeMeta at = ann.getAnnotationType().getTypeMeta();
                        if (superTypeMetasContains(at, "System.ComponentModel.DataAnnotations.ValidationAttribute")) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        public boolean Judge3(IRFunDecl node) {
            FunMeta funMeta = node.getMetaData();
            // Only a direct callee named get_IsValid whose enclosing type has exactly the
            // ModelStateDictionary unique name counts as a model check; callees without an
            // enclosing type are skipped before the name is read.
            for (FunMeta funMe : funMeta.getCallees()) {
                TypeMeta cal = funMe.getEnclosingType();
                if (cal != null && cal.getUniqueName().equals("System.Web.Http.ModelBinding.ModelStateDictionary") && funMe.getSimpleName().equals("get_IsValid")) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public Object visit(IRFunDecl node, Object arg) {
            FunMeta funMeta = node.getMetaData();
            // The public and base-type tests run first. Example: a public controller method taking
            // a model with an annotated field that never reads ModelState.IsValid is added.
            if (funMeta.isPublic() && superTypeMetasContains(funMeta.getEnclosingType(), "System.Web.Http.ApiController") && (Judge(node) || Judge2(node)) && !Judge3(node)) {
                funCallList.add(node);
            }
            // Traversal continues into the body either way, so nested function declarations are
            // judged too.
            super.defaultVisit(node, arg);
            return null;
        }
    }

    @Override
    public List<? extends IRNode> matchBodyIRNode(IRFunDecl irFunDecl) {
        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        irFunDecl.accept(myNSTVisitorAdapter, null);
        return myNSTVisitorAdapter.getFunDeclList();
    }

    @Override
    public String getRuleID() {
        return "B33D5E13-D05C-4976-B8FF-241AFD0A21C1";
    }
}
