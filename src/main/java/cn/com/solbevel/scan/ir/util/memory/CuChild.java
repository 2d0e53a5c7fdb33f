/*
 * Marks a serializable ref to a declaration in a compilation unit that also exposes its symbol and
 * source location.
 */
package cn.com.solbevel.scan.ir.util.memory;

import cn.com.solbevel.parse.ir.SourceInfo;
import cn.com.solbevel.scan.ir.nodes.IRDecl;
import cn.com.solbevel.scan.meta.Symbol;

import java.io.Serializable;

public interface CuChild<T extends IRDecl> extends IRRef<T>, Serializable {
    
    public Symbol getSymbol();
    
    public SourceInfo getSourceLocation();
}
