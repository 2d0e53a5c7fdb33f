/*
 * A throw reuses the return-with-value data, so the thrown expression sits in expr.
 */
package cn.com.solbevel.scan.ir.nodes.data;

public class IRThrowData extends IRValueReturnData {
}
