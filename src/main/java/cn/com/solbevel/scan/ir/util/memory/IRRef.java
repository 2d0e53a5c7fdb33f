package cn.com.solbevel.scan.ir.util.memory;

import cn.com.solbevel.scan.ir.nodes.IRCompilationUnit;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.util.Ref;
import cn.com.solbevel.util.IRFile;

/**
 * Common handle to an IR node: node access with or without loading, its unit and source file, an
 * identifier string, and ordering across ref kinds.
 */
public interface IRRef<T extends IRNode> extends Ref<T>, Comparable<IRRef<?>> {

    public T getNode();

    public T getNodeIfAvailable();

    public abstract IRCompilationUnit getCompilationUnit();

    public IRFile getCompilationUnitNstFile();

    public abstract String getIIDString();
}
