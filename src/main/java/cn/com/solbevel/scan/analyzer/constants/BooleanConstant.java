/*
 * Wraps a single boolean as a ConstantValue with an optional Symbol. Equality and hashing use both
 * the flag and the symbol. Ordering puts false before true and then compares symbols, and a value
 * of another kind is ordered by its ConstantValueEnum position. Rule matching accepts only the
 * words true and false.
 */
package cn.com.solbevel.scan.analyzer.constants;

import cn.com.solbevel.scan.meta.Symbol;
import cn.com.solbevel.util.Util;

/**
 * Represents a constant boolean expression.
 */
public class BooleanConstant implements ConstantValue {

    private final boolean value;

    @Override
    public void setSymbol(Symbol symbol) {
        this.symbol = symbol;
    }
    @Override
    public Symbol getSymbol() {
        return symbol;
    }
    private Symbol symbol;
    /**
     * Create a new BooleanConstant with the given {@code value}.
     */
    public BooleanConstant(boolean value) {
        this.value = value;
    }
    public BooleanConstant(boolean value, Symbol symbol) {
        this.value = value;
        this.symbol = symbol;
    }

    public boolean getValue() {
        return value;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        BooleanConstant other = (BooleanConstant) obj;
        if (symbol == null) {
            if (other.symbol != null) {
                return false;
            }
        } else if (!symbol.equals(other.symbol)) {
            return false;
        }
        if (value != other.value) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((symbol == null) ? 0 : symbol.hashCode());
        // 1231 and 1237 are the same constants Boolean.hashCode uses for true and false.
        result = prime * result + ((value) ? 1231 : 1237);
        return result;
    }

    @Override
    public String toString() {
        return "BooleanConstant [value=" + value + ", symbol=" + symbol +"]";
    }

    @Override
    public boolean matchesValueFromRule(String str) {
        // Only true and false, in any case, can match; any other string, including null, gives
        // false.
        boolean strTrue ="true".equalsIgnoreCase(str);
        boolean strFalse= "false".equalsIgnoreCase(str);
        if(!strTrue&&!strFalse){
            return false;
        }else{
            // Once the word is known to be true or false, strTrue says which one it is, so
            // comparing it with value matches like with like. A false constant against "FALSE"
            // gives strTrue false and so a match; against "true" there is no match.
            if(value==strTrue){
                return true;
            }else{
                return false;
            }
        }
    }
    @Override
    public int compareTo(ConstantValue anotherConstantValue) {
        int compare=0;
        if (anotherConstantValue instanceof BooleanConstant){
            BooleanConstant anotherBoolean = (BooleanConstant)anotherConstantValue;
            // Boolean.compare ranks false below true, so a false constant sorts first.
            compare=Boolean.compare(value, anotherBoolean.value);
            if(compare==0){
                compare=Util.compare(symbol, anotherBoolean.symbol, -1);
            }
        }else{
            compare= (getConstantValueEnum().compareTo(anotherConstantValue.getConstantValueEnum()));
        }
        return compare;
    }
    @Override
    public ConstantValueEnum getConstantValueEnum() {
        return ConstantValueEnum.Boolean;
    }
}
