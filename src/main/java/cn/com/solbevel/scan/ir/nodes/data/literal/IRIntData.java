/*
 * Mutable holder of an int literal node's value.
 */
package cn.com.solbevel.scan.ir.nodes.data.literal;

import cn.com.solbevel.scan.ir.nodes.data.IRNodeData;

/**
 * Data of an int literal.
 */
public class IRIntData extends IRNodeData {
    /**
     * 0 until setIntValue is called.
     */
    private int intValue;

    public int getIntValue() {
        return this.intValue;
    }

    public void setIntValue(int v) {
        this.intValue = v;
    }
}
