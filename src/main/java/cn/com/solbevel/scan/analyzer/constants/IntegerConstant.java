/*
 * Holds one integral constant as a long, with an optional Symbol attached. Equality and hashing
 * use the value alone, while ordering breaks ties on equal values by comparing symbols, and
 * constants of another kind are ordered by their ConstantValueEnum.
 */
package cn.com.solbevel.scan.analyzer.constants;

import cn.com.solbevel.scan.meta.Symbol;
import cn.com.solbevel.util.Util;

/**
 * Represents a constant integral expression (char, int and long literals and folded results).
 */
public class IntegerConstant implements ConstantValue {

    /**
     * A shared instance, so a symbol set on it is seen by every holder of ZERO.
     */
    public static final IntegerConstant ZERO = new IntegerConstant(0);

    private final long value;
    private Symbol symbol;

    public IntegerConstant(long value) {
        this.value = value;
    }

    public int intValue() {
        // The narrowing cast keeps only the low 32 bits, so 4294967297L (2^32 + 1) gives 1.
        return (int) value;
    }

    public long longValue() {
        return value;
    }

    @Override
    public void setSymbol(Symbol symbol) {
        this.symbol = symbol;
    }

    @Override
    public Symbol getSymbol() {
        return symbol;
    }

    /**
     * Equality and hash use only the value, so ZERO equals any other zero constant.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof IntegerConstant && value == ((IntegerConstant) obj).value;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(value);
    }

    @Override
    public String toString() {
        return "IntegerConstant [value=" + value + ", symbol=" + symbol + "]";
    }

    /**
     * The rule string matches when it parses as the same integer; anything else gives false.
     */
    @Override
    public boolean matchesValueFromRule(String str) {
        if (str == null) {
            return false;
        }
        try {
            // Surrounding whitespace is trimmed first, so " 42 " matches 42. "42L", "0x2A" and
            // values outside the long range throw NumberFormatException and give false.
            return Long.parseLong(str.trim()) == value;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    public int compareTo(ConstantValue anotherConstantValue) {
        int compare;
        if (anotherConstantValue instanceof IntegerConstant) {
            IntegerConstant another = (IntegerConstant) anotherConstantValue;
            compare = Long.compare(value, another.value);
            if (compare == 0) {
                // Equal values are then ordered by symbol through Util.compare, so ordering can
                // separate two constants that equals treats as one.
                compare = Util.compare(symbol, another.symbol, -1);
            }
        } else {
            // Different kinds are ordered by the declaration order of their ConstantValueEnum
            // constants, since Enum.compareTo uses the ordinal.
            compare = getConstantValueEnum().compareTo(anotherConstantValue.getConstantValueEnum());
        }
        return compare;
    }

    @Override
    public ConstantValueEnum getConstantValueEnum() {
        return ConstantValueEnum.Integer;
    }
}
