/*
 * Common view of a symbol: its kind, simple and canonical names, location, type, enclosing type
 * and namespace, plus a setter for its index.
 */
package cn.com.solbevel.parse.meta;

public interface Symbol {
	public SymbolKind getSymbolKind();
	
	public String getSimpleName();
	
	public String getCanonicalName();
	
	public SourceLocation getSourceLocation();
	
	public TypeSymbol getType();
	
	public ClassSymbol getEnclosingType();
	
	public NamespaceSymbol getNamespace();
	
	public void setIndex(int idx);
}
