/*
 * Writes IR objects while swapping references to back-end objects for handles. This covers
 * compilation units, function declaration refs, name table data, namespaces, and variable
 * declarations whose parent is a compilation unit. Each handle records just enough to find its
 * object again, so reading the stream back needs a BackEnd that holds the same objects. Every
 * other object goes to the inherited replacement, which swaps hash maps and sets for their
 * circularly serializable forms.
 */
package cn.com.solbevel.scan.util.serialization;

import cn.com.solbevel.scan.backend.BackEnd;
import cn.com.solbevel.scan.ir.nodes.IRCompilationUnit;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;
import cn.com.solbevel.scan.ir.util.memory.FunDeclRef;
import cn.com.solbevel.scan.metadata.NameTableData;
import cn.com.solbevel.scan.metadata.Namespace;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream like ObjectOutputStream but one that
 * replaces references to backend objects with handles
 * that are resolved again on deserialization.
 * <p>
 *
 * @see IRObjectInputStream
 */
public class IRObjectOutputStream extends CircularityTolerantOutputStream
{
    protected BackEnd world;

    public IRObjectOutputStream(final OutputStream out, final BackEnd world, final boolean completeCircularities) throws IOException
    {
        super(out, completeCircularities);
        // Without this, the stream would never call replaceObject.
        enableReplaceObject(true);
        this.world = world;

    }

    @Override
    protected Object replaceObject(final Object obj) throws IOException
    {
        if(obj instanceof IRCompilationUnit)
        {
            return new CuHandle((IRCompilationUnit)obj, world);
        }
        else if(obj instanceof FunDeclRef)
        {
            return new FunDeclRefHandle((FunDeclRef)obj, world);
        }
        else if(obj instanceof NameTableData)
        {
            return new NameTableDataHandle((NameTableData)obj, world);
        }
        else if(obj instanceof Namespace)
        {
            return new NamespaceHandle((Namespace)obj, world);
        }
        else if(obj instanceof IRVarDecl)
        {
            IRVarDecl varDecl=(IRVarDecl)obj;
            IRNode parent=varDecl.getParent();
            // Only a variable declared directly in a compilation unit gets a handle; any other
            // variable declaration falls through and is serialized as an ordinary object.
            if(parent instanceof IRCompilationUnit)
            {
                IRCompilationUnit cu=(IRCompilationUnit)parent;
                return new GlobalVarHandle(varDecl.getName(), cu);
            }
        }

        return super.replaceObject(obj);
    }
}
