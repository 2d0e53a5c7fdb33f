/*
 * A field access with no instance location, carrying only the inherited field-access data.
 */
package cn.com.solbevel.scan.ir.nodes.data;

public class IRStaticFieldAccessData extends IRFieldAccessData {
}
