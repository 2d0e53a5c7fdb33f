/*
 * Reports public MVC controller action parameters declared as System.Web.HttpPostedFileBase. For
 * each variable declaration the visitor sees, visitVarDecl looks up the enclosing function and
 * keeps the declaration only if all of these hold. It must be one of that function's parameters,
 * and the function must be public. The return type's supertypes must include
 * System.Web.Mvc.ActionResult, and the enclosing type's supertypes must include
 * System.Web.Mvc.ControllerBase. Finally, the written type name must be exactly
 * System.Web.HttpPostedFileBase. Matches collect in irVarDecls, which matchBodyIRNode returns
 * after walking the function with a fresh visitor.
 */
package cn.com.solbevel.java.structural.impl;

import cn.com.solbevel.java.structural.StructuralMatch;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;

import java.util.ArrayList;
import java.util.List;

public class FileUploadAnalyzer_R1 extends StructuralMatch {
    @Override
    public List<? extends IRNode> matchBodyIRNode(IRFunDecl funDecl) {
        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        funDecl.accept(myNSTVisitorAdapter,null);
        return myNSTVisitorAdapter.getIrVarDecls();
    }

    public String getRuleID() {
        return "A6FE1099-5976-475D-96DB-013CA5AEA003";
    }

    private class MyNSTVisitorAdapter extends IRVisitorAdapter<Object,Object>{

        public List<IRVarDecl> getIrVarDecls() {
            return irVarDecls;
        }

        private List<IRVarDecl> irVarDecls = new ArrayList<IRVarDecl>();

        @Override
        public Object visit(IRVarDecl node, Object data) {
            // The declaration is checked before defaultVisit continues from it.
            visitVarDecl(node);
            super.defaultVisit(node,data);
            return null;
        }

        private void visitVarDecl(IRVarDecl varDecl) {
            if(varDecl == null) return;
            IRFunDecl funDecl = varDecl.getEnclosingFunDecl();
            if(funDecl == null)return;
            //检查参数列表是否为空
            List<IRVarDecl> paramList = funDecl.getParamList();
            // Functions without parameters end here, so their local declarations are never
            // reported.
            if(paramList == null || paramList.isEmpty()) return;
            //检查参数中是否含有该IRVarDecl参数
            if(!paramList.contains(varDecl)) return;
            //获取方法元数据
            FunMeta funMeta = funDecl.getMetaData();
            if(funMeta == null) return;
            //检查方法是否为公共方法
            if (!funMeta.isPublic()) return;

            //检查方法返回类型是否继承自System.Web.Mvc.ActionResult
            Type type = funMeta.getReturnType();
            if(type == null)return;
            //获取方法返回值元数据
            TypeMeta returnType = type.getTypeMeta();
            if(returnType == null)return;
            // A supertype test, so a method returning a subclass of ActionResult also passes.
            if(!superTypeMetasContains(returnType,"System.Web.Mvc.ActionResult"))return;

            //检查方法所在类是否继承自 System.Web.Mvc.ControllerBase
            TypeMeta typeMeta = funMeta.getEnclosingType();
            if(typeMeta == null)return;
            // The enclosing type is tested the same way, so controllers deriving indirectly from
            // ControllerBase pass.
            if(!superTypeMetasContains(typeMeta,"System.Web.Mvc.ControllerBase"))return;
            //检查参数类型是否为System.Web.HttpPostedFileBase
            Type varType = varDecl.getTypeAsWritten();
            if(varType == null)return;
            // Unlike the return and enclosing types, the parameter is compared by exact type name,
            // so a subtype of HttpPostedFileBase does not match.
            if(!"System.Web.HttpPostedFileBase".equals(getTypeName(varType)))return;
            irVarDecls.add(varDecl);
        }
    }
}
