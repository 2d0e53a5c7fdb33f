package cn.com.solbevel.scan.analyzer.constants;

import cn.com.solbevel.scan.meta.Symbol;

import java.io.Serializable;

/**
 * Represents a constant expression value.
 */
public interface ConstantValue extends Comparable<ConstantValue>,Serializable{

    /**
     * Returns true if this value matches the given string from a rule.
     */
    public boolean matchesValueFromRule(String str);
    /**
     * Kind of constant. compareTo ranks values of different kinds by the declaration order of this
     * enum.
     */
    public ConstantValueEnum getConstantValueEnum() ;
    public void setSymbol(Symbol symbol);
    public Symbol getSymbol();
}
