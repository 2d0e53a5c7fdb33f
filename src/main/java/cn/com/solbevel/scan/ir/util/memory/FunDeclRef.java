/*
 * Refers to a function declaration in three layers: a strong field held until complete runs, then
 * a reference made by ReferenceFactory, then a reload by serialize ID and unique name, after which
 * the node is reparented to the stored unit and cached behind a new reference. complete must run
 * before hashing, equality or ordering, since those read the metadata it fills in; it also records
 * source location and index and drops the strong field. Node access and clear synchronize on the
 * ref.
 */
package cn.com.solbevel.scan.ir.util.memory;

import cn.com.solbevel.java.cache.HandleSerializerJSONType;
import cn.com.solbevel.parse.ir.SourceInfo;
import cn.com.solbevel.scan.ir.nodes.IRCompilationUnit;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.util.Timer;
import cn.com.solbevel.util.IRFile;
import cn.com.solbevel.util.Util;

import java.lang.ref.Reference;

import org.jetbrains.annotations.NotNull;

@HandleSerializerJSONType
public class FunDeclRef implements CuChild<IRFunDecl> {

    private final IRCompilationUnit cu;
    /**
     * Absent after Java serialization; getNode then falls through to deserializing by ID and name.
     */
    private transient Reference<IRFunDecl> javaRef;
    /**
     * Strong hold from construction until complete; null afterwards.
     */
    private IRFunDecl decl;
    private final Integer serID;
    private final String uniqueName;

    /**
     * Stays -1 until complete runs; isComplete tests for a non-negative value, so complete(-1)
     * still leaves the ref reported as incomplete.
     */
    private int indexInCU = -1;

    /**
     * Null before complete, and hashCode, equals and compareTo all read it.
     */
    private FunMeta meta;
    private SourceInfo sourceLocation;


    public FunDeclRef(IRFunDecl decl) {
        cu = decl.getCompilationUnit();
        javaRef = ReferenceFactory.createReference(decl);
        this.decl = decl;
        serID = decl.getSerializeID();
        uniqueName = decl.getUniqueName();
    }

    public int getIndexInCU() {
        return indexInCU;
    }

    public void complete(int indexInCUarg) {
        // Reads through the strong field, so complete has to be called while decl is still set,
        // that is, once.
        meta = decl.findFunMeta();
        SourceInfo si = decl.getSourceInfo();
        // When the declaration's source info equals the metadata's, the metadata's instance is
        // kept, so both share one object.
        if (si.equals(meta.getSourceLocation()))
            si = meta.getSourceLocation();
        sourceLocation = si;
        indexInCU = indexInCUarg;
        // Leaves only javaRef pointing at the node, so it can be collected and later reloaded.
        decl = null;
    }

    public boolean isComplete() {
        if (indexInCU >= 0) {
            return true;
        }
        return false;
    }

    @Override
    public FunMeta getSymbol() {
        return meta;
    }

    @Override
    public IRFunDecl get() {
        return getNode();
    }

    @Override
    public synchronized IRFunDecl getNode() {
        // Cheapest source first: the strong field, then the cached referent, and only then disk.
        if (decl != null) {
            return decl;
        }
        if (javaRef != null) {
            IRFunDecl referent = javaRef.get();
            if (referent != null) {
                return referent;
            }
        }
        // Increments the named counter each time a lookup falls through to deserialization.
        Timer.incrementCounter("NST Deserializations");
        IRFunDecl reload = IRFunDecl.deserialize(serID, uniqueName);
        // A failed reload returns null and caches nothing, so the next call tries again.
        if (reload != null) {
            reload.setParent(cu);
            javaRef = ReferenceFactory.createReference(reload);
        }
        return reload;
    }

    @Override
    public synchronized IRFunDecl getNodeIfAvailable() {
        // Unlike getNode this never reloads; once the referent is collected after complete, it
        // returns null.
        if(decl != null){
            return decl;
        }
        if(javaRef != null){
            return javaRef.get();
        }

        return null;
    }

    public synchronized void clear() {
        // Clears only the cached reference; before complete the strong field still makes getNode
        // return the node.
        if (javaRef != null) {
            javaRef.clear();
        }
    }

    @Override
    public String getIIDString() {
        // A CachedIIDStringRef wrapping this ref can supply the string instead.
        throw new UnsupportedOperationException();
    }

    public Integer getSerializeID() {
        return serID;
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
    public SourceInfo getSourceLocation() {
        return sourceLocation;
    }

    @Override
    public int hashCode() {
        // Requires complete to have run, since meta is null before it.
        return meta.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The wrapper compares its wrapped ref with this one, giving the same answer as
        // CachedIIDStringRef.equals.
        if(o instanceof CachedIIDStringRef){
            return o.equals(this);
        }
        else if (
                (o instanceof FunDeclRef && meta.equals(((FunDeclRef) o).meta))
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
        FunDeclRef fdro = (FunDeclRef) o;
        /* compare the meta elements */
        if ((fieldcmp = Util.compare(meta, fdro.meta, 1)) != 0)
            return fieldcmp;
        return 0;
    }
}
