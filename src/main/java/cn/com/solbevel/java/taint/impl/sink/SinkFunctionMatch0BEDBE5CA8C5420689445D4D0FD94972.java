/*
 * Reports a function as a sink when its annotations mark it as a key member and it has exactly one
 * parameter slot; that slot becomes the single returned location. Two checks run over the same
 * annotation set. The first accepts KeyAttribute, or EdmScalarPropertyAttribute with
 * EntityKeyProperty set to true. The second accepts ColumnAttribute with IsPrimaryKey set to true.
 * Either check is enough, and the second runs only when the first fails.
 */
package cn.com.solbevel.java.taint.impl.sink;

import cn.com.solbevel.java.taint.SinkFunctionMatch;
import cn.com.solbevel.java.taint.Slot;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.metadata.annotations.Annotation;
import cn.com.solbevel.scan.metadata.annotations.AnnotationElement;
import cn.com.solbevel.scan.model.ParameterLocation;
import cn.com.solbevel.util.StringUtil;
import cn.com.solbevel.util.fset.FMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class SinkFunctionMatch0BEDBE5CA8C5420689445D4D0FD94972 extends SinkFunctionMatch {

    /**
     * The optional group accepts both System.Data.Objects.DataClasses and
     * System.Data.Entity.Core.Objects.DataClasses. matches() requires the whole canonical name to
     * fit the pattern.
     */
    private static final Pattern TYPE_NAME = Pattern.compile("System\\.Data\\.(Entity\\.Core\\.)?Objects\\.DataClasses\\.EdmScalarPropertyAttribute");

    @Override
    public List<ParameterLocation> matchFunction(FunMeta funMeta) {
        // At most one location is added, so the result has zero or one element.
        List<ParameterLocation> sinkFunctionList = new ArrayList<>();
        Slot parameterSlot = match(funMeta);
        if (parameterSlot != null) {
            ParameterLocation parameterLocation = getParameterLocation(parameterSlot);
            sinkFunctionList.add(parameterLocation);
        }
        return sinkFunctionList;
    }

    private Slot match(FunMeta funMeta) {
        Set<Annotation> annotations = funMeta.getAnnotations();
        // With no annotations nothing can match, so the slot lookup is skipped.
        if (annotations == null || annotations.size()<1) {
            return null;
        }
        if (!matchAnnotation(annotations) && !matchAnnotation2(annotations)) {
            return null;
        }

        List<Slot> parameterSlots = getParameterSlots(funMeta);
        // Exactly one slot is required. A function with zero slots or with two slots returns null
        // here, which leaves the result empty.
        if (parameterSlots.size() != 1) {
            return null;
        }
        return parameterSlots.get(0);
    }

    private boolean matchAnnotation(Set<Annotation> annotations) {
        for (Annotation annotation : annotations) {
            Type type = annotation.getAnnotationType();
            if (type == null) {
                continue;
            }
            TypeMeta typeMeta = type.getTypeMeta();
            if (typeMeta == null) {
                continue;
            }
            String typeName = typeMeta.getCanonicalName();
            if (StringUtil.isEmpty(typeName)) {
                continue;
            }
            // KeyAttribute needs no element check and matches at once, even when it appears before
            // other annotations.
            if ("System.ComponentModel.DataAnnotations.KeyAttribute".equals(typeName)) {
                return true;
            }
            if (!TYPE_NAME.matcher(typeName).matches()){
                continue;
            }

            FMap<String, AnnotationElement> elementFMap = annotation.getElements();
            if (elementFMap == null || elementFMap.size() < 1) {
                continue;
            }

            // The element value is compared through toString, so only a value whose text is
            // exactly "true" matches. The first qualifying annotation ends the loop.
            if ( elementFMap.entrySet().stream()
                    .anyMatch(e -> "EntityKeyProperty".equals(e.getKey()) && "true".equals(e.getValue().getValue().toString()) )) {
                return true;
            }
        }
        return false;
    }

    private boolean matchAnnotation2(Set<Annotation> annotations) {
        for (Annotation annotation : annotations) {
            Type type = annotation.getAnnotationType();
            if (type == null) {
                continue;
            }
            TypeMeta typeMeta = type.getTypeMeta();
            if (typeMeta == null) {
                continue;
            }
            String typeName = typeMeta.getCanonicalName();
            if (StringUtil.isEmpty(typeName)) {
                continue;
            }
            // ColumnAttribute counts only when it has an IsPrimaryKey element whose text is
            // exactly "true". A Column without that element does not match.
            if ("System.Data.Linq.Mapping.ColumnAttribute".equals(typeName)) {
                FMap<String, AnnotationElement> elementFMap = annotation.getElements();
                if (elementFMap == null || elementFMap.size() < 1) {
                    continue;
                }
                if ( elementFMap.entrySet().stream()
                        .anyMatch(e -> "IsPrimaryKey".equals(e.getKey()) && "true".equals(e.getValue().getValue().toString()) )) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public String getRuleID() {
        return "0BEDBE5C-A8C5-4206-8944-5D4D0FD94972";
    }
}
