/*
 * Taint model nodes report a NodeType category and an integer depth.
 */
package cn.com.solbevel.scan.analyzer.taint.model;

import cn.com.solbevel.scan.util.serialization.BackEndSerializable;

public interface Node extends BackEndSerializable {
    NodeType getType();
    int getDepth();
}
