/*
 * Marks every parameter of a function that carries DllImportAttribute as a sink. The annotation
 * loop records the function's parameter slots only when it sees that annotation type. Each slot
 * then becomes one parameter location, in slot order.
 */
package cn.com.solbevel.java.taint.impl.sink;

import cn.com.solbevel.java.taint.SinkFunctionMatch;
import cn.com.solbevel.java.taint.Slot;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.annotations.Annotation;
import cn.com.solbevel.scan.model.ParameterLocation;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class SinkFunctionMatchC40AE531BD7C4700B839B2DBDC2E3145 extends SinkFunctionMatch {

    @Override
    public List<ParameterLocation> matchFunction(FunMeta funMeta) {
        List<ParameterLocation> sinkFunctionList = new ArrayList<>();

        List<Slot> parameterSlots = null;
        Set<Annotation> annotations = funMeta.getAnnotations();
        for (Annotation annotation : annotations) {
            Type annotationType = annotation.getAnnotationType();
            if (annotationType == null) {
                continue;
            }
            String typeName = getTypeName(annotationType);
            if (!"System.Runtime.InteropServices.DllImportAttribute".equals(typeName)) {
                continue;
            }
            // A second DllImport annotation reassigns the list instead of appending to it, so
            // slots are not added twice.
            parameterSlots = getParameterSlots(funMeta);
        }

        // Null means no DllImport annotation was seen; an empty list means the function has no
        // parameter slots. Both cases return an empty result.
        if (parameterSlots == null || parameterSlots.isEmpty()) {
            return sinkFunctionList;
        }

        parameterSlots.forEach(
                slot -> {
                    sinkFunctionList.add(getParameterLocation(slot));
                }
        );
        return sinkFunctionList;
    }

    @Override
    public String getRuleID() {
        return "C40AE531-BD7C-4700-B839-B2DBDC2E3145";
    }
}
