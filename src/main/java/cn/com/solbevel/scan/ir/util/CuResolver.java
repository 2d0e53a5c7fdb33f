/*
 * Remembers the compilation unit when one is visited, then for each function runs a Resolver built
 * with that unit over the function. It inserts a declaration statement at the start of the
 * function body for each variable declaration the resolver reports as generated. The compilation
 * unit must be visited before its functions, or the resolver gets a null unit.
 */
package cn.com.solbevel.scan.ir.util;

import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRBlock;
import cn.com.solbevel.scan.ir.nodes.IRCompilationUnit;
import cn.com.solbevel.scan.ir.nodes.IRDeclStatement;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;

import java.util.Map;

public class CuResolver extends IRVisitorAdapter<Void, Void>
{
    private IRCompilationUnit cu = null;

    @Override
    public Void visit(IRCompilationUnit cu, Void data)
    {
        this.cu = cu;
        return super.visit(cu, data);
    }

    @Override
    public Void visit(IRFunDecl decl, Void data)
    {
        // The unit comes from the latest compilation-unit visit and is null if a function is
        // visited on its own.
        Resolver            resolver = new Resolver(cu, false);
        decl.accept(resolver, null);
        Map<String, IRVarDecl>      generated = resolver.getGenerated();
        IRBlock         body = decl.getBody();
        // Increasing the index keeps the new declarations in the map's iteration order, all ahead
        // of the body's existing statements.
        int             location = 0;
        for (IRVarDecl    vd : generated.values())
        {
            IRDeclStatement     declStatement = new IRDeclStatement(vd);
            body.insertChild(declStatement, location++);
        }
        // The function's children are not visited further by this visitor, since super.visit is
        // not called here.
        return null;
    }
}
