/*
 * Refers to a node inside a function declaration by the owner's ref plus the node's numeric id, so
 * the node can be found again after its cached reference is cleared. getNode tries the cached
 * reference first, then loads the owner and looks the id up in it, caching any hit. Equality,
 * hashing and ordering use only owner and id, and the string captured at construction serves
 * toString without loading anything.
 */
package cn.com.solbevel.scan.ir.util.memory;

import cn.com.solbevel.scan.analyzer.vuln.Vulnerability;
import cn.com.solbevel.scan.ir.nodes.IRCompilationUnit;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.util.IRFile;
import cn.com.solbevel.util.Util;

import java.lang.ref.Reference;

import org.jetbrains.annotations.NotNull;

public class IndexedRef<N extends IRNode> implements IRRef<N> {

    private final IRRef<IRFunDecl> owner;

    private final int id;
    private final String str;

    private transient Reference<N> javaRef;

    public IndexedRef(N node, IRRef<IRFunDecl> owner) {
        if (owner == null || node == null) {
            throw new IllegalArgumentException();
        }
        // A negative id means indices have not been assigned yet, so the node could not be found
        // again by id.
        if (node.getId() < 0) {
            throw new IllegalStateException("Attempting to ref a node prior to assigning indices.");
        }
        id = node.getId();
        // Captured now so toString works even when the node is not loaded.
        str = node.toString();
        this.owner = owner;
        javaRef = ReferenceFactory.createReference(node);
    }

    public N get() {
        return getNode();
    }

    public synchronized N getNode() {
        N onref;
        if (javaRef != null && ((onref = javaRef.get()) != null))
            return onref;
        // May reload the whole declaration through the owner ref, for example FunDeclRef
        // deserializing it.
        IRFunDecl ownerHardRef = owner.getNode();
        if (ownerHardRef == null)
            return null;
        IRNode node = ownerHardRef.getNodeById(id);
        // An id the owner does not know yields null and nothing is cached.
        if (node == null) {
            return null;
        }
        javaRef = ReferenceFactory.createReference((N) node);
        return (N) node;
    }

    @Override
    public synchronized N getNodeIfAvailable() {
        // Never consults the owner, so once the referent is collected this returns null.
        if (javaRef != null)
            return javaRef.get();

        return null;
    }

    @Override
    public IRCompilationUnit getCompilationUnit() {
        return owner.getCompilationUnit();
    }

    @Override
    public IRFile getCompilationUnitNstFile() {
        return getCompilationUnit().getSourceFile();
    }

    @Override
    public String getIIDString() {
        return Vulnerability.generateIIDSafeString(getNode());
    }

    @Override
    public String toString() {
        return "IndexRef[" + str + "]";
    }

    public int hashCode() {
        // Owner hash 100 with id 7 gives 107, as does owner hash 101 with id 6; equals then tells
        // such refs apart.
        return owner.hashCode() + id;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The wrapper compares its wrapped ref with this one.
        if(o instanceof CachedIIDStringRef){
            return o.equals(this);
        }
        if (!(o instanceof IndexedRef)) {
            return false;
        }
        IndexedRef<?> other = (IndexedRef<?>) o;
        return id == other.id && owner.equals(other.owner);
    }

    @Override
    public int compareTo(@NotNull IRRef<?> o) {
        if (this == o) return 0;
        /* Class check */
        int fieldcmp;
        if ((fieldcmp = Util.compare(getClass().getName(), o.getClass().getName(), 1)) != 0)
            return fieldcmp;
        IndexedRef<?> iro = (IndexedRef<?>) o;
        /* compare the owners first */
        if ((fieldcmp = Util.compare(owner, iro.owner, 1)) != 0)
            return fieldcmp;
        // Same owner: ordered by id difference, so ids 3 and 9 give -6.
        return id - iro.id;
    }
}
