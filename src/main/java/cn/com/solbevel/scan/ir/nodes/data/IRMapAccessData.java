/*
 * Map access in base[index] form, reusing the inherited base and index fields unchanged.
 */
package cn.com.solbevel.scan.ir.nodes.data;

public class IRMapAccessData extends IRArrayAccessData {
}
