/*
 * Reports a field that belongs to the name table's exposedCommandField label set, unless the field
 * carries the Newtonsoft.Json.JsonIgnoreAttribute annotation.
 */
package cn.com.solbevel.java.structural.impl;

import cn.com.solbevel.java.rules.script.NameTableUtil;
import cn.com.solbevel.java.structural.StructuralMatch;
import cn.com.solbevel.scan.metadata.FieldMeta;

public class SensitiveFieldExposureAnalyzer extends StructuralMatch {
    @Override
    public boolean matchFieldMeta(FieldMeta fieldMeta) {
        if(fieldMetaAnnotationsContains(fieldMeta, "Newtonsoft.Json.JsonIgnoreAttribute") ||
                fieldMetaAnnotationsContains(fieldMeta, "Newtonsoft.Json.JsonIgnoreAttribute"))
            return false;
        // The match is membership in the returned collection, so the field must be one of those
        // the label lookup yields.
        return NameTableUtil.getFieldsByLabel("exposedCommandField").contains(fieldMeta);
    }

    @Override
    public String getRuleID() {
        return "2AC604E3-E76C-493F-BDBC-698F29F64226";
    }
}
