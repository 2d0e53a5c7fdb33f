/*
 * Describes a rule by its ID, category, subcategory and source file path.
 */
package cn.com.solbevel.parse.meta;

public interface Rule {
	public String getRuleID();
	
	public String getCategory();
	
	public String getSubcategory();
	
	public String getSourceFilePath();
}
