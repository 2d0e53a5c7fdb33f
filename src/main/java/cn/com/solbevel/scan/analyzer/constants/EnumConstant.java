/*
 * Represents one enumerator of an enum type as a constant, identified by the type and the
 * enumerator's name, with an optional Symbol. Equality, hashing and ordering use type, name and
 * symbol. Rule matching tries several spellings of the enumerator in turn. If none of them match,
 * it tries the constant values recorded on the enumerator's field in the type definition.
 * getConstantValues looks these up and can narrow them to those carrying needSymbol.
 */
package cn.com.solbevel.scan.analyzer.constants;

import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.scan.meta.Symbol;
import cn.com.solbevel.scan.metadata.FieldMeta;
import cn.com.solbevel.scan.metadata.StaticFieldMeta;
import cn.com.solbevel.scan.metadata.StorageMeta;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.util.Util;

import java.util.LinkedHashSet;
import java.util.Set;

public class EnumConstant implements ConstantValue {

    @Override
    public String toString() {
        return "EnumConstant [enumType=" + enumType + ", enumeratorName="
                + enumeratorName + ", symbol=" + symbol + "]";
    }
    private final Type enumType;
    private final String enumeratorName;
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
     * When set, getConstantValues keeps only the field's constant values whose symbol equals this
     * one, plus null entries. It takes no part in equals, hashCode or compareTo.
     */
    private Symbol needSymbol;

    public EnumConstant(Type enumType, String enumeratorName) {
        this.enumType = enumType;
        this.enumeratorName = enumeratorName;
    }


    public Symbol getNeedSymbol() {
        return needSymbol;
    }
    public void setNeedSymbol(Symbol needSymbol) {
        this.needSymbol = needSymbol;
    }
    /**
     * The copy carries only the type and name. Neither symbol nor needSymbol is carried over, so
     * the copy can differ from this instance under equals.
     */
    public EnumConstant copy(){
        return new EnumConstant(enumType,enumeratorName);
    }

    /**
     * Returns the enumerator name as a {@code String}.
     */
    public String getEnumeratorName() {
        return enumeratorName;
    }

    /**
     * Returns the enumerated {@code Type}.
     */
    public Type getEnumType() {
        return enumType;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((enumType == null) ? 0 : enumType.hashCode());
        result = prime * result + ((enumeratorName == null) ? 0 : enumeratorName.hashCode());
        result = prime * result + ((symbol == null) ? 0 : symbol.hashCode());
        return result;
    }

    public Language getLanguage() {
        // Only a Type.Defined leads to a definition with a source language. Any other type gives
        // null, and callers then fall back to defaults.
        if (enumType instanceof Type.Defined) {
            return ((Type.Defined) enumType).getDef().getSourceLanguage();
        }

        return null;
    }

    private String getDisplayString() {
        Language lang = getLanguage();
        // Without a known language the separator is a dot: a type displayed as Color with
        // enumerator RED gives "Color.RED".
        String sep = (lang != null ? lang.getNamespaceSeparator() : ".");
        return enumType.getDisplayString() + sep + enumeratorName;
    }

    private FieldMeta getFieldMeta() {
        FieldMeta fld = null;
        if (enumType instanceof Type.Defined) {
            // The enumerator is looked up as a field of the same name on the type's definition.
            // Other types have no field and yield null.
            fld = ((Type.Defined) enumType).getDef().getField(enumeratorName);
        }

        return fld;
    }

    public Set<ConstantValue> getConstantValues() {
        Set<ConstantValue> constantValues = null;
        FieldMeta fld = getFieldMeta();
        if (fld != null) {
            StorageMeta storageMeta = fld.getStorageMeta();
            // Values stored on static-field storage take priority; the field's own values are
            // consulted only when that gives null.
            if (storageMeta instanceof StaticFieldMeta) {
                StaticFieldMeta staticFieldMeta = (StaticFieldMeta) storageMeta;
                constantValues = staticFieldMeta.getConstantValues();

            }
            // if not found, try again with the general FieldMeta
            if (constantValues == null) {
                constantValues = fld.getConstantValues();
            }
        }
        // Filtering happens only when both a value set and needSymbol exist. The result is a new
        // LinkedHashSet that keeps the original iteration order and leaves the field's own set
        // untouched.
        if(constantValues!=null&&needSymbol!=null){
            Set<ConstantValue> newConstantValues=new LinkedHashSet<ConstantValue>();
            for(ConstantValue constantValue:constantValues){
                // Null entries skip the symbol check and are kept.
                if(constantValue!=null){
                    Symbol fieldSymbol=constantValue.getSymbol();
                    if(!needSymbol.equals(fieldSymbol)){
                        continue;
                    }
                }
                newConstantValues.add(constantValue);
            }
            constantValues=newConstantValues;
        }
        // The result is null when the type is not a Type.Defined, the field is absent, or neither
        // lookup found values.
        return constantValues;
    }


    @Override
    public boolean matchesValueFromRule(String str) {
        Language lang = getLanguage();
        boolean matches=false;
        // First attempt: the bare enumerator name, ignoring case, so "red" matches RED.
        matches=enumeratorName.equalsIgnoreCase(str);


        if (!matches) {
            // Second attempt: the type's display string, the language separator and the name,
            // ignoring case.
            matches=getDisplayString().equalsIgnoreCase(str);
        }

        // Java only: '$' is turned into '.' on both sides and the comparison is case-sensitive. If
        // the type's toString text is Outer$Color and the name is RED, both "Outer.Color.RED" and
        // "Outer$Color.RED" match.
        if (!matches && lang != null && lang.isJava()) {
            String displayString = enumType.toString().replace('$', '.')+
                    "."+enumeratorName;
            matches = displayString.equals(str.replace('$', '.'));
        }
        if (!matches) {
            // try the constant values held by the enumerator's field
            Set<ConstantValue> constantValues = getConstantValues();
            if(constantValues!=null){
                for(ConstantValue constantValue:constantValues){
                    // One matching value is enough. Each value applies its own kind's rule, so an
                    // enumerator backed by a string constant matches that string.
                    if(constantValue!=null&&constantValue.matchesValueFromRule(str)){
                        matches=true;
                        break;
                    }
                }
            }
        }
        return matches;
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
        EnumConstant other = (EnumConstant) obj;
        if (enumType == null) {
            if (other.enumType != null) {
                return false;
            }
        } else if (!enumType.equals(other.enumType)) {
            return false;
        }
        if (enumeratorName == null) {
            if (other.enumeratorName != null) {
                return false;
            }
        } else if (!enumeratorName.equals(other.enumeratorName)) {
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
    public int compareTo(ConstantValue anotherConstantValue) {
        int compare=0;
        if (anotherConstantValue instanceof EnumConstant){
            EnumConstant anotherEnum = (EnumConstant)anotherConstantValue;
            // Types are ordered by their toString text, then by enumerator name, then by symbol.
            // Two types with the same text tie at the first step.
            compare = enumType.toString().compareTo(anotherEnum.enumType.toString());
            if(compare==0){
                compare=enumeratorName.compareTo(anotherEnum.enumeratorName);
            }
            if(compare==0){
                compare=Util.compare(symbol, anotherEnum.symbol, -1);
            }
        }else{
            // Another kind orders by its ConstantValueEnum position, so an enum constant sorts
            // after arrays, booleans and class literals.
            compare= (getConstantValueEnum().compareTo(anotherConstantValue.getConstantValueEnum()));
        }
        return compare;
    }
    @Override
    public ConstantValueEnum getConstantValueEnum() {
        return ConstantValueEnum.Enum;
    }
}
