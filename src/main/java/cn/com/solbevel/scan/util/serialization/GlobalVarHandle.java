/*
 * Refers to a global variable by its name and its compilation unit. It finds the declaration again
 * by looking up that name among the unit's storage declarations.
 */
package cn.com.solbevel.scan.util.serialization;

import cn.com.solbevel.scan.backend.BackEnd;
import cn.com.solbevel.scan.ir.nodes.IRCompilationUnit;
import cn.com.solbevel.scan.ir.nodes.IRDecl;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;

public class GlobalVarHandle extends Handle<IRVarDecl>
{
    private String nameInCu;
    private IRCompilationUnit cu;

    public GlobalVarHandle()
    {
    }

    public String getNameInCu()
    {
        return nameInCu;
    }

    public IRCompilationUnit getCu()
    {
        return cu;
    }

    public void setNameInCu(String nameInCu)
    {
        this.nameInCu = nameInCu;
    }

    public void setCu(IRCompilationUnit cu)
    {
        this.cu = cu;
    }

    public GlobalVarHandle(final String name, final IRCompilationUnit cu)
    {
        this.nameInCu = name;
        this.cu = cu;
    }

    public IRVarDecl get(final BackEnd backEnd)
    {
        // A missing unit, or a name that no longer resolves to a variable declaration, yields null
        // rather than an exception.
        if (cu == null) return null;
        final IRDecl d = cu.getStorageDecl(nameInCu);
        if (d instanceof IRVarDecl) return (IRVarDecl) d;

        return null;
    }
}
