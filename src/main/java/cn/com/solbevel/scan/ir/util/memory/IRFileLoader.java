/*
 * Loads a compilation unit from a source file on demand and shares each parsed unit through a
 * static table keyed by file path, so loaders for one path get the stored unit. getNode looks up
 * the table, parses on a miss, and returns whatever Parallelizer.competitiveCacheStore hands back;
 * getNodeIfAvailable only looks up. A null parse result or an exception is logged or returned as
 * null without storing anything, so a later call parses again.
 */
package cn.com.solbevel.scan.ir.util.memory;

import cn.com.solbevel.messaging.MessageManager;
import cn.com.solbevel.scan.ir.nodes.IRCompilationUnit;
import cn.com.solbevel.scan.ir.reader.IRReader;
import cn.com.solbevel.scan.util.Parallelizer;
import cn.com.solbevel.util.IRFile;
import cn.com.solbevel.util.Util;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.jetbrains.annotations.NotNull;

public class IRFileLoader implements IRRef<IRCompilationUnit> {

    /**
     * Static and not cleared here, so every stored unit stays strongly reachable from this table.
     */
    private static ConcurrentMap<String, IRCompilationUnit> cuTable = new ConcurrentHashMap<>();

    private final IRFile source;

    public IRFileLoader(IRFile source) {
        this.source = source;
    }

    @Override
    public IRCompilationUnit get() {
        return getNode();
    }

    @Override
    public synchronized IRCompilationUnit getNode() {
        try {
            IRCompilationUnit cu;
            if ((cu = cuTable.get(source.getPath())) != null) {
                return cu;
            }
            MessageManager.log("Parsing: " + source);
            IRReader reader = new IRReader(source);
            cu = reader.parse();
            // A null parse result is returned without caching.
            if (cu == null)
                return null;

            cu = Parallelizer.competitiveCacheStore(cuTable, source.getPath(), cu);
            return cu;
        } catch (Exception e) {
            // Any exception during lookup or parsing is logged and turned into a null result.
            MessageManager.warnInternal(e.getMessage(), e);
            return null;
        }
    }

    @Override
    public IRCompilationUnit getCompilationUnit() {
        // Goes through getNode, so asking for the unit may trigger a parse.
        return getNode();
    }

    @Override
    public IRFile getCompilationUnitNstFile() {
        return source;
    }

    @Override
    public int hashCode() {
        // Hashing and equality follow the IRFile object, while the table keys on its path string.
        return source.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o || (o instanceof IRFileLoader && source.equals(((IRFileLoader) o).source))) {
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
        IRFileLoader flo = (IRFileLoader) o;
        /* compare the source */
        if ((fieldcmp = Util.compare(source, flo.source, 1)) != 0)
            return fieldcmp;
        return 0;
    }

    @Override
    public synchronized IRCompilationUnit getNodeIfAvailable() {
        return cuTable.get(source.getPath());
    }

    @Override
    public String getIIDString() {
        throw new UnsupportedOperationException();
    }
}
