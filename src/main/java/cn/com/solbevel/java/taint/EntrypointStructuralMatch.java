/*
 * Abstract taint rule whose subclasses select, from one function declaration, the variable
 * declarations they match.
 */
package cn.com.solbevel.java.taint;

import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;

import java.util.List;

public abstract class EntrypointStructuralMatch extends TaintStructuralMatch {

    public abstract List<IRVarDecl> matchFunDecl(IRFunDecl function);
}
