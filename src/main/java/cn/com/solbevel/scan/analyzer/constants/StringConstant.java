/*
 * Wraps a string as a ConstantValue with an optional Symbol. Equality and hashing depend on the
 * text alone. Ordering compares the text first and then the symbol, and rule matching compares the
 * text ignoring case.
 */
package cn.com.solbevel.scan.analyzer.constants;

import cn.com.solbevel.scan.meta.Symbol;
import cn.com.solbevel.util.Util;

/**
 * Represents a constant string expression.
 */
public class StringConstant implements ConstantValue{

    private final String value;
    private Symbol symbol;
    public StringConstant(String value) {
    	this.value = value;
    }
    public String getValue() {
        return value;
    }
    @Override
    public Symbol getSymbol() {
        return symbol;
    }
    @Override
    public void setSymbol(Symbol symbol) {
        this.symbol = symbol;
    }
    @Override
    public int hashCode() {
        // Only value feeds the hash, in step with equals, which also ignores the symbol.
        return value.hashCode();
    }
    @Override
    public String toString() {
        return "StringConstant [value=" + value + ", symbol=" + symbol + "]";
    }
    @Override
    public boolean matchesValueFromRule(String str) {
        // Example: the value "Admin" matches "ADMIN"; a null rule string gives false.
        return value.equalsIgnoreCase(str);
   }
    @Override
    public boolean equals(Object obj) {
        // Two instances with equal text but different symbols are equal here, although compareTo
        // can return nonzero for them.
        if (obj instanceof StringConstant
                && value.equals(((StringConstant)obj).value)) {
            return true;
        } else {
            return false;
        }
    }
	@Override
	public int compareTo(ConstantValue anotherConstantValue) {
	    int compare=0;
        if (anotherConstantValue instanceof StringConstant){
            StringConstant anotherString = (StringConstant)anotherConstantValue;
            compare = value.compareTo(anotherString.value);    
            if(compare==0){
                compare=Util.compare(symbol, anotherString.symbol, -1);
            }
        }else{
            // Another kind orders by its ConstantValueEnum position; String sorts after every kind
            // except Symbolic, Unknown and Unresolvable.
            compare= (getConstantValueEnum().compareTo(anotherConstantValue.getConstantValueEnum()));
        }
        return compare;
	}
    @Override
    public ConstantValueEnum getConstantValueEnum() {
        return ConstantValueEnum.String;
    }
}
