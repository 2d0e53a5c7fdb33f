/*
 * Flags a method as a cleanser when its simple name looks like a setter for an account, key,
 * number, id or pk value and it has exactly one parameter slot. match runs the test, and
 * matchFunction wraps that slot's location in a list that is never null.
 */
package cn.com.solbevel.java.taint.impl.cleanse;

import cn.com.solbevel.java.taint.CleanseFunctionMatch;
import cn.com.solbevel.java.taint.Slot;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.model.ParameterLocation;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class CleanseFunctionMatch2C7FBF2A9BA847478826FB923548DF43 extends CleanseFunctionMatch {
    /**
     * matches() must cover the whole name. setAccountNo and setUser_ID_old pass. setNumbers fails
     * because the text after Number is neither an underscore suffix nor the end.
     */
    private static Pattern computeMethodPattern = Pattern.compile("set.*([Aa]cc(oun)?t|ACC(OUN)?T|[Aa]cc?nt|ACC?NT|[Kk]ey|KEY|[Nn]um(ber)?|NUM(BER)?|[Nn]m?br|NM?BR|[Nn]o|NO|[Ii]d(ent|entifier)?|ID(ENT|ENTIFIER)?|[Pp]k|PK)(_.*|$)");

    private Slot match(FunMeta funMeta) {
        String simpleName = funMeta.getSimpleName();
        // A null or blank name is rejected before Pattern.matcher is reached.
        if (!StringUtils.isBlank(simpleName) && computeMethodPattern.matcher(simpleName).matches()) {
            List<Slot> parameterSlots = getParameterSlots(funMeta);
            // Zero slots or several slots give null, so a multi-argument setter yields an empty
            // list.
            if (parameterSlots.size() != 1) {
                return null;
            }
            return parameterSlots.get(0);
        }

        return null;
    }

    @Override
    public List<ParameterLocation> matchFunction(FunMeta funMeta) {
        List<ParameterLocation> cleanseFunctionList = new ArrayList<>();
        Slot parameterSlot = match(funMeta);
        if (parameterSlot != null) {
            ParameterLocation parameterLocation = getParameterLocation(parameterSlot);
            cleanseFunctionList.add(parameterLocation);
        }
        return cleanseFunctionList;
    }

    @Override
    public String getRuleID() {
        return "916C3673-EB70-42E4-A6EA-17840188DBB0";
    }
}
