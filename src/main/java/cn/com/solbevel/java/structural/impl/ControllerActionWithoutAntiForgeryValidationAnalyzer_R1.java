/*
 * Reports System.Web.Mvc controller actions that carry no anti-forgery validation attribute.
 * matchFunMeta requires an enclosing type with Controller among its supertypes and a return type
 * with ActionResult among its supertypes. It also requires a public instance method with at least
 * one parameter and no NonAction or ValidateAntiForgeryToken annotation. It then matches a name
 * starting with Delete, or else uses isRightType. HTTP verb attributes are not consulted, so a
 * method marked HttpPost can still match.
 */
package cn.com.solbevel.java.structural.impl;

import cn.com.solbevel.java.structural.StructuralMatch;
import cn.com.solbevel.parse.ir.IRModifiers;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
  [AcceptVerbs(HttpVerbs.Get | HttpVerbs.Post)]
需要对控制器方法名、返回值进行硬编码
**/

public class ControllerActionWithoutAntiForgeryValidationAnalyzer_R1 extends StructuralMatch
{
    private final Pattern pattern = Pattern.compile("Delete.*");
    private final Pattern pattern2 = Pattern.compile("set_.*");

    /**
     * Walks the parameter types in order, and a type without metadata ends the scan with false. In
     * a public type the first set_* method decides. It gives true only when it is public,
     * non-static and has exactly one real parameter. Otherwise false ends the whole scan and later
     * parameters are never checked.
     */
    public boolean isRightType(FunMeta funMeta) {
    for (Type type : funMeta.getParameterTypes()) {
        TypeMeta typeMeta = type.getTypeMeta();
        if (typeMeta == null)
            return false;
        if (typeMeta.checkModifiers(IRModifiers.PUBLIC)) {
            for (FunMeta localFunction : typeMeta.getLocalFunctions()) {
                if (pattern2.matcher(localFunction.getSimpleName()).matches()) {
                    // 只看第一个set_方法
                    if (localFunction.isPublic()) {
                        if (!localFunction.isStatic()) {
                            if (getRealParams(localFunction).size() == 1) {
                                return true;
                            }
                        }
                    }
                    return false;
                }
            }
        }
    }

    return false;
}


    @Override
    public boolean matchFunMeta(FunMeta funMeta) {
          /*
          condition:
          1.the return type is ActionResult.
          2.instance
          3.public
          4.has any parameter.
          5.is in controller.
          6.do not has [NonAction] attribute
          7.do not has [ValidateAntiforgeryToken]
          9.match Delete*

          so,need to match non_strict_mode and strict_mode
        */
        TypeMeta enclosingType = funMeta.getEnclosingType();
        // Missing enclosing or return type metadata ends the check as no match.
        if (enclosingType == null)
            return false;
        Type returnType = funMeta.getReturnType();
        if (returnType == null)
            return false;
        //5
        if (!superTypeMetasContains(enclosingType,"System.Web.Mvc.Controller"))
            return false;
        TypeMeta typeMeta = returnType.getTypeMeta();
        if (typeMeta == null)
            return false;
        //1
        if (!superTypeMetasContains(typeMeta,"System.Web.Mvc.ActionResult"))
            return false;

            //2
            if (!funMeta.isStatic())
            {
                //3
                if (funMeta.isPublic())
                {
                    //4
                    if (funMeta.getParameterTypes().length > 0)
                    {
                        //6
                        if (!funMetaAnnotationsContains(funMeta, "System.Web.Mvc.NonActionAttribute"))
                        {
                            //7
                            if (!funMetaAnnotationsContains(funMeta, "System.Web.Mvc.ValidateAntiForgeryTokenAttribute"))
                            {
                                //非严格模式
                                Matcher matcher = pattern.matcher(funMeta.getSimpleName());
                                // For example, DeleteOrder returns true here, while RemoveOrder
                                // falls through to isRightType.
                                if (matcher.matches())
                                {
                                    return true;
                                }
                                if (isRightType(funMeta)) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        // Reached when any gate fails or neither the name nor isRightType matches.
        return false;
    }

    @Override
    public String getRuleID(){
        return "BB9F200C-7260-4090-AC90-A4DA7E14BC51";
    }
}
