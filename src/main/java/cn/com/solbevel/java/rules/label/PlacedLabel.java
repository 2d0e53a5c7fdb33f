/*
 * Pairs a label name with the annotatable symbol it sits on; both fields are set only in the
 * constructor. Instances sort by name and then by symbol, and print as the bare name.
 */
package cn.com.solbevel.java.rules.label;

import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.scan.meta.Symbol;
import cn.com.solbevel.scan.metadata.Annotatable;
import cn.com.solbevel.scan.util.serialization.BackEndSerializable;
import cn.com.solbevel.util.Util;

import org.jetbrains.annotations.NotNull;

/**
 * 已放置标签
 */
public class PlacedLabel implements BackEndSerializable, Comparable<PlacedLabel> {

    private String labelName;

    private Annotatable symbol;

    public PlacedLabel(String labelName, Annotatable symbol) {
        this.labelName = labelName;
        this.symbol = symbol;
    }

    public String getLabelName(){
        return labelName;
    }

    public Symbol getSymbol(){
        return symbol;
    }

    public Language getSourceLanguage(){
        return symbol.getSourceLanguage();
    }

    /** Labels are ordered by their names, then by the symbols they're placed on. */
    @Override
    public int compareTo(@NotNull PlacedLabel o){
        if(this == o){
            return 0;
        }

        int cmp;
        // A non-zero name comparison decides the order; only equal names fall through to comparing
        // the symbols.
        if((cmp = Util.compare(labelName,o.labelName,1)) != 0){
            return cmp;
        }
        if((cmp = Util.compare(symbol, o.symbol,1)) != 0){
            return cmp;
        }
        return 0;
    }

    @Override
    public String toString(){
        // Only the name is printed, so the same label on two different symbols looks identical in
        // logs.
        return labelName;
    }

}
