/*
 * Holds a variable name as written and the IRVarDecl it resolves to. resolvedDecl stays null until
 * setResolvedDecl is called, and nothing here checks that the two agree.
 */
package cn.com.solbevel.scan.ir.nodes.data;

import cn.com.solbevel.scan.ir.nodes.IRVarDecl;

public class IRVarAccessData extends IRNodeData {
    private String name;
    private IRVarDecl resolvedDecl;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public IRVarDecl getResolvedDecl() {
        return resolvedDecl;
    }

    public void setResolvedDecl(IRVarDecl resolvedDecl) {
        this.resolvedDecl = resolvedDecl;
    }
}
