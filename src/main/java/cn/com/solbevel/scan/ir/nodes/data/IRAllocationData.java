/*
 * Holds the IRType for an allocation node; it is null until setType is called, and nothing checks
 * it.
 */
package cn.com.solbevel.scan.ir.nodes.data;

import cn.com.solbevel.scan.ir.nodes.IRType;

public class IRAllocationData extends IRNodeData {
    private IRType type;

    public IRType getType() {
        return type;
    }

    public void setType(IRType type) {
        this.type = type;
    }
}
