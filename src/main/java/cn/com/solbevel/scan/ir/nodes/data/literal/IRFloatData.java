/*
 * Mutable holder of a float literal node's value.
 */
package cn.com.solbevel.scan.ir.nodes.data.literal;

import cn.com.solbevel.scan.ir.nodes.data.IRNodeData;

/**
 * Data of a float literal.
 */
public class IRFloatData extends IRNodeData {
    /**
     * 0.0f until setFloatValue is called.
     */
    private float floatValue;

    public float getFloatValue() {
        return this.floatValue;
    }

    public void setFloatValue(float v) {
        this.floatValue = v;
    }
}
