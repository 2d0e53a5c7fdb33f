/*
 * A type, giving its class symbol and a display string.
 */
package cn.com.solbevel.parse.meta;

public interface TypeSymbol {
	public ClassSymbol getClassSymbol();
	
	public String getDisplayString();
}
