/*
 * Data for a no-op node, holding only the common fields inherited from IRNodeData.
 */
package cn.com.solbevel.scan.ir.nodes.data;

public class IRNoOpData extends IRNodeData {
}
