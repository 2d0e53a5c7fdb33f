/*
 * Mutable holder behind a field-access node, filled only through its setters; every field starts
 * as null.
 */
package cn.com.solbevel.scan.ir.nodes.data;

import cn.com.solbevel.scan.ir.nodes.IRType;
import cn.com.solbevel.scan.metadata.FieldMeta;

/**
 * Common data of field accesses: the enclosing type, the field name and its cached resolution.
 */
public class IRFieldAccessData extends IRNodeData {
    private IRType type;
    private String name;
    /**
     * Stays null until setFieldResolution is called; nothing here derives it from type and name.
     */
    private FieldMeta fieldResolution;

    public IRType getType() {
        return type;
    }

    public void setType(IRType type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public FieldMeta getFieldResolution() {
        return fieldResolution;
    }

    public void setFieldResolution(FieldMeta fieldResolution) {
        this.fieldResolution = fieldResolution;
    }
}
