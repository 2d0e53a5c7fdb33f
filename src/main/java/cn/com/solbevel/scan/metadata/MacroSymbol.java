package cn.com.solbevel.scan.metadata;

import cn.com.solbevel.parse.ir.SourceInfo;
import cn.com.solbevel.parse.meta.SymbolKind;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.scan.meta.Symbol;
import cn.com.solbevel.util.Util;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.jetbrains.annotations.NotNull;

/**
 * Symbol for a macro definition, interned by its source location.
 */
public class MacroSymbol implements Symbol {

    /* Data members: */
    private SourceInfo loc;


    /**
     * Interns by location. A probe instance is always allocated, but only the first one stored for
     * an equal SourceInfo is kept, and every caller gets that one, even under concurrent calls.
     */
    public static MacroSymbol getMacroSymbol(SourceInfo si) {
        final MacroSymbol m = new MacroSymbol(si);
        INSTANCES.putIfAbsent(m, m);
        // if m was in the map already, getting the map value will return the "right" instance.
        // if m was not in the map already, putIfAbsent will have placed m in the map and we'll
        // get that instance.
        return (MacroSymbol) INSTANCES.get(m);
    }


    /**
     * Clears the intern table. Symbols handed out earlier remain usable, but later calls for the
     * same location return new instances, so identity checks across a reset fail.
     */
    public static void reset() { INSTANCES.clear(); }



    private MacroSymbol(SourceInfo si) {
        this.loc = si;
    }


    public SourceInfo getSourceLocation() { return loc; }

    /**
     * A macro symbol has no name. Only its location identifies it, and equals and hashCode use
     * nothing else.
     */
    public String getSimpleName() { return null; }

    public String getAltSimpleName() { return null; }

    public String getTrueSimpleName() { return getSimpleName(); }

    public String getName() { return null; }

    public String getCanonicalName() { return null; }

    public String getAltCanonicalName() { return null; }

    public Type getType() { return null; }

    public TypeMeta getEnclosingType() { return null; }

    public String toString() { return new StringBuilder("Macro defined at: ").append(loc).toString(); }

    public Namespace getNamespace() { return null; }

    public boolean equals(Object o) {
        if (this == o) { return true; }
        if (o == null || getClass() != o.getClass()) { return false; }
        final MacroSymbol that = (MacroSymbol) o;
        return loc.equals(that.loc);
    }

    public int hashCode() {
        return loc.hashCode();
    }


    public SymbolKind getSymbolKind() { return SymbolKind.MACRO; }

    public Language getSourceLanguage() {
        // Not meant to be called. With assertions enabled this throws AssertionError; otherwise it
        // returns CPP.
        assert false;
        return Language.CPP;
    }

    public int compareTo(@NotNull Object o) {
        if (this == o) { return 0; }
        int cmp;
        if ((cmp = Util.compare(getClass().getName(), o.getClass().getName(), 1)) != 0) { return cmp; }
        if ((cmp = Util.compare(this.getCanonicalName(), ((MacroSymbol) o).getCanonicalName(), 1)) != 0) { return cmp; }
        if ((cmp = Util.compare(this.loc, ((MacroSymbol) o).loc, 1)) != 0) { return cmp; }
        return 0;
    }



    /* Private members: */
    private static final ConcurrentMap INSTANCES = new ConcurrentHashMap();
}
