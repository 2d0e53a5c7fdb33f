/*
 * Refers to a class declaration through a weak reference while holding its compilation unit
 * strongly, so the node can be garbage-collected while the unit stays known. Once the referent is
 * gone, getNode and its aliases return null and nothing is reloaded. Equality and hashing rest on
 * the WeakReference object itself, which uses identity, so two refs built separately for one node
 * are not equal.
 */
package cn.com.solbevel.scan.ir.util.memory;

import cn.com.solbevel.scan.analyzer.vuln.Vulnerability;
import cn.com.solbevel.scan.ir.nodes.IRClassDecl;
import cn.com.solbevel.scan.ir.nodes.IRCompilationUnit;
import cn.com.solbevel.util.IRFile;
import cn.com.solbevel.util.Util;

import java.lang.ref.WeakReference;

import org.jetbrains.annotations.NotNull;

public class ClassDeclRef implements IRRef<IRClassDecl> {

    /**
     * If the object is restored by Java serialization this transient field comes back null, the
     * case getNode guards against.
     */
    private final transient WeakReference<IRClassDecl> ref;
    /**
     * Taken from the node at construction, so the unit and its source file stay available after
     * the node is collected.
     */
    private final IRCompilationUnit cu;


    public ClassDeclRef(IRClassDecl node) {
        ref = new WeakReference<IRClassDecl>(node);
        cu = node.getCompilationUnit();
    }

    @Override
    public IRCompilationUnit getCompilationUnit() {
        return cu;
    }

    @Override
    public IRFile getCompilationUnitNstFile() {
        return cu.getSourceFile();
    }

    @Override
    public IRClassDecl get() {
        return getNode();
    }

    @Override
    public IRClassDecl getNode() {
        return ref != null ? ref.get() : null;
    }

    @Override
    public IRClassDecl getNodeIfAvailable() {
        return getNode();
    }

    @Override
    public String getIIDString() {
        // Uses getNode, so the result depends on whether the class declaration is still reachable.
        return Vulnerability.generateIIDSafeString(getNode());
    }

    @Override
    public int hashCode() {
        // Reference does not override hashCode, so this is the identity hash of the reference
        // object.
        return ref.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o ||
                (o instanceof ClassDeclRef && ref.equals(((ClassDeclRef) o).ref))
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
        // Orders by class name, then compilation unit, then the identity-based hash codes; two
        // distinct refs in one unit whose hashes happen to match compare as 0.
        if ((fieldcmp = Util.compare(getClass().getName(), o.getClass().getName(), 1)) != 0)
            return fieldcmp;
        ClassDeclRef cdro = (ClassDeclRef) o;
        /* compare the compilation unit */
        if ((fieldcmp = Util.compare(cu, cdro.cu, 1)) != 0)
            return fieldcmp;
        /* compare the two hashcodes */
        if ((fieldcmp = Util.compare(Integer.valueOf(hashCode()), Integer.valueOf(cdro.hashCode()), 1)) != 0)
            return fieldcmp;
        return 0;
    }
}
