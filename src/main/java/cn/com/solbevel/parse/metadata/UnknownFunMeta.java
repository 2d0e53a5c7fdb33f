/*
 * Placeholder function for a name that could not be resolved: it sits in the default namespace of
 * the given language, returns int, takes no parameters and has no modifiers. It never records
 * callers, and every instance reports the same shared empty set.
 */
package cn.com.solbevel.parse.metadata;

import cn.com.solbevel.parse.ir.IRModifierSet;
import cn.com.solbevel.parse.ir.PrimitiveType;
import cn.com.solbevel.scan.meta.Language;

import java.util.HashSet;
import java.util.Set;

public class UnknownFunMeta extends FunMeta {

    public UnknownFunMeta(String name, Language sourceLanguage) {
        super(name, name, Namespace.getDefaultNamespace(sourceLanguage), Type.get(PrimitiveType.INT), new Type[0], IRModifierSet.EMPTY, true);
    }

    @Override
    public boolean equals(Object obj) {
        // Equal only to other UnknownFunMeta objects, compared by the base class rules.
        if (obj instanceof UnknownFunMeta) {
            return super.equals(obj);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @SuppressWarnings("rawtypes")
    private static final Set EMPTY_SET = new HashSet<>();

    @SuppressWarnings("rawtypes")
    public Set getCallers() {
        return EMPTY_SET;
    }

    // unknown functions never record callers
    public void addCaller(FunMeta caller) {}

}
