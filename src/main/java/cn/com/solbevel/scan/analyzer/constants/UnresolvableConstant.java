/*
 * Represents the bottom element of the constant lattice, a value that cannot be resolved. It
 * mirrors the top value: no symbol, setSymbol ignored, printed and rule-matched as "*bottom*",
 * equal only to itself, and ordered against other kinds by its enum kind. A shared INSTANCE plus
 * readResolve keep identity equality valid after deserialization.
 */
package cn.com.solbevel.scan.analyzer.constants;

import cn.com.solbevel.scan.meta.Symbol;

/**
 * BOTTOM value for the abstract lattice
 */
public class UnresolvableConstant implements ConstantValue {
    /**
     * Shared instance; equals is identity-based, so a second instance would not equal this one.
     */
    public static final UnresolvableConstant INSTANCE = new UnresolvableConstant();

    @Override
    public Symbol getSymbol() {
        return null;
    }

    @Override
    public void setSymbol(Symbol symbol) {
    }

    @Override
    public String toString() {
        return "*bottom*";
    }

    @Override
    public boolean matchesValueFromRule(String valueFromRule) {
        // Throws NullPointerException if valueFromRule is null.
        return valueFromRule.equals("*bottom*");
    }

    @Override
    public int hashCode() {
        return 0x6cba;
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
        // Any UnresolvableConstant orders as equal, even one that equals() treats as different.
        if (anotherConstantValue instanceof UnresolvableConstant) {
            return 0;
        }

        // For non-UnresolvableConstant objects, the type of the object defines
        // the order
        return getConstantValueEnum().compareTo(anotherConstantValue.getConstantValueEnum());
    }

    @Override
    public ConstantValueEnum getConstantValueEnum() {
        return ConstantValueEnum.Unresolvable;
    }

    // Deserialization yields the shared instance
    private Object readResolve() {
        return INSTANCE;
    }
}
