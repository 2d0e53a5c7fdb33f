/*
 * Declares access to the Symbol a node refers to and to its name.
 */
package cn.com.solbevel.scan.ir.nodes;

import cn.com.solbevel.scan.meta.Symbol;

public interface IRReferenceNode {
    public Symbol getDecl();
    public String getName();
}
