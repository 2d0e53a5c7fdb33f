/*
 * Describes a namespace by its name, its source language and whether it is the default one.
 */
package cn.com.solbevel.parse.meta;

import cn.com.solbevel.scan.meta.Language;

public interface NamespaceSymbol {
	public String getNamespaceName();
	
	public boolean isDefault();
	
	public Language getSourceLanguage();
}
