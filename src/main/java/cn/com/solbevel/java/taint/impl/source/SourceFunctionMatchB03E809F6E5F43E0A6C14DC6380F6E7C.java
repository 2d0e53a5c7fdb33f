/*
 * Marks the return slot of public, non-constructor methods as a taint source. The enclosing type
 * must match PATTERN_CLASS through superTypeMetasMatches, and the method must return a type whose
 * name is non-empty and not boolean. matchFunction wraps the return slot's parameter location in a
 * one-element list on a match and returns an empty list otherwise.
 */
package cn.com.solbevel.java.taint.impl.source;

import cn.com.solbevel.java.taint.Slot;
import cn.com.solbevel.java.taint.SourceFunctionMatch;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.model.ParameterLocation;
import cn.com.solbevel.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class SourceFunctionMatchB03E809F6E5F43E0A6C14DC6380F6E7C extends SourceFunctionMatch {
    /**
     * Any name starting with bool, or exactly System.Boolean, is rejected. For example, bool and
     * System.Boolean both fail, while string passes.
     */
    public static final Pattern RETURN_TYPE = Pattern.compile("bool.*|System\\.Boolean");
    public static final Pattern PATTERN_CLASS = Pattern.compile("System.ServiceModel.ClientBase.*");

    @Override
    public List<ParameterLocation> matchFunction(FunMeta funMeta) {
        List<ParameterLocation> sinkFunctionList = new ArrayList<ParameterLocation>();
        if (match(funMeta)) {
            Slot slot = getReturnSlot(funMeta);
            ParameterLocation parameterLocation = getParameterLocation(slot);
            sinkFunctionList.add(parameterLocation);
        }

        return sinkFunctionList;
    }

    private boolean match(FunMeta funMeta) {
        if(funMeta==null){
            return false;
        }
        // Non-public functions, constructors and functions whose simple name is init^ are all
        // excluded before any type lookups.
        if(!funMeta.isPublic() || funMeta.isConstructor() || "init^".equals(funMeta.getSimpleName())){
            return false;
        }
        TypeMeta typeMea = funMeta.getEnclosingType();

        if(typeMea==null){
            return false;
        }

        if(!superTypeMetasMatches(typeMea, PATTERN_CLASS)){
            return false;
        }

        Type returnType = funMeta.getReturnType();

        if(returnType==null){
            return false;
        }

        String typeName  = getTypeName(returnType);

        // An empty type name is rejected along with boolean returns, so only functions with a
        // named non-boolean return value become sources.
        if(StringUtil.isEmpty(typeName) || RETURN_TYPE.matcher(typeName).matches()){
            return false;
        }

        return true;
    }


    @Override
    public String getRuleID() {
        return "B03E809F-6E5F-43E0-A6C1-4DC6380F6E7C";
    }
}
