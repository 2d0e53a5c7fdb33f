/*
 * Enumerates symbol kinds; Class reports TYPE, Function FUNCTION and Field FIELD.
 */
package cn.com.solbevel.parse.meta;

public enum SymbolKind {
	TYPE, FUNCTION, FIELD, VARIABLE, LABEL, MACRO, TYPEDEF, PROPERTY
}
