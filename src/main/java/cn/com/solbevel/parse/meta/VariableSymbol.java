/*
 * A variable symbol that tells whether it is a parameter and tests modifier bits.
 */
package cn.com.solbevel.parse.meta;

public interface VariableSymbol extends Symbol {
	public boolean isParameter();

	public boolean checkModifiers(long mod);
}
