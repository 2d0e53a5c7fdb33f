/*
 * Marks the return slot of virtual, non-constructor get_ functions as a taint source. The
 * enclosing type must pass superTypeMetasContains for System.Web.Profile.ProfileBase, and the
 * return type name, from getTypeName, must end in one of the typeName alternatives. matchFunction
 * returns that slot's parameter location in a one-element list on a match, and an empty list
 * otherwise.
 */
package cn.com.solbevel.java.taint.impl.source;

import cn.com.solbevel.java.taint.Slot;
import cn.com.solbevel.java.taint.SourceFunctionMatch;
import cn.com.solbevel.parse.ir.IRModifiers;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.model.ParameterLocation;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class SourceFunctionMatchF9770C0CA97C481CAD065A97EFF1CE0D  extends SourceFunctionMatch  {
    /**
     * The leading .* allows any prefix, but the match must end on an alternative. A name like
     * X.ProfileCommon passes, while ProfileCommonList fails.
     */
    private static Pattern typeName= Pattern.compile(".*(ProfileCommon|ProfileGroupProfessionlProfile|ProfileGroupBasicInfo)");

    @Override
    public List<ParameterLocation> matchFunction(FunMeta funMeta) {
        List<ParameterLocation> sourceFunctionList = new ArrayList<ParameterLocation>();
        if (match(funMeta)) {
            Slot slot = getReturnSlot(funMeta);
            ParameterLocation parameterLocation = getParameterLocation(slot);
            sourceFunctionList.add(parameterLocation);
        }
        return sourceFunctionList;
    }

    /**
     * The outer test rejects constructors, functions named init^, and functions without the
     * VIRTUAL modifier. Only then are the name, enclosing type and return type checked, each
     * returning false on failure.
     */
    private boolean match(FunMeta funMeta) {
        if (!funMeta.isConstructor()
                && !"init^".equals(funMeta.getSimpleName())
                && funMeta.checkModifiers(IRModifiers.VIRTUAL)) {
            if (!Pattern.matches("get_.*", funMeta.getSimpleName())) {
                return false;
            }
            TypeMeta typeMea = funMeta.getEnclosingType();

            if (!superTypeMetasContains(typeMea, "System.Web.Profile.ProfileBase")) {
                return false;
            }

            Type returnType = funMeta.getReturnType();

            if (returnType == null) {
                return false;
            }

            // The name from getTypeName goes straight to the matcher, so the full return type name
            // must fit the typeName pattern.
            String curtypeName = getTypeName(returnType);

            if(!typeName.matcher(curtypeName).matches()){
                return false;
            }

            return true;
        } else {
            return false;
        }
    }
    @Override
    public String getRuleID(){
        return "F9770C0C-A97C-481C-AD06-5A97EFF1CE0D";
    }

}
