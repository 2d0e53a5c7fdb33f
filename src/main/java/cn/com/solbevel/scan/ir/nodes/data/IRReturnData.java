/*
 * A return with no value; IRValueReturnData extends it with an expression.
 */
package cn.com.solbevel.scan.ir.nodes.data;

public class IRReturnData extends IRNodeData {
}
