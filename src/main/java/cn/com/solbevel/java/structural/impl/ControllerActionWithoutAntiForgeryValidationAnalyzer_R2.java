/*
 * Reports ASP.NET Core controller actions that take parameters and are not covered by anti-forgery
 * validation. match gates on a public instance method in a ControllerBase-derived type and on an
 * IActionResult return, either declared or found on a return statement by MyNSTVisitorAdapter. It
 * also needs at least one real parameter and a passing matchParamType. It then excludes methods
 * marked NonAction or ValidateAntiForgeryToken. It also excludes methods whose class has
 * AutoValidateAntiforgeryToken, unless the method opts out with IgnoreAntiforgeryToken.
 */
package cn.com.solbevel.java.structural.impl;

import cn.com.solbevel.java.structural.StructuralCommon;
import cn.com.solbevel.java.structural.StructuralMatch;
import cn.com.solbevel.parse.ir.IRModifiers;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRReturnStmt;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/*
1.方法要公共、实例化
2.返回类型继承IActionResult
3.参数
4.注解[NonAction]、[ValidateAntiForgeryToken]
5.注解[AutoValidateAntiforgeryToken] 与 [IgnoreAntiforgeryToken]
* */
public class ControllerActionWithoutAntiForgeryValidationAnalyzer_R2 extends StructuralMatch{

    /**
     * Collects the return statements whose expression has IActionResult among the supertypes of
     * its written type. match builds a new instance for each analyzed method.
     */
    public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object,Object>{
        private List<IRReturnStmt> returnStmts = new ArrayList<>();


        @Override
        public Object visit(IRReturnStmt node, Object data) {
            visitReturnStmt(node);
            super.defaultVisit(node, data);
            return null;
        }

        private void visitReturnStmt(IRReturnStmt returnStmt)
        {
            if(returnStmt == null)
                return;

            IRExpression expression = returnStmt.getExpression();
            if (expression== null)
                return;

            Type type = expression.getTypeAsWritten() ;
            if(type==null)
                return;

            TypeMeta typeMeta = type.getTypeMeta();
            if(superTypeMetasContains(typeMeta,"Microsoft.AspNetCore.Mvc.IActionResult"))
            {
                returnStmts.add(returnStmt);
            }
        }

        public List<IRReturnStmt> getReturnStmts() {
            return returnStmts;
        }
    }

    /**
     * Collects calls that resolve to a method named exactly SaveChanges or SaveChangesAsync,
     * declared in a type with DbContext among its supertypes.
     */
    public class MyNSTVisitorAdapter2 extends IRVisitorAdapter<Object,Object>{
        private List<IRFunCall> funCalls = new ArrayList<>();

        @Override
        public Object visit(IRFunCall node, Object data) {
            visitFunCall(node);
            super.defaultVisit(node, data);
            return null;
        }

        private void visitFunCall(IRFunCall funCall)
        {
            if(funCall == null)
                return;

            FunMeta funMeta = funCall.getPrimaryFunResolution();
            if(funMeta == null)
                return;
            TypeMeta typeMeta = funMeta.getEnclosingType();

            if(Pattern.matches("SaveChanges(Async)?",funMeta.getSimpleName())
                    && superTypeMetasContains(typeMeta,"Microsoft.EntityFrameworkCore.DbContext"))
            {
                funCalls.add(funCall);
            }
        }

        public List<IRFunCall> getFunCalls() {
            return funCalls;
        }

    }

