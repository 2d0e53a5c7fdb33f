/*
 * Marks the return slot of public instance functions whose names start with get_ as a taint
 * source, provided the enclosing type passes superTypeMetasContains for the TableEntity name.
 * matchFunction returns that slot's parameter location in a one-element list on a match, and an
 * empty list otherwise.
 */
package cn.com.solbevel.java.taint.impl.source;

import cn.com.solbevel.java.taint.Slot;
import cn.com.solbevel.java.taint.SourceFunctionMatch;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.model.ParameterLocation;
import cn.com.solbevel.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class SourceFunctionMatchF136CA4FF033427F9C2402C4F2EE61A4 extends SourceFunctionMatch {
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

    private boolean match(FunMeta funMeta) {
        if(funMeta==null){
            return false;
        }
        // The emptiness check comes before String.matches, so a name StringUtil.isEmpty reports as
        // empty never reaches the regex. Static functions are excluded here too.
        if(!funMeta.isPublic() || funMeta.isStatic() || StringUtil.isEmpty(funMeta.getSimpleName()) || !funMeta.getSimpleName().matches("get_.*")){
            return false;
        }

        //EntityClass
        TypeMeta typeMea = funMeta.getEnclosingType();

        if(typeMea==null){
            return false;
        }

        // No return type condition applies, so every public instance getter on a qualifying type
        // is a source.
        if (!superTypeMetasContains(typeMea, "Microsoft.WindowsAzure.Storage.Table.TableEntity")) {
            return false;
        }
        return true;
    }

    @Override
    public String getRuleID() {
        return "F136CA4F-F033-427F-9C24-02C4F2EE61A4";
    }
}
