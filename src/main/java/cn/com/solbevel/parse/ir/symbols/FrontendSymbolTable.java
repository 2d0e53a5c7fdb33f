package cn.com.solbevel.parse.ir.symbols;

import cn.com.solbevel.parse.translator.nodes.STDecl;

/**
 * Scopes chain outward via getEnclosingTable; null from it marks the outermost scope.
 */
public interface FrontendSymbolTable {
	/**
	 * return the storage declaration for the given name if it can be
	 * found in this symbol table, otherwise <code>null</code>
	 */
	STDecl getStorageDecl(String name);

	/**
	 * return the symbol table for the enclosing scope if there is
	 * one, otherwise <code>null</code>
	 */
	FrontendSymbolTable getEnclosingTable();
}
