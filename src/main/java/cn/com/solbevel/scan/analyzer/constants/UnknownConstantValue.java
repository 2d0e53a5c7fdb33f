/*
 * Represents the top element of the constant lattice, a value that could be anything. It carries
 * no symbol and ignores setSymbol. It prints as "*top*" and matches only the rule value "*top*".
 * It equals only itself and, against other kinds, orders by its enum kind. A shared INSTANCE,
 * together with readResolve, lets identity-based equality keep working after deserialization.
 */
package cn.com.solbevel.scan.analyzer.constants;

import cn.com.solbevel.scan.meta.Symbol;

/**
 * UNKNOWN (top) value for the abstract lattice
 */
public class UnknownConstantValue implements ConstantValue {
    /**
     * Shared instance; because equals compares identity, any other instance is unequal even to
     * this one.
     */
    public static final UnknownConstantValue INSTANCE = new UnknownConstantValue();

    @Override
    public Symbol getSymbol() {
        return null;
    }

    @Override
    public void setSymbol(Symbol symbol) {
    }

    @Override
    public String toString() {
        return "*top*";
    }

    @Override
    public boolean matchesValueFromRule(String valueFromRule) {
        // Throws NullPointerException if valueFromRule is null.
        return valueFromRule.equals("*top*");
    }

    @Override
    public int hashCode() {
        // Fixed hash, consistent with identity equality while only the shared instance is used.
        return 0x2a;
    }

    @Override
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        return false;
    }

    @Override
    public int compareTo(ConstantValue anotherConstantValue) {
        // Any UnknownConstantValue orders as equal, even a distinct instance that equals()
        // rejects.
        if (anotherConstantValue instanceof UnknownConstantValue) {
            return 0;
        }

        // For non-UnknownConstant objects, the type of the object defines
        // the order
        return getConstantValueEnum().compareTo(anotherConstantValue.getConstantValueEnum());
    }

    @Override
    public ConstantValueEnum getConstantValueEnum() {
        return ConstantValueEnum.Unknown;
    }

    // Deserialization yields the shared instance
    private Object readResolve() {
        return INSTANCE;
    }
}
