/*
 * A link whose target is found by reading a global storage location at an access path; the taint
 * model resolves it to a node through getTaintForGlobalTarget. Equality and hashing combine the
 * base Link state with the storage, the path and, only when INCLUDE_COMPARISON_NODE is set, the
 * first path node; depth is not compared here.
 */
package cn.com.solbevel.scan.analyzer.taint.model;

import cn.com.solbevel.scan.metadata.StorageMeta;
import cn.com.solbevel.scan.model.AccessPath;

import org.jetbrains.annotations.Nullable;

import static cn.com.solbevel.util.Util.cast;
import static cn.com.solbevel.util.Util.eq;

public class SMTargetedLink extends Link {
    private final StorageMeta global;
    private final AccessPath path;
    private final int depth;
    /**
     * Cached hash, where 0 means not yet computed, so a hash that truly comes out as 0 is
     * recomputed on every call.
     */
    private transient int hashMemo = 0;

    public SMTargetedLink(StorageMeta global, AccessPath path, TaintPath subPath, int depth) {
        super(subPath);
        this.global = global;
        this.path = path;
        this.depth = depth;
    }

    public StorageMeta getGlobal() {
        return global;
    }

    AccessPath getPath() {
        return path;
    }

    @Override
    public int getDepth() {
        return depth;
    }

    @Override
    public @Nullable Node getTarget(TaintModel model) {
        return model.getTaintForGlobalTarget(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if(!super.equals(o)) return false;

        SMTargetedLink that = cast(o);

        if (!global.equals(that.global)) return false;
        if (!path.equals(that.path)) return false;
        // Optional check, kept in step with the same flag in hashCode so that equal links hash
        // equally.
        if (INCLUDE_COMPARISON_NODE && !eq(getFirstTPN(), that.getFirstTPN())) return false;

        return true;
    }

    @Override
    public int hashCode() {
        if (hashMemo == 0) {
            hashMemo = super.hashCode();
            hashMemo = 31 * hashMemo + global.hashCode();
            hashMemo = 31 * hashMemo + path.hashCode();
            if (INCLUDE_COMPARISON_NODE) {
                final TaintPathNode first = getFirstTPN();
                // A null first node adds nothing, leaving the hash at its value so far.
                if (first != null) {
                    hashMemo = 31 * hashMemo + first.hashCode();
                }
            }
        }
        return hashMemo;
    }

    @Override
    public String toString() {
        return "Read " + global.getSimpleName() + "." + path + " " + super.toString();
    }
}
