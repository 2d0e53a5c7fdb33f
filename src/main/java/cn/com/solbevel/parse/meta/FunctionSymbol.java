/*
 * Describes a function symbol: its return, parameter and exception types, parameter names, varargs
 * flag, language and modifiers, related generic and super functions, whether it is a constructor,
 * its matched rules and its covered and used flags.
 */
package cn.com.solbevel.parse.meta;

import cn.com.solbevel.scan.meta.Language;

import java.util.Collection;

public interface FunctionSymbol extends Symbol {
	public TypeSymbol getReturnType();

	public TypeSymbol[] getParameterTypes();

	public String[] getParameterNames();

	public boolean isVarArg();

	public TypeSymbol[] getExceptions();

	public Language getSourceLanguage();

	public boolean checkModifiers(long mod);

	public FunctionSymbol[] getGenericFunctions();

	public Collection<? extends FunctionSymbol> getSuperFunctions();

	public boolean isConstructor();

	public Collection<? extends Rule> getMatchedRules();

	public boolean isCovered();

	public boolean isUsed();
}
