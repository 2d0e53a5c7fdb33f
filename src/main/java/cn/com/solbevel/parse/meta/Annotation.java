/*
 * Exposes an annotation's type and its elements, singly by name or all as a map.
 */
package cn.com.solbevel.parse.meta;

import java.util.Map;

public interface Annotation {
	public TypeSymbol getAnnotationType();
	
	public AnnotationElement getElement(String name);
	
	public Map<String,AnnotationElement> getElements();
}
