/*
 * Mutable holder of a boolean literal node's value.
 */
package cn.com.solbevel.scan.ir.nodes.data.literal;

import cn.com.solbevel.scan.ir.nodes.data.IRNodeData;

/**
 * Data of a boolean literal.
 */
public class IRBooleanData extends IRNodeData {
    /**
     * false until setBooleanValue is called.
     */
    private boolean booleanValue;

    public boolean isBooleanValue() {
        return this.booleanValue;
    }

    public void setBooleanValue(boolean v) {
        this.booleanValue = v;
    }
}
