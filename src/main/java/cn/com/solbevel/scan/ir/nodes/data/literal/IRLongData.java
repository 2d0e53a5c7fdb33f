/*
 * Mutable holder of a long literal node's value.
 */
package cn.com.solbevel.scan.ir.nodes.data.literal;

import cn.com.solbevel.scan.ir.nodes.data.IRNodeData;

/**
 * Data of a long literal.
 */
public class IRLongData extends IRNodeData {
    /**
     * 0L until setLongValue is called.
     */
    private long longValue;

    public long getLongValue() {
        return this.longValue;
    }

    public void setLongValue(long v) {
        this.longValue = v;
    }
}
