/*
 * Node data for a null literal; it carries no fields of its own.
 */
package cn.com.solbevel.scan.ir.nodes.data.literal;

import cn.com.solbevel.scan.ir.nodes.data.IRNodeData;

public class IRNullData extends IRNodeData {
}
