package cn.com.solbevel.scan.ir.nodes.data;

import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRLocation;

/**
 * Accesses expressed as "base[index]", where the index can be any expression.
 *
 * @see IRIndexedAccessData
 * @see IRMapAccessData
 */
public abstract class IRArrayAccessData extends IRNodeData {
    /**
     * Location representing the object
     */
    private IRLocation base;

    /**
     * Expression calculating the index
     */
    private IRExpression index;

    /**
     * Getters return the stored references; nothing here checks that base and index were set.
     */
    public IRLocation getBase() {
        return base;
    }

    public void setBase(IRLocation base) {
        this.base = base;
    }

    public IRExpression getIndex() {
        return index;
    }

    public void setIndex(IRExpression index) {
        this.index = index;
    }
}
