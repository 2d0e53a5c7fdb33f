/*
 * A Symbol for a code label, holding only a source location and a name. Identity is the location
 * alone: equals, hashCode and compareTo ignore the name, so two labels with different names at the
 * same location are equal. It has no type, namespace, enclosing type or alternate names, and its
 * kind is always LABEL.
 */
package cn.com.solbevel.scan.metadata;

import cn.com.solbevel.parse.ir.SourceInfo;
import cn.com.solbevel.parse.meta.SymbolKind;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.scan.meta.Symbol;
import cn.com.solbevel.util.Util;

import org.jetbrains.annotations.NotNull;

public class LabelSymbol implements Symbol {

    // data members:

    private SourceInfo loc;
    private String name;


    public LabelSymbol(SourceInfo si, String name) {
        this.loc = si;
        this.name = name;
    }



    // required methods:
    
    public SourceInfo getSourceLocation() { return loc; }
    public String getSimpleName() { return name; }
    public String getAltSimpleName() { return null; }
    public String getTrueSimpleName() { return getSimpleName(); }
    public String getName() { return name; }
    public String getCanonicalName() { return name; }
    public String getAltCanonicalName() { return null; }
    public Type getType() { return null; }
    public TypeMeta getEnclosingType() { return null; }
    public String toString() { return new StringBuilder("Label: ").append(getSimpleName()).append(" at: ").append(loc).toString(); }
    public Namespace getNamespace() { return null; }


    public boolean equals(Object o) {
        if (this == o) { return true; }
        if (o == null || getClass() != o.getClass()) { return false; }
        final LabelSymbol that = (LabelSymbol) o;
        return loc.equals(that.loc);
    }

    public int hashCode() {
        return loc.hashCode();
    }


    public int compareTo(@NotNull Object o) {
        if (this == o) { return 0; }
        int cmp;
        // Symbols of different classes are ordered by class name before any locations are
        // compared.
        if ((cmp = Util.compare(getClass().getName(), o.getClass().getName(), 1)) != 0) { return cmp; }
        if ((cmp = Util.compare(this.loc, ((LabelSymbol) o).loc, 1)) != 0) { return cmp; }
        return 0;
    }


    public SymbolKind getSymbolKind() { return SymbolKind.LABEL; }

    /**
     * Fails the assertion when assertions are enabled; otherwise it returns CPP.
     */
    public Language getSourceLanguage() {
        assert false;
        return Language.CPP;
    }
}
