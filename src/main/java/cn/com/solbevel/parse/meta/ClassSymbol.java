/*
 * Describes a class or interface symbol: its member functions, fields, direct superclasses and
 * subclasses, the set of all its supers, its source language and a test of its modifier bits.
 */
package cn.com.solbevel.parse.meta;

import cn.com.solbevel.scan.meta.Language;

import java.util.Set;

public interface ClassSymbol extends Symbol {
	public boolean isInterface();
	
	public FunctionSymbol[] getMemberFunctions();
	
	public ClassSymbol[] getSuperClasses();
	
	public ClassSymbol[] getSubClasses();
	
	public FieldSymbol[] getFields();
	
	public Set<? extends ClassSymbol> getAllSupers();
	
	public Language getSourceLanguage();
	
	public boolean checkModifiers(long mod);
}
