/*
 * Gives IR nodes value equality and a precomputed hash so that they can sit in hash-based sets
 * such as IRNodeSet. get reuses a wrapper cached on the node under a transient annotation key. The
 * constructor computes the hash once through IRHasher. equals treats two variable accesses as
 * equal when they resolve to the same declaration object, and otherwise defers to IRComparer.
 */
package cn.com.solbevel.scan.analyzer.stateful;

import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.nodes.IRVarAccess;
import cn.com.solbevel.scan.ir.util.AnnotationKey;

import java.io.Serializable;

/**
 * used to create a simple definition of equals/hashCode on NSTNodes
 *
 */
public class IRWrapper implements Serializable {

	
    /**
     * Building a wrapper runs IRHasher.hashNode, so get throws UnsupportedOperationException for
     * node kinds the hasher rejects.
     */
    public static IRWrapper get(IRNode n) {
        IRWrapper cached = n.getAnnotation(CACHEKEY);

        // reuse the wrapper cached on the node unless it is missing or belongs to another node
        if (cached == null || cached.n != n) {
            cached = new IRWrapper(n);
            n.annotate(CACHEKEY, cached);
        }

        return cached;
    }

    private IRWrapper(IRNode n) {
        this.n = n;
        this.hashCode = IRHasher.hashNode(n);
    }

    public IRNode getNST() {
        return n;
    }

    public String toString() {
        return new StringBuilder("<NSTWRAPPER> ").append(n.toString()).toString();
    }

    public int hashCode() {
        return this.hashCode;
    }

    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }

        if (!(o instanceof IRWrapper)) {
            return false;
        }

        IRWrapper w = (IRWrapper) o;

        // Two variable accesses compare by identity of their resolved declarations, not by
        // structure, so separate uses of the same variable are equal.
        if (n instanceof IRVarAccess &&
                w.n instanceof IRVarAccess) {
            IRVarAccess thisN = (IRVarAccess) n;
            IRVarAccess wN = (IRVarAccess) w.n;
            if (thisN.getResolvedDecl() == wN.getResolvedDecl()) {
                return true;
            } else {
                return false;
            }
        }

        // The comparison is called with the other node first and this node second.
        return IRComparer.compare(w.n, n);
    }

    private static final AnnotationKey.TransientAnnotationKey<IRWrapper> CACHEKEY
        = new AnnotationKey.TransientAnnotationKey<IRWrapper>(AnnotationKey.Identifier.NST_WRAPPER_CACHE);

    private final IRNode n;

    private final transient int hashCode;
}
