/*
 * Holds a double constant with an optional symbol. equals, hashCode and ordering follow
 * Double.compare, while rule matching parses the rule string and compares with numeric ==. Other
 * constant kinds are ordered by ConstantValueEnum.
 */
package cn.com.solbevel.scan.analyzer.constants;

import cn.com.solbevel.scan.meta.Symbol;
import cn.com.solbevel.util.Util;

/**
 * Represents a constant float or double expression.
 */
public class FloatingPointConstant implements ConstantValue {

    private final double value;
    private Symbol symbol;

    public FloatingPointConstant(double value) {
        this.value = value;
    }

    public double doubleValue() {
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

    @Override
    public boolean equals(Object obj) {
        // Double.compare makes NaN equal to NaN and keeps 0.0 apart from -0.0, in step with
        // Double.hashCode.
        return obj instanceof FloatingPointConstant
                && Double.compare(value, ((FloatingPointConstant) obj).value) == 0;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(value);
    }

    @Override
    public String toString() {
        return "FloatingPointConstant [value=" + value + ", symbol=" + symbol + "]";
    }

    /**
     * The rule string matches when it parses as the same number; anything else gives false.
     */
    @Override
    public boolean matchesValueFromRule(String str) {
        if (str == null) {
            return false;
        }
        try {
            // Whitespace is trimmed first, so " 1.50 " matches 1.5; numeric == makes "-0" match
            // 0.0 and lets no string match NaN.
            return Double.parseDouble(str.trim()) == value;
        } catch (NumberFormatException e) {
            // Unparseable text such as "abc" counts as a non-match, not an error.
            return false;
        }
    }

    @Override
    public int compareTo(ConstantValue anotherConstantValue) {
        int compare;
        if (anotherConstantValue instanceof FloatingPointConstant) {
            FloatingPointConstant another = (FloatingPointConstant) anotherConstantValue;
            // NaN sorts above every other value and -0.0 sorts before 0.0.
            compare = Double.compare(value, another.value);
            if (compare == 0) {
                // Equal values fall back to the symbol, which equals ignores.
                compare = Util.compare(symbol, another.symbol, -1);
            }
        } else {
            compare = getConstantValueEnum().compareTo(anotherConstantValue.getConstantValueEnum());
        }
        return compare;
    }

    @Override
    public ConstantValueEnum getConstantValueEnum() {
        return ConstantValueEnum.FloatingPoint;
    }
}