    private boolean match(FunMeta funMeta){
        //*1.*1.*1.public & Instance
        if(!funMeta.isPublic() ||funMeta.isStatic())
            return false;

        //*2.*2.*2.控制器类是不是继承自ControllerBase
        TypeMeta typeMeta = funMeta.getEnclosingType();
        if(typeMeta ==null)
            return false;
        if(!superTypeMetasContains(typeMeta,"Microsoft.AspNetCore.Mvc.ControllerBase"))
            return false;

        //返回类型是不是继承自IActionResult
        Type returnType = funMeta.getReturnType();
        if(returnType ==null)
            return false;
        TypeMeta returnTypeMeta = returnType.getTypeMeta();
        IRFunDecl irFunDecl = funMeta.getDecl();
        // The walk always runs. Its result matters only when the declared return type fails the
        // IActionResult test below.
        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        irFunDecl.accept(myNSTVisitorAdapter,null);

        if(!superTypeMetasContains(returnTypeMeta,"Microsoft.AspNetCore.Mvc.IActionResult"))
        {
            // A declared return type outside IActionResult is kept only if at least one return
            // statement yields an IActionResult-derived value. With no such return the method is
            // dropped.
            if(myNSTVisitorAdapter.getReturnStmts().size()<1)
                    return false;
            }


        //*3.*3.*3.有没有参数
        List<IRVarDecl> varDecls = getRealParams(funMeta);

        // Methods without real parameters are never reported.
        if(varDecls.size() <1)
            return false;
        // matchParamType runs before the annotation exclusions, so its call-chain search is done
        // even for methods that are excluded afterwards.
        if(!matchParamType(funMeta,varDecls))
            return  false;

        //*4.*4.*4.注解NonAction
        if(funMetaAnnotationsContains(funMeta,"Microsoft.AspNetCore.Mvc.NonActionAttribute"))
            //Mvc框架找不到这个action,也不能被调用，当然也不会有安全问题
            return  false;


        //*5.*5.have [ValidateAntiForgeryToken] return false;
        if(funMetaAnnotationsContains(funMeta,
                "Microsoft.AspNetCore.Mvc.ValidateAntiForgeryTokenAttribute"))
            return  false;

        //*6.*6.*6.1.类定义上加了注解[AutoValidateAntiforgeryToken]
        //*6.  2.方法声明上加了注解[IgnoreAntiforgeryToken]
        //*6.满足1且不满足2时，方法是安全的
        if( typeMetaAnnotationsContains(typeMeta,"Microsoft.AspNetCore.Mvc.AutoValidateAntiforgeryTokenAttribute"))
        {
            // For example, AutoValidateAntiforgeryToken on the class together with
            // IgnoreAntiforgeryToken on the method passes this check, so the method is still
            // reported.
            if(!funMetaAnnotationsContains(funMeta,"Microsoft.AspNetCore.Mvc.IgnoreAntiforgeryTokenAttribute"))
                return  false;
        }

        // Reached when no exclusion applies.
        return true;
    }
    /**
     * Returns true at the first check that holds, in the order written: Delete prefix, a Bind
     * attribute on a parameter, ActionName, set_ methods, then reaches. Here ActionName is matched
     * by full type name through getTypeName, and it passes when any element value matches Delete
     * under matchesValueFromRule.
     */
    private boolean matchParamType(FunMeta funMeta,List<IRVarDecl> varDecls){
        //*1.get /delete 请求本身是危险的！有的时候靠方法名
        //名字开头是Delete的方法全部返回危险

        if(funMeta.getSimpleName().startsWith("Delete"))
            return  true;

        //*2.方法参数上有[Bind]注解

        if(varDecls.stream().anyMatch(v -> varDeclAnnotationsContains(v,
                "Microsoft.AspNetCore.Mvc.BindAttribute")))
            return  true;

    //*3.[ActionName("Delete")]
        if(funMeta.getAnnotations().stream().anyMatch(a ->"Microsoft.AspNetCore.Mvc.ActionNameAttribute".equals(getTypeName(a.getAnnotationType()))
                && a.getElements().entrySet().stream().anyMatch(
                e -> e.getValue().getConstantValue().matchesValueFromRule("Delete"))))
            return true;

        //*4.参数中的[FormBody]分析不出来->分析参数类型的公共set_方法
        //  以及方法调用链中有没有数据库操作，SaveChanges
          for(int  i=0 ;i<varDecls.size();i++)
          {
              IRVarDecl  irVarDecl = varDecls.get(i);
              Type type = irVarDecl.getTypeAsWritten();
              TypeMeta typeMeta = type.getTypeMeta();
              if(typeMeta.checkModifiers(IRModifiers.PUBLIC))
              {
                  // Non-public parameter types are skipped. A public type qualifies with any
                  // public instance set_* method that takes exactly one real parameter.
                  if(typeMeta.getLocalFunctions().stream().anyMatch(f -> f.isPublic() && !f.isStatic()
                          && f.getSimpleName().startsWith("set_")
                          && getRealParams(f).size() == 1))
                      return  true;
                  }

          }

          // Searches the call chain with a matcher that walks each reached function's declaration
          // with a fresh MyNSTVisitorAdapter2. The matcher accepts once at least one DbContext
          // SaveChanges call is found.
          if(reaches(funMeta, new StructuralCommon.FunMetaMatcher() {
              @Override
              public boolean matchFunMeta(FunMeta f) {
                  if(f == null)
                      return false;
                  IRFunDecl funDecl = f.getDecl();
                  if (funDecl == null)
                      return  false;
                  MyNSTVisitorAdapter2 myNSTVisitorAdapter2 = new MyNSTVisitorAdapter2();
                  funDecl.accept(myNSTVisitorAdapter2,null);
                  if(myNSTVisitorAdapter2.getFunCalls().size()>0){
                      return true;
                  }
                  return  false;
              }
          }))
              return true;

        return false;
    }
    /**
     * The base matchFunMeta is called only when match rejects, and its result is ignored, so the
     * answer is then false.
     */
    @Override
    public boolean matchFunMeta(FunMeta funMeta){

        if(match(funMeta)){
            return  true;
        }
        super.matchFunMeta(funMeta);
       return false;
    }

    @Override
    public String getRuleID(){
        return "64377A7C-0B2F-4D75-9AA6-E41888032D9B";
    }
}
