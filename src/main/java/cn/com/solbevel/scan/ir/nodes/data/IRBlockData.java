/*
 * Holds a block: its statements in order, a map from name to variable declaration for the block's
 * storage, a map from label name to statement, and the enclosing function. The setters store the
 * given list and maps by reference, so changes made through a getter's result show up in this
 * node. All four fields are null until set.
 */
package cn.com.solbevel.scan.ir.nodes.data;

import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRStatement;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;

import java.util.List;
import java.util.Map;

public class IRBlockData extends IRNodeData {
    private Map<String, IRVarDecl> storageMap;
    private List<IRStatement> statements;

    /**
     * A Map keeps one statement per label name, so putting a duplicate name replaces the earlier
     * entry.
     */
    private Map<String, IRStatement> labelMap;

    /**
     * Back-reference to the function that holds this block; null until set.
     */
    private IRFunDecl enclosingFunDecl;

    public Map<String, IRVarDecl> getStorageMap() {
        return storageMap;
    }

    public void setStorageMap(Map<String, IRVarDecl> storageMap) {
        this.storageMap = storageMap;
    }

    public List<IRStatement> getStatements() {
        return statements;
    }

    public void setStatements(List<IRStatement> statements) {
        this.statements = statements;
    }

    public Map<String, IRStatement> getLabelMap() {
        return labelMap;
    }

    public void setLabelMap(Map<String, IRStatement> labelMap) {
        this.labelMap = labelMap;
    }

    public IRFunDecl getEnclosingFunDecl() {
        return enclosingFunDecl;
    }

    public void setEnclosingFunDecl(IRFunDecl enclosingFunDecl) {
        this.enclosingFunDecl = enclosingFunDecl;
    }
}
