/*
 * Reads objects that were written in circularly serializable form. resolveObject turns each
 * CircularlySerializableHashMap or HashSet placeholder into a real collection that holds only its
 * stored contents, and remembers that collection. completeCircularities must be called once the
 * whole object graph has been read. It then fills each remembered collection in place, after its
 * keys and elements are fully constructed.
 */
package cn.com.solbevel.scan.util.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * An ObjectInputStream that knows about circularly serializable objects
 * and will set them up for use (completing the circularity) when
 * completeCircularities() is called.  The objects that require circularity
 * completion are HashMaps and HashSets.
 */
public class CircularityTolerantInputStream extends ObjectInputStream
{
    /**
     * Collections returned by resolveObject that still await completion; both lists are cleared
     * after each completion pass.
     */
    private ArrayList<HashMap> hashMaps;
    private ArrayList<HashSet> hashSets;

    /**
     * When false, no placeholders are expected, and completeCircularities only asserts that none
     * were seen.
     */
    protected final boolean completeCircularities;

    public CircularityTolerantInputStream(final InputStream in)
    throws IOException
    {
        this(in, true);
    }

    public CircularityTolerantInputStream(final InputStream in, final boolean completeCircularities)
    throws IOException
    {
        super(in);
        // Without this, the stream would never call resolveObject.
        enableResolveObject(true);
        hashMaps=new ArrayList<HashMap>();
        hashSets=new ArrayList<HashSet>();
        this.completeCircularities=completeCircularities;
    }

    public void completeCircularities()
    {
        if(completeCircularities)
        {
            for(final HashMap hm : hashMaps)
                CircularlySerializableHashMap.complete(hm);
            hashMaps.clear();

            for(final HashSet hs : hashSets)
                CircularlySerializableHashSet.complete(hs);
            hashSets.clear();
        }
        else
        {
            assert hashMaps.isEmpty() : "should not have any circularly serializable hashmaps if we did not expect circularities";
            assert hashSets.isEmpty() : "should not have any circularly serializable hashsets if we did not expect circularities";
        }
    }

    @Override
    protected Object resolveObject(final Object obj)
    throws IOException
    {
        if(obj instanceof CircularlySerializableHashMap)
        {
            final CircularlySerializableHashMap cshm=(CircularlySerializableHashMap)obj;
            final HashMap hm=cshm.resolve();
            // The map is returned before it is filled, so objects that refer to it can still be
            // read; completeCircularities fills it later.
            hashMaps.add(hm);
            return hm;
        }
        else if(obj instanceof CircularlySerializableHashSet)
        {
            final CircularlySerializableHashSet cshs=(CircularlySerializableHashSet)obj;
            final HashSet hs=cshs.resolve();
            hashSets.add(hs);
            return hs;
        }
        return super.resolveObject(obj);
    }
}
