/*
 * Exposes one annotation element: its name, its field, and its value as an object or a string.
 */
package cn.com.solbevel.parse.meta;

public interface AnnotationElement {
	public FieldSymbol getField();
	
	public String getValueString();
	
	public Object getValue();
	
	public String getName();
}
