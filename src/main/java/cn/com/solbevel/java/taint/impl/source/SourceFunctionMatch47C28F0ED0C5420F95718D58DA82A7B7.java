/*
 * Marks the return slot of functions named get_ something as a taint source. The enclosing type
 * must pass superTypeMetasContains for System.Data.Entity.DbContext, and the return type metadata
 * must pass superTypeMetasMatches with DBSET_TYPE. matchFunction yields a one-element list with
 * the return slot's parameter location when match accepts, otherwise an empty list.
 */
package cn.com.solbevel.java.taint.impl.source;

import cn.com.solbevel.java.taint.Slot;
import cn.com.solbevel.java.taint.SourceFunctionMatch;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.model.ParameterLocation;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class SourceFunctionMatch47C28F0ED0C5420F95718D58DA82A7B7 extends SourceFunctionMatch {
    private static final Pattern DBSET_TYPE = Pattern
            .compile("System.Data.Entity.IDbSet.*");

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
     * Returns false at the first failed check, and a null return type or return type metadata
     * rejects the function. Pattern.matches needs a full match, so get_Orders passes while Orders
     * fails.
     */
    private boolean match(FunMeta funMeta) {
        if (!Pattern.matches("get_.*", funMeta.getSimpleName())) {
            return false;
        }

        TypeMeta typeMea = funMeta.getEnclosingType();
        if (!superTypeMetasContains(typeMea, "System.Data.Entity.DbContext")) {
            return false;
        }

        Type returnType = funMeta.getReturnType();
        if (returnType == null) {
            return false;
        }

        TypeMeta returnTypeMeta = returnType.getTypeMeta();

        if (returnTypeMeta == null) {
            return false;
        }
        if (!superTypeMetasMatches(returnTypeMeta, DBSET_TYPE)) {
            return false;
        }

        return true;
    }

    @Override
    public String getRuleID() {
        return "47C28F0E-D0C5-420F-9571-8D58DA82A7B7";
    }

}
