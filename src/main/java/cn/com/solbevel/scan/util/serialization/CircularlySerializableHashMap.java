package cn.com.solbevel.scan.util.serialization;

import cn.com.solbevel.messaging.MessageManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * This class supports circularly writing hashmaps.  The contents of the hashmap
 * are stored as a flat list of key/value pairs and only put back into the map
 * once deserialization is complete.
 * The class used is preserved so that the deserialized HashMap is from the same class
 * that the original one was.
 *
 */
public class CircularlySerializableHashMap implements Serializable
{
    /**
     * Keys and values alternate: index 2k holds a key, 2k+1 its value. For example {a=1, b=2}
     * gives [a, 1, b, 2] in iteration order.
     */
    private ArrayList pairs;
    /**
     * Recreated by reflection, so the map class needs an accessible no-argument constructor.
     */
    private Class hmClass;

    public CircularlySerializableHashMap(final HashMap hm)
    {
        this.pairs=new ArrayList(hm.size()*2);
        // guard against concurrent modification while copying the entries
        synchronized(hm)
        {
            final Set<Map.Entry> ents=hm.entrySet();
            for(final Map.Entry ent : ents)
            {
                pairs.add(ent.getKey());
                pairs.add(ent.getValue());
            }
        }
        hmClass=hm.getClass();
    }

    // resolve this back into a real HashMap
    public HashMap resolve()
    {
        try
        {
            final HashMap hm=(HashMap)hmClass.newInstance();
            // Until complete() runs, the map holds only the pair list under the private marker
            // key.
            hm.put(PAIRS_KEY, pairs);
            return hm;
        }
        catch (final InstantiationException e)
        {
            MessageManager.error(1, e);
        }
        catch (final IllegalAccessException ex)
        {
            MessageManager.error(1, ex);
        }
        return null;
    }

    // complete this hashmap in place
    public static void complete(final HashMap hm)
    {
        // Needs a map from resolve(); the marker entry is removed before the real entries go in,
        // so it never stays.
        final ArrayList pairs=(ArrayList)hm.get(PAIRS_KEY);
        hm.remove(PAIRS_KEY);
        for(int i=0; i<pairs.size(); i+=2)
        {
            hm.put(pairs.get(i), pairs.get(i+1));
        }
    }

    /**
     * An array is hashed by identity and equals nothing else, so this key cannot clash with a real
     * one.
     */
    private static final Object PAIRS_KEY=new Object[0];
}
