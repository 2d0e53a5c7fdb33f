/*
 * Carries a constant known only by its name, plus an optional Symbol. Equality, hashing and rule
 * matching use the name; ordering uses the name, then the symbol; and other kinds are ordered by
 * ConstantValueEnum.
 */
package cn.com.solbevel.scan.analyzer.constants;

import cn.com.solbevel.scan.meta.Symbol;
import cn.com.solbevel.util.Util;

/**
 * A field tagged as a symbolic constant: its value is unknown, only its name identifies it, so two
 * such values compare equal exactly when they name the same constant.
 */
public class SymbolicConstant implements ConstantValue {

    private final String name;
    private Symbol symbol;

    public SymbolicConstant(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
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
        // The symbol plays no part here, so one name reached through different symbols counts as
        // one value.
        return obj instanceof SymbolicConstant && name.equals(((SymbolicConstant) obj).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return "SymbolicConstant [name=" + name + ", symbol=" + symbol + "]";
    }

    @Override
    public boolean matchesValueFromRule(String str) {
        // Matching is exact and case-sensitive with no trimming, and a null str gives false.
        return name.equals(str);
    }

    @Override
    public int compareTo(ConstantValue anotherConstantValue) {
        int compare;
        if (anotherConstantValue instanceof SymbolicConstant) {
            SymbolicConstant another = (SymbolicConstant) anotherConstantValue;
            // Names are ordered lexicographically by String.compareTo, so "MAX" comes before
            // "MIN"; equal names fall back to the symbol.
            compare = name.compareTo(another.name);
            if (compare == 0) {
                compare = Util.compare(symbol, another.symbol, -1);
            }
        } else {
            compare = getConstantValueEnum().compareTo(anotherConstantValue.getConstantValueEnum());
        }
        return compare;
    }

    @Override
    public ConstantValueEnum getConstantValueEnum() {
        return ConstantValueEnum.Symbolic;
    }
}
