package cn.com.solbevel.scan.util.serialization;

import cn.com.solbevel.scan.backend.BackEnd;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.util.FilePath;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream like ObjectInputStream but one that
 * resolves handles back to the objects they refer to
 * in a BackEnd.
 * <p>
 * The complete() method then completes any circularly
 * serialized hash maps and sets.
 *
 * @see Handle#get(BackEnd)
 */
public class IRObjectInputStream extends CircularityTolerantInputStream
{
    private final BackEnd world;

    public IRObjectInputStream(final InputStream in, final BackEnd world) throws IOException
    {
        this(in, world, true);
    }

    public IRObjectInputStream(final InputStream in, final BackEnd world, final boolean completeCircularities) throws IOException
    {
        super(in, completeCircularities);
        enableResolveObject(true);
        this.world = world;
    }

    public void complete()
    {
        completeCircularities();
    }

    /**
     * Closing first completes the pending maps and sets, so they are usable afterwards without
     * calling complete().
     */
    public void close() throws IOException
    {
        completeCircularities();
        super.close();
    }

    @Override
    protected Object resolveObject(final Object obj) throws IOException
    {
        // Handles resolve against the world given here, so it must hold the same units, name table
        // and namespaces as when writing. Other objects go to the parent, which handles map and
        // set placeholders.
        if(obj instanceof Handle)
            return ((Handle) obj).get(world);
        else if(obj instanceof Type)
            return Type.getCached((Type)obj); // use the cached Type instance
        else if(obj instanceof FilePath)
            return ((FilePath)obj).canonicalize(); // use the canonical FilePath instance
        else if(obj instanceof IRNode)
        {
            ((IRNode)obj).postDeserialize(); // restore state after deserialization
            return obj;
        }

        return super.resolveObject(obj);
    }
}
