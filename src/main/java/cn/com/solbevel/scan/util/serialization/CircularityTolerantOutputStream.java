package cn.com.solbevel.scan.util.serialization;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;

/**
 * An ObjectOutputStream that knows about circularly serializable objects
 * and will serialize them differently than default Java serialization.
 * When enabled, HashMaps and HashSets are replaced by circularly
 * serializable forms that store their contents separately.
 */
public class CircularityTolerantOutputStream extends ObjectOutputStream
{
    /**
     * When true, every HashMap and HashSet, subclasses included, is written as a placeholder with
     * flat contents, so nothing is hashed on reading until all objects exist.
     */
    private boolean completeCircularities;

    public CircularityTolerantOutputStream(final OutputStream out)
    throws IOException
    {
        this(out, true);
    }

    public CircularityTolerantOutputStream(final OutputStream out, final boolean completeCircularities)
    throws IOException
    {
        super(out);
        enableReplaceObject(true);
        this.completeCircularities=completeCircularities;
    }

    protected Object replaceObject(final Object obj)
    throws IOException
    {
        if(completeCircularities)
        {
            if(obj instanceof HashMap)
                return new CircularlySerializableHashMap((HashMap)obj);
            else if(obj instanceof HashSet)
                return new CircularlySerializableHashSet((HashSet)obj);
        }

        // Objects that are not maps or sets, and all objects when disabled, are written as they
        // are.
        return super.replaceObject(obj);
    }
}
