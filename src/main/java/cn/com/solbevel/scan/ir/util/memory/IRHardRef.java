/*
 * Holds a node strongly, so getNode and getNodeIfAvailable always return the same object and
 * nothing is reloaded or collected while the ref lives. Compilation unit and source file are read
 * from the node on each call. Equality and hashing follow the node's own; ordering compares the
 * nodes' toString output after the class-name check.
 */
package cn.com.solbevel.scan.ir.util.memory;

import cn.com.solbevel.scan.analyzer.vuln.Vulnerability;
import cn.com.solbevel.scan.ir.nodes.IRCompilationUnit;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.util.IRFile;
import cn.com.solbevel.util.Util;

import org.jetbrains.annotations.NotNull;

public class IRHardRef<T extends IRNode> implements IRRef<T> {

    private final T nst;

    public IRHardRef(T nst) {
        this.nst = nst;
    }

    @Override
    public T get() {
        return getNode();
    }

    @Override
    public T getNode() {
        return nst;
    }

    @Override
    public IRCompilationUnit getCompilationUnit() {
        return nst.getCompilationUnit();
    }

    @Override
    public IRFile getCompilationUnitNstFile() {
        return nst.getCompilationUnit().getSourceFile();
    }

    @Override
    public int hashCode() {
        return nst.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        // Only another IRHardRef can be equal, and only through the held nodes' equals.
        if (
                (o instanceof IRHardRef && nst.equals(((IRHardRef) o).nst))
                ) {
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
        if ((fieldcmp = Util.compare(getClass().getName(), o.getClass().getName(), 1)) != 0)
            return fieldcmp;
        // Two refs whose nodes print the same text compare as 0 even if the nodes themselves are
        // unequal.
        IRHardRef<?> hro = (IRHardRef<?>) o;
        /* compare the string representations of the nodes */
        if (
                (fieldcmp = Util.compare(nst.toString(), hro.nst.toString(), 1)) != 0
                )
            return fieldcmp;
        return 0;
    }

    @Override
    public T getNodeIfAvailable() {
        return getNode();
    }

    @Override
    public String getIIDString() {
        // The node is passed directly, with no loading step.
        return Vulnerability.generateIIDSafeString(nst);
    }
}
