/*
 * Models a class literal constant over one Type. equals, hashCode and rule matching go by the type
 * alone. compareTo orders by the type's printed name and falls back to the symbol only on ties.
 * Against other constant kinds the order follows ConstantValueEnum, so all class literals sort
 * together.
 */
package cn.com.solbevel.scan.analyzer.constants;

import cn.com.solbevel.scan.meta.Symbol;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.util.Util;

/**
 * Represents a class literal (typeof(T), T.class or the result of getClass()) of one type.
 */
public class ClassLiteralConstant implements ConstantValue {

    private final Type type;
    /**
     * Set after construction and left out of equals and hashCode, so changing it does not move the
     * constant within hash-based collections.
     */
    private Symbol symbol;

    public ClassLiteralConstant(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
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
        return obj instanceof ClassLiteralConstant && type.equals(((ClassLiteralConstant) obj).type);
    }

    @Override
    public int hashCode() {
        return type.hashCode();
    }

    @Override
    public String toString() {
        return "ClassLiteralConstant [type=" + type + ", symbol=" + symbol + "]";
    }

    /**
     * The rule string names the type as it prints.
     */
    @Override
    public boolean matchesValueFromRule(String str) {
        // Exact, case-sensitive comparison with the type's toString.
        return type.toString().equals(str);
    }

    /**
     * Between class literals the order follows the type names.
     */
    @Override
    public int compareTo(ConstantValue anotherConstantValue) {
        int compare;
        if (anotherConstantValue instanceof ClassLiteralConstant) {
            ClassLiteralConstant another = (ClassLiteralConstant) anotherConstantValue;
            // Two distinct types with the same printed name compare equal here and are split only
            // by the symbol.
            compare = type.toString().compareTo(another.type.toString());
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
        return ConstantValueEnum.ClassLiteral;
    }
}
