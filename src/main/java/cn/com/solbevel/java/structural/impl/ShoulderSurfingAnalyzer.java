/*
 * Reports a field whose name contains pass followed by wd, word or phrase, ignoring case, and
 * whose type name is not one listed in TYPE_PATTERN. A DataType annotation decides the result at
 * once: DataType.Password clears the field, and any other DataType value reports it. Any other
 * annotation makes matchField search the enclosing type and its user-defined supertypes for a
 * field with an MVC or DataAnnotations attribute. A field without annotations never enters the
 * loop, so it is not reported.
 */
package cn.com.solbevel.java.structural.impl;

import cn.com.solbevel.java.structural.StructuralMatch;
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
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class ShoulderSurfingAnalyzer extends StructuralMatch {
    // 特征 属性类型定义以下任意一种类型
    private static final Pattern PWD_PATTERN = Pattern.compile("(?i).*pass(wd|word|phrase).*");
    /**
     * The whole type name must fit; System.Int32 is excluded and System.DateTimeOffset fits
     * DateTime.*, but System.String does not fit and stays eligible.
     */
    private static final Pattern TYPE_PATTERN = Pattern.compile("System\\.(Enum" +
            "|DateTime.*|Boolean|Decimal|Double|Int16|Int32|Int64|SByte|Single|UInt16|UInt32|UInt64)" +
            "|bool.*|int|byte|long|float|short|double");
    @Override
    public boolean matchFieldMeta(FieldMeta fieldMeta) {
        if (fieldMeta == null) {
            return false;
        }
        if (!PWD_PATTERN.matcher(fieldMeta.getSimpleName()).matches()) {
            return false;
        }
        // A field whose own type's name fits TYPE_PATTERN is not reported.
        if (TYPE_PATTERN.matcher(fieldMeta.getType().toString()).matches()) {
            return false;
        }
        Set<? extends Annotation> annotations = fieldMeta.getAnnotations();
        // Once set, this is never cleared; a DataType annotation met later still returns at once.
        boolean reported = false;
        for (Annotation annotation : annotations) {
            Type annotationType = annotation.getAnnotationType();
            if (annotationType == null) {
                // An annotation with no resolved type ends the whole check with false, even if an
                // earlier annotation had set reported.
                return false;
            }
            TypeMeta annotationTypeMeta = annotationType.getTypeMeta();
            if (superTypeMetasContains(annotationTypeMeta,"System.ComponentModel.DataAnnotations.DataTypeAttribute")) {
                FMap<String, AnnotationElement> elements = annotation.getElements();
                for (Map.Entry<String, AnnotationElement> element : elements.entrySet()) {
                    AnnotationElement annotationElement = element.getValue();
                    // Elements whose value is not an enum constant cannot name DataType.Password
                    // and are skipped.
                    if (annotationElement == null || !(annotationElement.getValue() instanceof EnumConstant)) {
                        continue;
                    }
                    EnumConstant enumConstant = (EnumConstant) annotationElement.getValue();
                    if (enumConstant != null
                            && "System.ComponentModel.DataAnnotations.DataType".equals(enumConstant.getEnumType().getFullyQualifiedName())
                            && "Password".equals(enumConstant.getEnumeratorName())) {
                        return false;
                    }
                }
                // A DataType annotation with another value, for example DataType.Text, reports the
                // field at once, whatever annotations remain.
                return true;
            }

            TypeMeta enclosingType = fieldMeta.getEnclosingType();
            // Otherwise the field is reported if its enclosing type holds any field with a web or
            // validation attribute, unless a DataType annotation decides.
            if (matchField(enclosingType)) {
                reported = true;
            }
            // Only user-defined supertypes are searched, so library base classes add nothing.
            Set<TypeMeta> superMetas = enclosingType.getAllSupers().stream()
                    .filter(n -> n.isUserDefined())
                    .collect(Collectors.toSet());
            for (TypeMeta superMeta : superMetas) {
                if (matchField(superMeta)) {
                    reported = true;
                }
            }
        }
        return reported;
    }
    /**
     * Returns true as soon as any field of the given type has an annotation matching the web or
     * validation pattern.
     */
    private boolean matchField(TypeMeta typeMeta) {
        if (typeMeta == null) {
            return false;
        }
        Collection<FieldMeta> fields = typeMeta.getFields();
        for (FieldMeta field : fields) {
            // Fields without annotations cannot match and are skipped.
            if (field.getAnnotations() == null || field.getAnnotations().size() < 1) {
                continue;
            }
            // The pattern admits DataAnnotations types outside the Schema namespace, so Required
            // matches but Schema.Column does not. The searched fields include the checked field
            // itself, so its own annotation can satisfy this test.
            if (annotationsMatches(field.getAnnotations(),
                    Pattern.compile("Microsoft\\.AspNetCore\\.Mvc\\..*" +
                            "|System\\.Web\\.Mvc\\..*" +
                            "|System\\.ComponentModel\\.DataAnnotations\\.(?!Schema\\.).*"))) {
                return true;
            }
        }
        return false;
    }
    @Override
    public String getRuleID() {
        return "67051479-7AE7-42DA-9110-905777777570";
    }
}
