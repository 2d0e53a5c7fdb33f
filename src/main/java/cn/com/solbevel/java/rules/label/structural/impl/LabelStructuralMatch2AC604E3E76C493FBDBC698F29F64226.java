/*
 * Marks each field of a user-defined type whose name hints at privileged data with the label
 * exposedCommandField, by testing every field name against one regular expression.
 */
package cn.com.solbevel.java.rules.label.structural.impl;

import cn.com.solbevel.java.rules.LabelRule;
import cn.com.solbevel.java.rules.label.LabelAccess;
import cn.com.solbevel.java.rules.label.structural.LabelStructuralMatch;
import cn.com.solbevel.scan.metadata.FieldMeta;
import cn.com.solbevel.scan.metadata.TypeMeta;

import java.util.Map;
import java.util.regex.Pattern;

/**
 * 检测 Mass 命令漏洞
 */
public class LabelStructuralMatch2AC604E3E76C493FBDBC698F29F64226 extends LabelStructuralMatch {

    public LabelStructuralMatch2AC604E3E76C493FBDBC698F29F64226() {
        this.labelRule = new LabelRule("7ecebffd-2bf6-8e75-c0ed-ed6e35d7ad6d");
    }
    /**
     * Case-insensitive and wrapped in .*, so any substring hit counts: isAdmin and privateKey
     * match, userName does not.
     */
    Pattern MASS_ASSIGNMENT_REGEXP = Pattern.compile("(?i).*(manager|admin|role|access|price|cost|secret|priv).*");

    /**
     * 标记扫描函数
     */
    @Override
    public void match(TypeMeta typeMeta, LabelAccess labelAccess) {
        if (typeMeta == null || !typeMeta.isUserDefined()) {
            return;
        }
        for (Map.Entry<String, FieldMeta> entry : typeMeta.getFieldMap().entrySet()) {

            String fieldName = entry.getKey();
            if (!MASS_ASSIGNMENT_REGEXP.matcher(fieldName).matches()) {
                continue;
            }
            FieldMeta fieldMeta = entry.getValue();

            if (fieldMeta == null) {
                continue;
            }
            // The label goes on the FieldMeta, not on the enclosing type.
            setLabel(labelRule, labelAccess, fieldMeta, "exposedCommandField");

        }
    }
}
