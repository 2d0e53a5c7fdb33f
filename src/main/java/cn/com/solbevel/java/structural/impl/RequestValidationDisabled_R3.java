/*
 * Flags a function carrying an annotation whose type has System.Web.Mvc.ValidateInputAttribute
 * among its supertypes and whose value element is the boolean constant false, as in
 * [ValidateInput(false)]. Annotations are scanned in order and the first such match returns true;
 * otherwise the result is false.
 */
package cn.com.solbevel.java.structural.impl;

import cn.com.solbevel.java.structural.StructuralMatch;
import cn.com.solbevel.scan.analyzer.constants.BooleanConstant;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.annotations.Annotation;
import cn.com.solbevel.scan.metadata.annotations.AnnotationElement;

/**
 * Function ValidateInputAttribute参数设置为false
 */
public class RequestValidationDisabled_R3 extends StructuralMatch {

	@Override
	public boolean matchFunMeta(FunMeta funMeta) {
		for (Annotation annotation : funMeta.getAnnotations()) {
			if (superTypeMetasContains(annotation.getAnnotationType().getTypeMeta(),
					"System.Web.Mvc.ValidateInputAttribute")) {
				AnnotationElement annotationElement = annotation.getElement("value");
				// A value that is not a boolean constant, or a constant true, moves on to the next
				// annotation.
				if (annotationElement.getConstantValue() instanceof BooleanConstant) {
					BooleanConstant booleanConstant = (BooleanConstant) annotationElement.getConstantValue();
					if (!booleanConstant.getValue()) {
						return true;
					}
				}
			}
		}
		super.matchFunMeta(funMeta);
		return false;
	}

	@Override
	public String getRuleID() {
		return "F2627DC1-269D-4B1C-A52B-A499D2185684";
	}
}
