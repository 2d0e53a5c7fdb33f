/*
 * Reports a function that carries a security attribute asserting permissions. matchFunMeta scans
 * the function's annotations, keeps those whose annotation type passes the supertype check for
 * System.Security.Permissions.SecurityAttribute, reads the first element value of each, and
 * answers true on the first one that is the Assert enumerator of SecurityAction. Unlike the
 * type-level rule, no user-defined check is made on the function.
 */
package cn.com.solbevel.java.structural.impl;

import cn.com.solbevel.java.structural.StructuralMatch;
import cn.com.solbevel.scan.analyzer.constants.ConstantValue;
import cn.com.solbevel.scan.analyzer.constants.EnumConstant;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.metadata.annotations.Annotation;
import cn.com.solbevel.scan.metadata.annotations.AnnotationElement;
import cn.com.solbevel.util.fset.FMap;

import java.util.Set;

/**
 * Rule: dangerousassemblysecuritypermissionassert function
 */
public class AssertingPermissionsAnalyzer_R2 extends StructuralMatch {

    @Override
    public boolean matchFunMeta(FunMeta funMeta) {
        if (funMeta == null)
            return false;

        Set<? extends Annotation> annotations = funMeta.getAnnotations();
        // No annotations means nothing can assert, so false is returned at once.
        if (annotations.size() < 1)
            return false;
        for (Annotation annotation : annotations) {
            Type type = annotation.getAnnotationType();
            // An annotation whose type is unknown is skipped.
            if (type == null)
                continue;
            TypeMeta typeMetaAnnotation = type.getTypeMeta();
            if (typeMetaAnnotation == null || !superTypeMetasContains(typeMetaAnnotation, "System.Security.Permissions.SecurityAttribute"))
                continue;
            FMap<String, AnnotationElement> elementFMap = annotation.getElements();
            // Empty element maps are skipped, which also keeps the following get() from failing on
            // an empty Optional.
            if (elementFMap.size() < 1)
                continue;

            // Only the first value in the map's iteration order is examined.
            AnnotationElement annotationElement = elementFMap.values().stream().findFirst().get();

            ConstantValue constantValue = annotationElement.getConstantValue();
            // A first value that is not an enum constant moves on to the next annotation.
            if (constantValue != null && constantValue instanceof EnumConstant) {
                if (!"Assert".equals(((EnumConstant) constantValue).getEnumeratorName()))
                    continue;
                Type enumType = ((EnumConstant) constantValue).getEnumType();
                // The enumerator must belong to System.Security.Permissions.SecurityAction
                // exactly.
                if (enumType == null || !"System.Security.Permissions.SecurityAction".equals(getTypeName(enumType)))
                    continue;
                // The first qualifying annotation decides; the rest are not examined.
                return true;
            }
        }
        return false;
    }

    @Override
    public String getRuleID() {
        return "2081F398-4ABE-45E3-895E-13D9B954B782";
    }
}
