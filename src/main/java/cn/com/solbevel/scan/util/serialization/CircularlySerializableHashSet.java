package cn.com.solbevel.scan.util.serialization;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;

public class CircularlySerializableHashSet implements Serializable
{
    private Object[] elements;
    /**
     * Recreated by reflection, so the set class needs an accessible no-argument constructor.
     */
    private Class hsClass;

    public CircularlySerializableHashSet(final HashSet hs)
    {
        this.elements=new Object[hs.size()];
        // guard against concurrent modification while copying the elements
        synchronized(hs)
        {
            final Iterator it=hs.iterator();
            for(int i=0; i<hs.size(); i++) this.elements[i]=it.next();
        }
        this.hsClass=hs.getClass();
    }

    // resolve this back into a real HashSet
    public HashSet resolve()
    {
        try
        {
            final HashSet hs=(HashSet)hsClass.newInstance();
            // The whole array is stored as the only element; arrays hash by identity, so no
            // element is hashed yet.
            hs.add(elements);
            return hs;
        }
        catch (final InstantiationException e)
        {

        }
        catch (final IllegalAccessException ex)
        {

        }
        return null;
    }

    // complete this hashset in place
    public static void complete(final HashSet hs)
    {
        final Iterator it=hs.iterator();
        final Object[] elements=(Object[])it.next(); // the only element is the array added by resolve()
        it.remove();
        for(int i=0; i<elements.length; i++)
        {
            hs.add(elements[i]);
        }
    }
}
