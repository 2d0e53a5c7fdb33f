/*
 * Holds a constant array as a list of element constants plus an optional Symbol, and gives it the
 * ConstantValue contract. Equality and hashing use both the list and the symbol. Against another
 * array, ordering compares contents first and then the symbol; against any other kind it falls
 * back to the order of ConstantValueEnum. Rule matching compares the whole toString text, ignoring
 * case.
 */
package cn.com.solbevel.scan.analyzer.constants;

import cn.com.solbevel.scan.meta.Symbol;
import cn.com.solbevel.util.Util;

import java.util.Collections;
import java.util.List;

public class ArrayConstant implements ConstantValue {
    @Override
    public String toString() {
        // matchesValueFromRule compares rule strings against this text, so changing its format
        // changes which strings match.
        return "ArrayConstant [contents=" + contents + ", symbol=" + symbol
                +"]";
    }

    /**
     * An array constant with no elements.
     */
    public static final ArrayConstant EMPTY = new ArrayConstant(
            Collections.<ConstantValue>emptyList());

    private final List<ConstantValue> contents;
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
     * Create an ArrayConstant with the given elements.
     */
    public ArrayConstant(List<ConstantValue> contents) {
        // The list is stored as given, not copied, so later changes the caller makes through the
        // same list show up here.
        this.contents = contents;
    }
    public ArrayConstant(List<ConstantValue> contents, Symbol symbol) {
        this.contents = contents;
        this.symbol = symbol;
    }

    public List<ConstantValue> getContents() {
        return contents;
    }
    public int getSize() {
        return contents.size();
    }
    @Override
    public int compareTo(ConstantValue anotherConstantValue) {
        int compare=0;
        if (anotherConstantValue instanceof ArrayConstant){
            ArrayConstant anotherArray = (ArrayConstant)anotherConstantValue;
            // Contents decide first, and the symbol only breaks a tie.
            compare =Util.compare(contents, anotherArray.contents, -1, false);
            if(compare==0){
                compare=Util.compare(symbol, anotherArray.symbol, -1);
            }
        }else{
            // Different kinds order by their ConstantValueEnum position. Array is declared first,
            // so an array sorts before every other kind.
            compare= (getConstantValueEnum().compareTo(anotherConstantValue.getConstantValueEnum()));
        }
        return compare;
    }
    @Override
    public boolean matchesValueFromRule(String str) {
        // Example: an instance with empty contents and no symbol matches "arrayconstant
        // [contents=[], symbol=null]" but not "[]".
        return toString().equalsIgnoreCase(str);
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
        ArrayConstant other = (ArrayConstant) obj;
        if (contents == null) {
            if (other.contents != null) {
                return false;
            }
        } else if (!contents.equals(other.contents)) {
            return false;
        }
        if (symbol == null) {
            if (other.symbol != null) {
                return false;
            }
        } else if (!symbol.equals(other.symbol)) {
            return false;
        }
        return true;
    }
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Contents and symbol may each be null and then add 0, in step with the null handling in
        // equals.
        result = prime * result + ((contents == null) ? 0 : contents.hashCode());
        result = prime * result + ((symbol == null) ? 0 : symbol.hashCode());
        return result;
    }
    @Override
    public ConstantValueEnum getConstantValueEnum() {
        return ConstantValueEnum.Array;
    }


}
