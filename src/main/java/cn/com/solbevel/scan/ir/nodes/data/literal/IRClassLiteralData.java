package cn.com.solbevel.scan.ir.nodes.data.literal;

import cn.com.solbevel.scan.ir.nodes.IRType;
import cn.com.solbevel.scan.ir.nodes.data.IRNodeData;

/**
 * Reference to a class
 */
public class IRClassLiteralData extends IRNodeData {

    /**
     * Type of the class
     */
    private IRType type;

    /**
     * Null until setType is called. The IRType is returned as stored, not cloned.
     */
    public IRType getType() {
        return type;
    }

    public void setType(IRType type) {
        this.type = type;
    }
}
