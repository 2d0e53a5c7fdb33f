/*
 * Reports a user-defined type that carries a security attribute asserting permissions.
 * matchTypeMeta scans the type's annotations, keeps those whose annotation type passes the
 * supertype check for System.Security.Permissions.SecurityAttribute, reads the first element value
 * of each, and answers true on the first one that is the Assert enumerator of SecurityAction. Any
 * other annotation is skipped and scanning continues.
 */
package cn.com.solbevel.java.structural.impl;

import cn.com.solbevel.java.structural.StructuralMatch;
import cn.com.solbevel.scan.analyzer.constants.ConstantValue;
import cn.com.solbevel.scan.analyzer.constants.EnumConstant;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.metadata.annotations.Annotation;
import cn.com.solbevel.scan.metadata.annotations.AnnotationElement;
import cn.com.solbevel.util.fset.FMap;

import java.util.Set;

/**
 * Rule: dangerousassemblysecuritypermissionassert class
 */
public class AssertingPermissionsAnalyzer_R1 extends StructuralMatch {

    @Override
    public boolean matchTypeMeta(TypeMeta typeMeta) {
        // Library types are never reported; only types defined in the scanned code are checked.
        if (typeMeta == null || !typeMeta.isUserDefined())
            return false;

        Set<? extends Annotation> annotations = typeMeta.getAnnotations();
        // No annotations means nothing can assert, so the loop is not entered.
        if (annotations.size() < 1)
            return false;
        for (Annotation annotation : annotations) {
            Type type = annotation.getAnnotationType();
            // An annotation whose type is unknown cannot be classified and is skipped.
            if (type == null)
                continue;
            TypeMeta typeMetaAnnotation = type.getTypeMeta();
            if (typeMetaAnnotation == null || !superTypeMetasContains(typeMetaAnnotation, "System.Security.Permissions.SecurityAttribute"))
                continue;
            FMap<String, AnnotationElement> elementFMap = annotation.getElements();
            // An annotation with no elements is skipped; this also keeps the following get() from
            // throwing NoSuchElementException on an empty Optional.
            if (elementFMap.size() < 1)
                continue;

            // Only the first value in the map's iteration order is examined; later elements are
            // ignored.
            AnnotationElement annotationElement = elementFMap.values().stream().findFirst().get();

            ConstantValue constantValue = annotationElement.getConstantValue();
            // A first value that is not an enum constant falls through to the next annotation.
            if (constantValue != null && constantValue instanceof EnumConstant) {
                if (!"Assert".equals(((EnumConstant) constantValue).getEnumeratorName()))
                    continue;
                Type enumType = ((EnumConstant) constantValue).getEnumType();
                // The enumerator must come from System.Security.Permissions.SecurityAction, so an
                // Assert from another enum does not count.
                if (enumType == null || !"System.Security.Permissions.SecurityAction".equals(getTypeName(enumType)))
                    continue;
                return true;
            }
        }
        return false;
    }

    @Override
    public String getRuleID() {
        return "A268BA19-13C2-4827-98BC-CA0BC4AC91EE";
    }
}
