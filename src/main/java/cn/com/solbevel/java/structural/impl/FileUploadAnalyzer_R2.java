/*
 * Reports variable declarations of file-upload types inside public ASP.NET Core controller
 * actions. visitVarDecl first checks the declared type's supertypes for IFormFile or
 * HttpPostedFileBase. It then requires the enclosing function to be public and to return
 * IActionResult or a type whose supertypes match PATTERN_TYPE. That function must also sit in a
 * type derived from Microsoft.AspNetCore.Mvc.ControllerBase. Matching declarations collect in
 * irVarDecls, returned by matchBodyIRNode after a walk with a fresh visitor.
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
import java.util.regex.Pattern;

/**
 * 安全开发：.NetCore未校验文件上传导致的任意文件上传漏洞
 */
public class FileUploadAnalyzer_R2 extends StructuralMatch {
    @Override
    public List<? extends IRNode> matchBodyIRNode(IRFunDecl funDecl) {
        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        funDecl.accept(myNSTVisitorAdapter,null);
        return myNSTVisitorAdapter.getIrVarDecls();
    }

    public String getRuleID() {
        return "0F318B66-D880-491A-A1C7-570309973734";
    }

    /**
     * matches() with a trailing .* makes this a prefix test: "System.Threading.Tasks.Task" itself
     * and generic forms beginning with it both match.
     */
    private static final Pattern PATTERN_TYPE = Pattern.compile("System.Threading.Tasks.Task.*");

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
            //检查是否为IFormFile类型或者是System.Web.HttpPostedFileBase
            Type type = varDecl.getTypeAsWritten();
            if(type == null) return;
            TypeMeta typeMeta = type.getTypeMeta();
            if(typeMeta == null)return;
            // Supertype tests, so subtypes of either upload type count as well.
            if(!superTypeMetasContains(typeMeta,"Microsoft.AspNetCore.Http.IFormFile") && !superTypeMetasContains(typeMeta,"System.Web.HttpPostedFileBase"))return;

            // No parameter-list check is made, so local variables of an upload type in a
            // qualifying action are reported along with parameters.
            IRFunDecl funDecl = varDecl.getEnclosingFunDecl();
            if(funDecl == null) return;

            //获取方法元数据
            FunMeta funMeta = funDecl.getMetaData();
            if(funMeta == null) return;
            //检查方法是否为公共方法
            if (!funMeta.isPublic()) return;

            //检查方法返回类型是否是Microsoft.AspNetCore.Mvc.IActionResult类型或者继承于System.Threading.Tasks.Task <...>
            Type returnType = funMeta.getReturnType();
            if(returnType == null)return;

            TypeMeta returnTypeMeta = returnType.getTypeMeta();
            if(returnTypeMeta == null)return;
            // Either condition is enough: an IActionResult subtype, or a return type with a
            // Task-like supertype.
            if(!superTypeMetasContains(returnTypeMeta,"Microsoft.AspNetCore.Mvc.IActionResult") && !superTypeMetasMatches(returnTypeMeta,PATTERN_TYPE))return;

            //获取控制器元数据
            TypeMeta encloseType = funMeta.getEnclosingType();
            if(encloseType == null)return;

            //所在方法是否为控制器方法
            if(!superTypeMetasContains(encloseType,"Microsoft.AspNetCore.Mvc.ControllerBase"))return;
            // Reached only after every check; any missing metadata along the way ends the check
            // without a report.
            irVarDecls.add(varDecl);
        }
    }
}
