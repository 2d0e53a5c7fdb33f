/*
 * Marks the return slot of get_ functions as a taint source when the enclosing type passes
 * superTypeMetasContains for the EF Core DbContext name. The return type metadata must also
 * satisfy superTypeMetasMatches against DBSET_TYPE. matchFunction returns the return slot's
 * parameter location in a one-element list on a match and an empty list otherwise.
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

public class SourceFunctionMatch7F31FD0167774E27BFB6FF800DFFBA26 extends SourceFunctionMatch {

    /**
     * The trailing .* lets any name beginning with the EF Core DbSet prefix through.
     */
    public static final Pattern DBSET_TYPE = Pattern.compile("Microsoft.EntityFrameworkCore.DbSet.*");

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

    /**
     * Checks run in a fixed order and stop at the first failure. A null return type or null return
     * type metadata yields false before the pattern is tried.
     */
    private boolean match(FunMeta funMeta) {
        if (!Pattern.matches("get_.*", funMeta.getSimpleName())) {
            return false;
        }
        TypeMeta typeMea = funMeta.getEnclosingType();
        if (!superTypeMetasContains(typeMea, "Microsoft.EntityFrameworkCore.DbContext")) {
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
        return "7F31FD01-6777-4E27-BFB6-FF800DFFBA26";
    }

}
