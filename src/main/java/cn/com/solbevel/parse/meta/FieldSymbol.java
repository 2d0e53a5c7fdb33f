/*
 * Marks a symbol as a field; it adds no members to Symbol.
 */
package cn.com.solbevel.parse.meta;

public interface FieldSymbol extends Symbol {

}
