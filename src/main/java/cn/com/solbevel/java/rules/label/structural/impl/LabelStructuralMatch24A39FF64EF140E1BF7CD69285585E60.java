/*
 * Labels types that carry a Newtonsoft.Json JsonProperty setting of TypeNameHandling.All on a
 * field, first testing the type itself and then, one level down, the types of its fields. match01
 * does the test and writes the label on whatever type it is given, and match02 feeds it each
 * field's type. The two share the instance flag match, which match02 reads to stop early.
 */
package cn.com.solbevel.java.rules.label.structural.impl;

import cn.com.solbevel.java.rules.LabelRule;
import cn.com.solbevel.java.rules.label.LabelAccess;
import cn.com.solbevel.java.rules.label.structural.LabelStructuralMatch;
import cn.com.solbevel.scan.analyzer.constants.ConstantValue;
import cn.com.solbevel.scan.analyzer.constants.EnumConstant;
import cn.com.solbevel.scan.metadata.FieldMeta;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.metadata.annotations.Annotation;
import cn.com.solbevel.scan.metadata.annotations.AnnotationElement;
import cn.com.solbevel.util.fset.FMap;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class LabelStructuralMatch24A39FF64EF140E1BF7CD69285585E60 extends LabelStructuralMatch {
    /**
     * Becomes true with the first label this instance writes and is never cleared. After that,
     * match02 skips field types on every later call, not just the current one.
     */
    private boolean match = false;

    public LabelStructuralMatch24A39FF64EF140E1BF7CD69285585E60() {
        this.labelRule = new LabelRule("24A39FF6-4EF1-40E1-BF7C-D69285585E60");
    }

    @Override
    public void match(TypeMeta typeMeta, LabelAccess labelAccess) {
        match01(typeMeta, labelAccess);
        match02(typeMeta, labelAccess);

    }

    private void match01(TypeMeta typeMeta, LabelAccess labelAccess) {
        // Types for which superTypeMetasContains reports System.Enum are left without looking at
        // their fields.
        if (superTypeMetasContains(typeMeta, "System.Enum")) {
            return;
        }

        Collection<FieldMeta> fields = typeMeta.getFields();
        for (FieldMeta field : fields) {
            Set<? extends Annotation> annotations = field.getAnnotations();
            for (Annotation annotation : annotations) {
                if (!"Newtonsoft.Json.JsonPropertyAttribute".equals(getTypeName(annotation.getAnnotationType()))) {
                    continue;
                }
                FMap<String, AnnotationElement> elements = annotation.getElements();
                for (Map.Entry<String, AnnotationElement> element : elements) {
                    if (!"TypeNameHandling".equals(element.getKey())) {
                        continue;
                    }
                    AnnotationElement elementValue = element.getValue();
                    ConstantValue constantValue = elementValue.getConstantValue();
                    if (!(constantValue instanceof EnumConstant)) {
                        continue;
                    }

                    EnumConstant enumConstant = (EnumConstant) constantValue;
                    // setLabel runs once per qualifying element, so a type with two such fields
                    // triggers it twice.
                    if ("Newtonsoft.Json.TypeNameHandling".equals(getTypeName(enumConstant.getEnumType())) &&
                            enumConstant.matchesValueFromRule("All")) {
                        match = true;
                        setLabel(labelRule, labelAccess, typeMeta, "Insecure_TypeNameHandling_Setting");
                    }
                }
            }
        }
    }


    private void match02(TypeMeta typeMeta, LabelAccess labelAccess) {
        Collection<FieldMeta> fields = typeMeta.getFields();

        for (FieldMeta field : fields) {

            if (match) break;

            Type type = field.getType();
            if (type == null)
                continue;


            TypeMeta typeMeta1 = type.getTypeMeta();
            // Skipping the type's own type avoids testing it again, as with a node class that
            // holds a field of its own type.
            if (typeMeta1 == null || typeMeta1 == typeMeta)
                continue;

            // The label lands on the field's type, not the outer one. If A has a field of type B
            // and B carries the setting, B is labelled and A is not.
            match01(typeMeta1, labelAccess);
        }
    }
}
