/*
 * Names one function target, a FunMeta, as a constant with an optional symbol. equals and hashCode
 * go by the target alone. Ordering compares targets first and symbols on ties, and other constant
 * kinds are ordered by ConstantValueEnum.
 */
package cn.com.solbevel.scan.analyzer.constants;

import cn.com.solbevel.scan.meta.Symbol;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.util.Util;

/**
 * Represents a reference to one function, as a function name or delegate value names it.
 */
public class FunctionPointerConstant implements ConstantValue {

    private final FunMeta target;
    /**
     * Set after construction and not part of equals or hashCode.
     */
    private Symbol symbol;

    public FunctionPointerConstant(FunMeta target) {
        this.target = target;
    }

    public FunMeta getTarget() {
        return target;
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
        // Equality is handed to FunMeta.equals on the two targets.
        return obj instanceof FunctionPointerConstant && target.equals(((FunctionPointerConstant) obj).target);
    }

    @Override
    public int hashCode() {
        return target.hashCode();
    }

    @Override
    public String toString() {
        return "FunctionPointerConstant [target=" + target + ", symbol=" + symbol + "]";
    }

    /**
     * The rule string names the target function, simply or canonically.
     */
    @Override
    public boolean matchesValueFromRule(String str) {
        // Either form must match exactly, so a rule may give the short name or the canonical one.
        return target.getSimpleName().equals(str) || target.getCanonicalName().equals(str);
    }

    @Override
    public int compareTo(ConstantValue anotherConstantValue) {
        int compare;
        if (anotherConstantValue instanceof FunctionPointerConstant) {
            FunctionPointerConstant another = (FunctionPointerConstant) anotherConstantValue;
            compare = Util.compare(target, another.target, -1);
            if (compare == 0) {
                // A tie on the target falls back to the symbol.
                compare = Util.compare(symbol, another.symbol, -1);
            }
        } else {
            compare = getConstantValueEnum().compareTo(anotherConstantValue.getConstantValueEnum());
        }
        return compare;
    }

    @Override
    public ConstantValueEnum getConstantValueEnum() {
        return ConstantValueEnum.FunctionPointer;
    }
}
