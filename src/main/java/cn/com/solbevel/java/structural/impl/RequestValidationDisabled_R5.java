/*
 * Reports a user-defined type that carries an annotation whose type has
 * System.Web.Mvc.ValidateInputAttribute among its supertypes and has any element value matching
 * the rule value "false". Annotations are scanned in order, and the first such element ends the
 * search with true; otherwise the result is false.
 */
package cn.com.solbevel.java.structural.impl;

import cn.com.solbevel.java.structural.StructuralMatch;
import cn.com.solbevel.scan.analyzer.constants.ConstantValue;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.metadata.annotations.Annotation;
import cn.com.solbevel.scan.metadata.annotations.AnnotationElement;
import cn.com.solbevel.util.fset.FMap;

import java.util.Set;

public class RequestValidationDisabled_R5 extends StructuralMatch {
    @Override
    public boolean matchTypeMeta(TypeMeta typeMeta) {
        if (typeMeta == null || !typeMeta.isUserDefined()) {
            return false;
        }
        Set<? extends Annotation> annotations = typeMeta.getAnnotations();
        if (annotations == null || annotations.isEmpty()) {
            return false;
        }
        // An annotation with no resolved type or type meta is skipped rather than ending the
        // check.
        for (Annotation annotation : annotations) {
            Type anno_type = annotation.getAnnotationType();
            if (anno_type == null) {
                continue;
            }
            TypeMeta anno_type_meta = anno_type.getTypeMeta();
            if (anno_type_meta != null) {
                if (superTypeMetasContains(anno_type_meta, "System.Web.Mvc.ValidateInputAttribute")) {
                    FMap<String, AnnotationElement> elements = annotation.getElements();
                    // An annotation written without arguments has no elements and cannot match, so
                    // the loop moves on.
                    if (elements == null || elements.isEmpty())
                        continue;
                    for (AnnotationElement element : elements.values()) {
                        ConstantValue constantValue = element.getConstantValue();
                        // Any element counts, whatever its name or position.
                        if (constantValue != null && constantValue.matchesValueFromRule("false")) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
    @Override
    public String getRuleID() {
        return "A74C6C64-2327-43CF-BED7-5C10A1814848";
    }
}
