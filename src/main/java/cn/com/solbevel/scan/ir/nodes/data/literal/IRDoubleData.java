/*
 * Mutable holder of a double literal node's value.
 */
package cn.com.solbevel.scan.ir.nodes.data.literal;

import cn.com.solbevel.scan.ir.nodes.data.IRNodeData;

/**
 * Data of a double literal.
 */
public class IRDoubleData extends IRNodeData {
    /**
     * 0.0 until setDoubleValue is called.
     */
    private double doubleValue;

    public double getDoubleValue() {
        return this.doubleValue;
    }

    public void setDoubleValue(double v) {
        this.doubleValue = v;
    }
}
