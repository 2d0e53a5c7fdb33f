/*
 * Wraps a function-declaration ref or an indexed ref and answers node, compilation-unit, hash and
 * toString queries by delegating to it. The identifier string is the exception: it is supplied
 * once at construction and returned as is. Equality asks the other object whether it equals the
 * wrapped ref, and FunDeclRef and IndexedRef hand a wrapper back to this equals, so a wrapper and
 * its wrapped ref compare equal from either side.
 */
package cn.com.solbevel.scan.ir.util.memory;

import cn.com.solbevel.scan.ir.nodes.IRCompilationUnit;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.util.IRFile;
import cn.com.solbevel.util.Util;

import org.jetbrains.annotations.NotNull;

public class CachedIIDStringRef<T extends IRNode> implements IRRef<T> {

    private final IRRef<T> ref;
    private final String iidString;

    public CachedIIDStringRef(IRRef<T> ref, String iidString) {
        // Only the two ref kinds whose equals methods route wrappers back here are accepted; the
        // check runs only with assertions enabled.
        assert (ref instanceof FunDeclRef || ref instanceof IndexedRef);
        this.ref = ref;
        this.iidString = iidString;
    }

    @Override
    public T get() {
        return ref.get();
    }

    @Override
    public IRCompilationUnit getCompilationUnit() {
        return ref.getCompilationUnit();
    }

    @Override
    public IRFile getCompilationUnitNstFile() {
        return ref.getCompilationUnitNstFile();
    }

    @Override
    public T getNode() {
        return ref.getNode();
    }

    @Override
    public T getNodeIfAvailable() {
        return ref.getNodeIfAvailable();
    }

    @Override
    public String getIIDString() {
        // Returned without touching the wrapped ref, so no node has to be loaded or deserialized.
        return iidString;
    }

    public String toString() {
        return ref.toString();
    }

    public int hashCode() {
        return ref.hashCode();
    }

    public boolean equals(Object o) {
        // Delegates to o.equals(ref): an IndexedRef with the same owner and id as the wrapped one
        // answers true, and another wrapper ends up comparing the two wrapped refs.
        if (this == o || (o != null && (o.equals(ref)))) {
            return true;
        } else {
            return false;
        }
    }


    @Override
    public int compareTo(@NotNull IRRef<?> o) {
        if (this == o) return 0;
        /* Class check */
        int fieldcmp;
        // Ordering starts with the class name, so the cast below is reached only when o has this
        // class.
        if ((fieldcmp = Util.compare(getClass().getName(), o.getClass().getName(), 1)) != 0)
            return fieldcmp;
        CachedIIDStringRef<?> iro = (CachedIIDStringRef<?>) o;
        /* compare the wrapped ref */
        if ((fieldcmp = Util.compare(ref, iro.ref, 1)) != 0)
            return fieldcmp;
        return 0;
    }
}
