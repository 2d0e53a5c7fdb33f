/*
 * Flags parameters of public, non-constructor methods in types that have
 * Microsoft.AspNetCore.Mvc.ControllerBase among their supertypes, when neither the method nor the
 * parameter carries BindAttribute and the parameter type is non-primitive and outside the System
 * and Microsoft namespaces. matchBodyIRNode walks one function declaration with a fresh inner
 * visitor. Each visited variable declaration runs through a chain of early-return filters, and
 * only declarations that pass every filter are appended to the visitor's list, which becomes the
 * result. Parameter types whose supertypes carry BindAttribute or declare JsonIgnore fields are
 * excluded by matchCommandClass.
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

public class InsecureBinderConfigurationAnalyzer7 extends StructuralMatch {

	@Override
	public List<? extends IRNode> matchBodyIRNode(IRFunDecl irFunDecl) {

		// A new visitor per call keeps matches from different functions apart, since the list
		// lives in the visitor.
		MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
		irFunDecl.accept(myNSTVisitorAdapter, null);
		return myNSTVisitorAdapter.getIrVarDecls();
	}

    @Override
    public String getRuleID() {
        return "B952A003-91EA-4654-954F-B1F6EFCFA186";
    }

    /**
     * Collects matching parameter declarations while the IR tree of the function is walked.
     */
    private class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {
        public List<IRVarDecl> getIrVarDecls() {
            return irVarDecls;
        }

        private List<IRVarDecl> irVarDecls = new ArrayList<IRVarDecl>();

        @Override
        public Object visit(IRVarDecl irVarDecl, Object data) {
            match(irVarDecl);
            // Filtering runs before the default descent, so nested declarations are still visited
            // and appended after their parent in walk order.
            super.defaultVisit(irVarDecl, data);
            return null;
        }

        private void match(IRVarDecl irVarDecl) {
            if (irVarDecl == null) {
                return;
            }
            if ("this~".equals(irVarDecl.getName())) {
                return;
            }
            IRFunDecl funDecl = irVarDecl.getEnclosingFunDecl();
            if (funDecl == null) {
                return;
            }
            FunMeta funMeta = funDecl.getMetaData();
            if (funMeta == null) {
                return;
            }
            // Local variables also reach this point; only declarations in the enclosing function's
            // parameter list go on.
            if (!funDecl.getParamList().contains(irVarDecl)) {
                return;
            }
            if (!funMeta.checkModifiers(IRModifiers.PUBLIC)) {
                return;
            }
            if (funMeta.isConstructor()) {
                return;
            }
            if (Pattern.matches(".*init\\^", funMeta.getSimpleName())) { // 跳过名称以init^结尾的函数
                return;
            }
            TypeMeta typeMeta = funMeta.getEnclosingType();
            if (!superTypeMetasContains(typeMeta, "Microsoft.AspNetCore.Mvc.ControllerBase")) {
                return;
            }
            if (funMetaAnnotationsContains(funMeta,"Microsoft.AspNetCore.Mvc.BindAttribute")) {
                return;
            }
            if(varDeclAnnotationsContains(irVarDecl,"Microsoft.AspNetCore.Mvc.BindAttribute")){
                return;
            }
            Type type = irVarDecl.getTypeAsWritten();
            if (type == null) {
                return;
            }
            TypeMeta argTypeMeta = type.getTypeMeta();
            if (argTypeMeta == null) {
                return;
            }
            // A parameter type accepted by matchCommandClass ends the check without a match.
            if (matchCommandClass(argTypeMeta)) {
                return;
            }
            // getTypeName gives the qualified name, so System.String or Microsoft.Extensions.Foo
            // is skipped while MyApp.Models.User continues.
            if (Pattern.matches("System\\..*|Microsoft\\..*", getTypeName(type))) {
                return;
            }
            if (type.isPrimitive()) {
                return;
            }
            irVarDecls.add(irVarDecl);
        }

        // 若命中Command Class，返回true
        // 命中的情况 1. class父类有BindAttribute标注 2. 父类字段有JsonIgnore标注
        private boolean matchCommandClass(TypeMeta typeMeta) {
            // The supertypes are read once and used by both checks below; the first check returns
            // as soon as any supertype carries BindAttribute.
            FSet<TypeMeta> superTypeMetas = typeMeta.getSupers();
            if(superTypeMetas.stream().anyMatch(superTypeMeta-> typeMetaAnnotationsContains(superTypeMeta,"Microsoft.AspNetCore.Mvc.BindAttribute"))){
                return true;
            }
            // 父类中的JsonIgnore字段
            Collection<FieldMeta> fieldMetas=null;
            for(TypeMeta superTypeMeta:superTypeMetas){
                fieldMetas=superTypeMeta.getFields();
                // A supertype counts when any of its fields carries either the Newtonsoft.Json or
                // the System.Text.Json JsonIgnoreAttribute; the first such supertype ends the
                // search.
                if(CollectionUtils.isNotEmpty(superTypeMetas) &&
                        fieldMetas.stream().anyMatch(fieldMeta -> Arrays.asList("Newtonsoft.Json.JsonIgnoreAttribute","System.Text.Json.Serialization.JsonIgnoreAttribute").stream().anyMatch(x->fieldMetaAnnotationsContains(fieldMeta,x)))){
                    return true;
                }
            }
            return false;
        }
    }
}
