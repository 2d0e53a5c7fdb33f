/*
 * Flags ASP.NET Core controller actions that take parameters and are not limited to POST. match
 * applies its gates in order: a public instance method, an enclosing type derived from
 * ControllerBase, and an IActionResult return, either declared or found on a return statement by
 * MyNSTVisitorAdapter. It then needs at least one real parameter and a passing matchParamType.
 * Finally it requires no NonAction, no HttpPost and no AcceptVerbs value matching POST.
 * matchParamType can fall back to reaches with a matcher that uses MyNSTVisitorAdapter2 to find
 * DbContext SaveChanges calls along the call chain.
 */
package cn.com.solbevel.java.structural.impl;

import cn.com.solbevel.java.structural.StructuralCommon;
import cn.com.solbevel.java.structural.StructuralMatch;
import cn.com.solbevel.parse.ir.IRModifiers;
import cn.com.solbevel.scan.analyzer.constants.ArrayConstant;
import cn.com.solbevel.scan.analyzer.constants.ConstantValue;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRReturnStmt;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.metadata.annotations.Annotation;
import cn.com.solbevel.scan.metadata.annotations.AnnotationElement;
import cn.com.solbevel.util.fset.FMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 1.是公共、实例方法
 * 2.控制器类继承 自ControllerBase
 * 3.控制器返回类型继承自IActionResult(主要是第三方框架)
 * 4.控制器参数，看似无屁用，有的方法的调用链中有操作数据库，比如会调用dbcontext.SaveChanges()
 * 5.以Delete开头
 * 6.注解NonAction
 * 7.Attr:[HttpPost]
 * 8.Attr:[AcceptVerbs]
 *
 */
public class ControllerActionNotRestrictedPOSTAnalyzer_R2 extends StructuralMatch{
    /**
     * Collects the return statements whose expression has IActionResult among the supertypes of
     * its written type. match reads this list only when the declared return type fails that test.
     */
    public  class  MyNSTVisitorAdapter  extends IRVisitorAdapter<Object,Object> {

        /**
         * Fills during one traversal. match creates a new adapter for each method, so lists from
         * different methods never mix.
         */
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

            // Uses the written type of the returned expression, not the method's declared return
            // type.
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
     * Collects calls whose primary resolved target is named exactly SaveChanges or
     * SaveChangesAsync and is declared in a type with DbContext among its supertypes.
     * Pattern.matches needs the whole name to match, so SaveChangesLater is not collected.
     */
    public  class  MyNSTVisitorAdapter2  extends IRVisitorAdapter<Object,Object> {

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

