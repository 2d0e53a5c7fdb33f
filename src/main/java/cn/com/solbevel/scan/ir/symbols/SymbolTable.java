package cn.com.solbevel.scan.ir.symbols;

import cn.com.solbevel.scan.ir.nodes.IRDecl;

/**
 * Symbol table.
 */
public interface SymbolTable {
    /**
     * Returns the storage declaration of the symbol name.
     *
     * @param symbolName Full IR name of the symbol
     * @return Declaration if any, or null
     */
    IRDecl getStorageDecl(String symbolName);

    /**
     * Get symbol table enclosing this symbol table.
     *
     * @return Enclosing symbol table if any, null otherwise.
     */
    SymbolTable getEnclosingTable();
}
