/*
 * Mutable holder of a string literal node's value.
 */
package cn.com.solbevel.scan.ir.nodes.data.literal;

import cn.com.solbevel.scan.ir.nodes.data.IRNodeData;

/**
 * Data of a string literal.
 */
public class IRStringData extends IRNodeData {
    /**
     * null until setStringValue is called.
     */
    private String stringValue;

    public String getStringValue() {
        return this.stringValue;
    }

    public void setStringValue(String v) {
        this.stringValue = v;
    }
}