    private boolean  match(FunMeta funMeta)
    {
        //-----是公共、实例方法

        if(!funMeta.isPublic() || funMeta.isStatic())
            return false;

        //===============
        //---控制器类继承 自ControllerBase

        TypeMeta typeMeta = funMeta.getEnclosingType();// 方法所在的类
        if(typeMeta == null)
            return false;

        if(!superTypeMetasContains(typeMeta,
                "Microsoft.AspNetCore.Mvc.ControllerBase"))
            return false;

        //===========
        //---控制器返回类型继承自IActionResult(主要是第三方框架)

        Type returnType = funMeta.getReturnType();
        if(returnType ==null)
            return false;
        TypeMeta returnTypeMeta = returnType.getTypeMeta();

        IRFunDecl irFunDecl = funMeta.getDecl();
        if(irFunDecl == null)
            return false;
        // The body walk runs before the return-type test, even when the declared type already
        // passes. Its result is read only in the fallback below.
        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        irFunDecl.accept(myNSTVisitorAdapter,null);

        if(!superTypeMetasContains(returnTypeMeta,"Microsoft.AspNetCore.Mvc.IActionResult"))
        {
            // Fallback: a method whose declared return type lacks IActionResult is still kept if
            // at least one return statement returns an IActionResult-derived value.
            if(myNSTVisitorAdapter.getReturnStmts().size()<1)
                 return false;
        }

        //===========
        //---控制器参数，看似无屁用，有的方法的调用链中有操作数据库，比如会调用dbcontext.SaveChanges()

        List<IRVarDecl> varDecls = getRealParams(funMeta);

        // At least one real parameter, counted by getRealParams, is required, so parameterless
        // actions are never reported.
        if(varDecls.size() <1)
            return false;

        // matchParamType runs before the NonAction and HttpPost checks. Its call-chain search is
        // therefore done even for methods those checks then reject.
        if(!matchParamType(funMeta,varDecls))
            return false;

        //=============
        //----6.*6.*6.注解NonAction

        if(funMetaAnnotationsContains(funMeta,"Microsoft.AspNetCore.Mvc.NonActionAttribute"))
            //Mvc框架找不到这个action,也不能被调用，当然也不会有安全问题
            return  false;

        //=============
        //----7.*7.*Attr:[HttpPost]

        if(funMetaAnnotationsContains(funMeta,"Microsoft.AspNetCore.Mvc.HttpPostAttribute"))
          return false;


        //=============
        //----8.*8.*Attr:[AcceptVerbs]
        //拿到AcceptVerbs注解的值,值可以是数组

        //如果匹配到的值含Post（Post或者Get|Post这样的），返回False,可能的漏报。
        //其他情况返回True,可能的误报。


        if(funMeta.getAnnotations()!=null)
            for(Annotation annotation :funMeta.getAnnotations() )
            {
              // Annotations without a resolved type are skipped.
              Type annotationType = annotation.getAnnotationType();
              if(annotationType==null)
                    continue;

              // The attribute is compared by full type name, so an AcceptVerbs attribute from
              // another namespace is ignored.
              String currentAnnotationTypeName =  getTypeName(annotationType);
              if("Microsoft.AspNetCore.Mvc.AcceptVerbsAttribute".equals(currentAnnotationTypeName))
              {
                  FMap<String,AnnotationElement>  elementFMap = annotation.getElements();
                  if(elementFMap!=null && elementFMap.size()>=1)
                      for( Map.Entry<String,AnnotationElement>  entry:elementFMap.entrySet())
                      {
                          AnnotationElement annotationElement = entry.getValue();
                        ConstantValue  constantValue = annotationElement.getConstantValue();
                        // A single element whose constant matches POST under matchesValueFromRule
                        // ends the method as not reported. For an array constant each entry is
                        // tested, so an entry list with both a GET and a POST value also stops it.
                        if(constantValue.matchesValueFromRule("POST"))
                        {
                            return false;
                        }
                        else if (constantValue instanceof  ArrayConstant)
                        {
                            ArrayConstant arrayConstant = (ArrayConstant)constantValue;
                            if(arrayConstant.getContents().stream().anyMatch(c -> c.matchesValueFromRule("POST")))
                                return false;
                        }
                      }
              }
            }


        // Reached when no AcceptVerbs element matches POST, including when the method has no
        // AcceptVerbs annotation at all.
        return true;
    }
/**
 * Returns true at the first check that holds, in the order written. The ActionName test compares
 * only the simple name ActionNameAttribute, so an attribute of that name from any namespace counts
 * if any of its element values matches Delete. The reaches search runs only when every earlier
 * check fails.
 */
private boolean  matchParamType(FunMeta funMeta,List<IRVarDecl> varDecls)
{

    //-----匹配到的是（Delete），规则是错误的。所有，允许强匹配Delete开头
    if(funMeta.getSimpleName().startsWith("Delete"))
        return true;

    //----参数上有[Bind]注解
    if(varDecls.stream().anyMatch(v -> varDeclAnnotationsContains(v,
            "Microsoft.AspNetCore.Mvc.BindAttribute")))
        return  true;

    //-----前面有[ActionName("Delete")]注解
    if(funMeta.getAnnotations().stream().anyMatch(a ->"ActionNameAttribute".equals(a.getAnnotationType().getSimpleName())
            && a.getElements().entrySet().stream().anyMatch(
                    e -> e.getValue().getConstantValue().matchesValueFromRule("Delete"))))
        return true;


    //---判断后面是否有[ValidateAntiForgeryToken]注解,如果有就不安全，返回true,终止查找
    if(funMetaAnnotationsContains(funMeta,"Microsoft.AspNetCore.Mvc.ValidateAntiForgeryTokenAttribute"))
        return true;

    //----参数类型是否是带有公共实例set_方法（一个参数）的公共类型
    for(int i=0;i<varDecls.size();i++)
    {
        // Only public parameter types are examined. A type qualifies with any public instance
        // method whose name starts with set_ and that has exactly one real parameter.
        IRVarDecl  irVarDecl= varDecls.get(i);

        Type type = irVarDecl.getTypeAsWritten();

        TypeMeta typeMeta = type.getTypeMeta();

        if(typeMeta.checkModifiers(IRModifiers.PUBLIC))
        {
            if(typeMeta.getLocalFunctions().stream().anyMatch(f -> f.isPublic() && !f.isStatic()
                    && f.getSimpleName().startsWith("set_") && getRealParams(f).size() == 1))

                return  true;
            }
    }

    //-----查找方法调用链中是否有数据库操作
    if(reaches(funMeta, new StructuralCommon.FunMetaMatcher() {
        // reaches applies this matcher along the call chain. A function counts when a fresh
        // MyNSTVisitorAdapter2 finds at least one DbContext SaveChanges call in its own
        // declaration.
        @Override
        public boolean matchFunMeta(FunMeta f) {
            if(f == null)
                return false;

            IRFunDecl funDecl = f.getDecl();
            // A function without a declaration has no body to walk, so it does not match.
            if (funDecl == null)
                return  false;

            MyNSTVisitorAdapter2 myNSTVisitorAdapter2 = new MyNSTVisitorAdapter2();
            funDecl.accept(myNSTVisitorAdapter2,null);

            if(myNSTVisitorAdapter2.getFunCalls().size()>0)
            {
                return true;
            }
            return  false;
        }
    }))
           return  true;
        return false;
    }


    /**
     * Returns true when match accepts. On rejection the base implementation is still called, but
     * its result is discarded and false is returned.
     */
    @Override
    public boolean matchFunMeta(FunMeta funMeta) {
        if(match(funMeta))
        {
            return  true;
        }
        super.matchFunMeta(funMeta);
        return  false;
    }
    @Override
    public String getRuleID(){
        return "FF22E33B-44CC-4EB1-B984-6B37D690EE62";
    }
}
