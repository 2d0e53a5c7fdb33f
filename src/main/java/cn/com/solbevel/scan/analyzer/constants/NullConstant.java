/*
 * Models the null literal as a ConstantValue: every instance is equal and hashes alike, nulls are
 * ordered among themselves by symbol only, and against other kinds they are ordered by
 * ConstantValueEnum.
 */
package cn.com.solbevel.scan.analyzer.constants;

import cn.com.solbevel.scan.meta.Symbol;
import cn.com.solbevel.util.Util;

/**
 * Represents the null literal.
 */
public class NullConstant implements ConstantValue {

    /**
     * A shared instance whose symbol field is mutable, so a symbol set on it is seen by every
     * holder.
     */
    public static final NullConstant INSTANCE = new NullConstant();

    private Symbol symbol;

    @Override
    public void setSymbol(Symbol symbol) {
        this.symbol = symbol;
    }

    @Override
    public Symbol getSymbol() {
        return symbol;
    }

    /**
     * All null constants are equal, whatever their symbol.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof NullConstant;
    }

    @Override
    public int hashCode() {
        // One fixed hash for the class, which matches equals ignoring the symbol.
        return NullConstant.class.hashCode();
    }

    @Override
    public String toString() {
        return "NullConstant [symbol=" + symbol + "]";
    }

    /**
     * Null matches the rule strings "null" (in any case) and "", which callers that want only
     * real empty values exclude with an instanceof test.
     */
    @Override
    public boolean matchesValueFromRule(String str) {
        // A null str fails both tests and gives false. " null " with spaces also fails, because
        // nothing is trimmed.
        return "null".equalsIgnoreCase(str) || "".equals(str);
    }

    @Override
    public int compareTo(ConstantValue anotherConstantValue) {
        if (anotherConstantValue instanceof NullConstant) {
            return Util.compare(symbol, anotherConstantValue.getSymbol(), -1);
        }
        return getConstantValueEnum().compareTo(anotherConstantValue.getConstantValueEnum());
    }

    @Override
    public ConstantValueEnum getConstantValueEnum() {
        return ConstantValueEnum.Null;
    }
}
