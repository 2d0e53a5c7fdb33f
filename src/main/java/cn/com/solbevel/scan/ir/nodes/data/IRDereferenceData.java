/*
 * Holds the location being dereferenced as its base; it is null until setBase is called.
 */
package cn.com.solbevel.scan.ir.nodes.data;

import cn.com.solbevel.scan.ir.nodes.IRLocation;

public class IRDereferenceData extends IRNodeData {
    private IRLocation base;

    public IRLocation getBase() {
        return base;
    }

    public void setBase(IRLocation base) {
        this.base = base;
    }
}
