/*
 * Marks a symbol as a typedef; it adds no members to Symbol.
 */
package cn.com.solbevel.parse.meta;

public interface TypeDefSymbol extends Symbol {

}
