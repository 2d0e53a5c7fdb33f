/*
 * Labels a type "SpringBean" when one of its annotations is a Spring stereotype or RestController
 * and has no value element. Annotations are checked in the set's iteration order, and the first
 * one that qualifies ends the scan.
 */
package cn.com.solbevel.java.rules.label.structural.impl;

import cn.com.solbevel.java.rules.LabelRule;
import cn.com.solbevel.java.rules.label.LabelAccess;
import cn.com.solbevel.java.rules.label.structural.LabelStructuralMatch;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.metadata.annotations.Annotation;
import cn.com.solbevel.scan.metadata.annotations.AnnotationElement;

import java.util.Set;
import java.util.regex.Pattern;

public class LabelStructuralMatch02666BF97CA9403D8FFD27BF3FF30AF8 extends LabelStructuralMatch {
    /**
     * Used with matches(), so the whole type name must fit; a longer name such as
     * ...stereotype.Components fails.
     */
    private static Pattern pattern = Pattern.compile("org\\.springframework\\.stereotype\\.(Component|Repository|Service|Controller)");

    @Override
    public void match(TypeMeta typeMeta, LabelAccess labelAccess) {
        Set<? extends Annotation> annotations = typeMeta.getAnnotations();
        if (annotations == null) return;

        for (Annotation annotation : annotations) {
            Type annotationType = annotation.getAnnotationType();
            if (annotationType == null) continue;

            String annotationTypeName = getTypeName(annotationType);

            if (pattern.matcher(annotationTypeName).matches() || "org.springframework.web.bind.annotation.RestController".equals(annotationTypeName)) {
                // An annotation with an explicit value element does not qualify, and the loop
                // moves on to the next annotation instead of stopping.
                AnnotationElement element = annotation.getElement("value");
                if (element == null) {
                    setLabel(labelRule, labelAccess, typeMeta, "SpringBean");
                    break;
                }
            }
        }
    }

    public LabelStructuralMatch02666BF97CA9403D8FFD27BF3FF30AF8() {
        this.labelRule = new LabelRule("7F76EDD7-F3A7-4DC4-8AED-0154B79B0CF2");
    }
}
