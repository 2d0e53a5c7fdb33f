/*
 * Decides whether a System.Web.Mvc controller method counts as an action that is not limited to
 * POST. matchFunMeta requires an enclosing type with Controller among its supertypes and a return
 * type with ActionResult among its supertypes. It also requires a public instance method with at
 * least one parameter and no NonAction, HttpPost or AcceptVerbs annotation. After those gates it
 * matches a name starting with Delete, or else asks isRightType whether some parameter type
 * exposes a suitable set_ method.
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

public class ControllerActionNotRestrictedPOSTAnalyzer_R1 extends StructuralMatch
{
    private final Pattern pattern = Pattern.compile("Delete.*");
    private final Pattern pattern2 = Pattern.compile("set_.*");

    /**
     * Scans the parameter types in order. A parameter whose type has no metadata ends the scan
     * with false, even if a later parameter would qualify. Within a public type, the first method
     * that matches set_.*, is public and non-static, and declares exactly two parameter types
     * gives true. Non-public types are skipped.
     */
    public boolean isRightType(FunMeta funMeta) {
    for (Type type : funMeta.getParameterTypes()) {
        TypeMeta typeMeta = type.getTypeMeta();
        if (typeMeta == null)
            return false;
        if (typeMeta.checkModifiers(IRModifiers.PUBLIC)) {
            for (FunMeta localFunction : typeMeta.getLocalFunctions()) {
                if (pattern2.matcher(localFunction.getSimpleName()).matches()) {
                    if (localFunction.isPublic() && !localFunction.isStatic()) {
                        if (localFunction.getParameterTypes().length == 2) {
                            return true;
                        }
                    }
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
          2.instance
          3.public
          4.has any parameter.
          5.is in controller
          6.do not has [NonAction] attribute
          7.do not has [HttpPost] attribute
          8.return type is ActionResult
          9.a public parameter type has a public instance set_* method with 2 parameters
          10.Delete*

          so,need to match non_strict_mode and strict_mode
        */
        TypeMeta enclosingType = funMeta.getEnclosingType();
        // Without enclosing or return type metadata the method cannot be judged, so it is not
        // reported.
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
        //8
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
                            if (!funMetaAnnotationsContains(funMeta, "System.Web.Mvc.HttpPostAttribute"))
                            {
                                //非严格模式
                                if (!funMetaAnnotationsContains(funMeta, "System.Web.Mvc.AcceptVerbsAttribute"))
                                {
                                    // matches() on Delete.* only needs the prefix, so DeleteUser
                                    // and Delete both return true here. A name such as RemoveUser
                                    // falls through to isRightType.
                                    Matcher matcher = pattern.matcher(funMeta.getSimpleName());
                                    if (matcher.matches())
                                    {
                                        return true;
                                    }
                                    //严格模式需要满足条件9
                                    if (isRightType(funMeta)) {
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        // Reached when any gate fails. An AcceptVerbs annotation blocks the match whatever verbs
        // it lists, because its values are not read here.
        return false;
    }

    @Override
    public String getRuleID(){
        return "7B41241B-9B2A-4545-BED3-903FF1F9563F";
    }
}
