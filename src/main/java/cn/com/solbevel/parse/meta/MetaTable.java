/*
 * Queries a table of symbols: lists all classes and functions, resolves a file position to a
 * symbol or its declaration, finds a symbol's usages and maps a file name to its FileType.
 */
package cn.com.solbevel.parse.meta;

import java.util.Collection;
import java.util.zip.ZipFile;

public interface MetaTable {
	public Collection<? extends ClassSymbol> getAllClasses();
	
	public Collection<? extends FunctionSymbol> getAllFunctions();
	
	public SourceLocation getDeclarationForLocation(ZipFile zip, String file, int line, int col);
	
	public Symbol getSymbolAtLocation(ZipFile zip, String file, int line, int col);
	
	public Collection<? extends SourceLocation> findUsages(ZipFile zip, Symbol sym);
	
	public FileType getFileType(String file);
}
