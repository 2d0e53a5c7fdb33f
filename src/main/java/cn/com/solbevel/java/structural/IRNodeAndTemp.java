/*
 * Pairs an IR node with an optional temporary-variable access; getTempVar falls back to the node
 * itself when no temporary was supplied, so callers always get a usable node.
 */
package cn.com.solbevel.java.structural;

import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.nodes.IRVarAccess;

/**
 *
 * store the IRNode result and its temp variable
 *
 */
public class IRNodeAndTemp {
    private IRNode node;
    private IRVarAccess tempVar;

    public IRNodeAndTemp(IRNode node, IRVarAccess tempVar) {
        this.node = node;
        this.tempVar = tempVar;
    }

    public IRNode getNode() {
        return node;
    }

    public IRNode getTempVar() {
        return tempVar != null ? tempVar : node;
    }
}
