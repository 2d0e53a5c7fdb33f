/*
 * Wraps one variable declaration so that it can appear as a node; it is null until setDecl runs.
 */
package cn.com.solbevel.scan.ir.nodes.data;

import cn.com.solbevel.scan.ir.nodes.IRVarDecl;

public class IRDeclData extends IRNodeData {
    private IRVarDecl decl;

    public IRVarDecl getDecl() {
        return decl;
    }

    public void setDecl(IRVarDecl decl) {
        this.decl = decl;
    }
}
