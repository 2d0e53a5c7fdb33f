/*
 * Marker subclass of IRFunDeclData that adds no fields or behaviour.
 */
package cn.com.solbevel.scan.ir.nodes.data.decl;

public class IRGeneratedFunDeclData extends IRFunDeclData {
}
