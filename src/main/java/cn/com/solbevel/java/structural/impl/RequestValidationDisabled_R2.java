/*
 * Flags a field whose annotations include System.Web.Mvc.AllowHtmlAttribute, checked through
 * fieldMetaAnnotationsContains; every other field gives false.
 */
package cn.com.solbevel.java.structural.impl;

import cn.com.solbevel.java.structural.StructuralMatch;
import cn.com.solbevel.scan.metadata.FieldMeta;

/**
 * Field使用了AllowHtmlAttribute
 */
public class RequestValidationDisabled_R2 extends StructuralMatch{
	
	@Override
	public boolean matchFieldMeta(FieldMeta fieldMeta) {
		if (fieldMetaAnnotationsContains(fieldMeta, "System.Web.Mvc.AllowHtmlAttribute")) {
			return true;
		}
		return false;
	}
	
	@Override
	public String getRuleID() {
		return "C70A7697-0125-4A16-9133-1FA6546AF376";
	}
}
