package cn.com.solbevel.scan.util;

import cn.com.solbevel.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Contains utility methods.
 */
public class SCAUtil {

	/**
	 * @param c Either a null collection or a valid collection 
	 * @return True if the collection is null or empty, False otherwise
	 */
    public static boolean isEmpty(Collection c) {
        return (c == null || c.size() < 1);
    }

    /**
     * @param c Either a null collection or a valid collection
     * @return The size of the collection c if it is non-null;
     *              zero if it is null.
     */
    public static int size(Collection c) { return ((c != null) ? c.size() : 0); }

    /**
     * @param m Either a null map or a valid map
     * @return The size of the map m if it is non-null;
     *              zero if it is null.
     */
    public static int size(Map m) { return ((m != null) ? m.size() : 0); }
    

    
    /**
     * Checks if two collections are equivalent including iteration order
     * by putting them into lists.
     * @return True if they appear equivalent, otherwise false.
     */
    public static boolean roughlyEquals(Collection c1, Collection c2) {
    	// Copying into lists makes iteration order count. Two sets with the same elements in
    	// different order compare unequal. Null arguments are not accepted.
    	List l1 = new ArrayList(c1);
    	List l2 = new ArrayList(c2);
    	return Util.eq(l1, l2);
    }
    

    
    /**
     * Checks if two maps with 'multiple' values per key are roughly equivalent including iteration order
     * by putting the multiple value collections into lists.
     * @return True if they appear equivalent, otherwise false.
     */
    public static <K,V> boolean roughlyEquals(Map<K, Collection<V>> m1, Map<K, Collection<V>> m2) {
    	// Map equality ignores key order. Only the order of the values under each key counts.
    	Map<K, List<V>> map1 = newMap();
    	for (Map.Entry<K, Collection<V>> entry : m1.entrySet()) {
    		map1.put(entry.getKey(), new ArrayList(entry.getValue()));
    	}
    	Map<K, List<V>> map2 = newMap();
    	for (Map.Entry<K, Collection<V>> entry : m2.entrySet()) {
    		map2.put(entry.getKey(), new ArrayList(entry.getValue()));
    	}
    	return Util.eq(map1, map2);
    }
    
    
    
    /**
     * @return If 'obj' is non-null, returns the result of calling its
     *          implementation of hashCode, otherwise returns hashValue
     *          of zero.
     */
    public static int hashCodeOrZero(final Object obj) {
        return ((obj != null) ? obj.hashCode() : 0);
    }


    // Factories for insertion-ordered collections.

    public static <K, V> Map<K, V> newMap() {
    	return new LinkedHashMap<K, V>();
    }

    public static <K, V> Map<K, V> newMap(final int initialCapacity) {
    	return new LinkedHashMap<K, V>(initialCapacity);
    }


    public static <E> List<E> newList() {
    	return new ArrayList<E>();
    }

    
    public static <E> List<E> newList(final int initialCapacity) {
    	return new ArrayList<E>(initialCapacity);
    }
    
    
    public static <E> List<E> newList(final Collection<E> c) {
    	return new ArrayList<E>(c);
    }
    

    public static <E> Set<E> newSet() {
    	return new LinkedHashSet<E>();
    }


    public static <E> Set<E> newSet(final int initialCapacity) {
    	return new LinkedHashSet<E>(initialCapacity);
    }


    /**
     * The copy keeps the iteration order of the original set.
     */
    public static <E> Set<E> newSet(final Set<E> original) {
    	return new LinkedHashSet<E>(original);
    }    
    
	/**
	 * A null or empty collection gives "". For example, [a, b, c] gives "a, b, c", and null
	 * elements print as "null".
	 */
	public static String asCommaSeparatedString(final Collection c)
	{
		final StringBuilder buf = new StringBuilder();
		// This guard keeps iter.next() from running on an empty collection.
		if (SCAUtil.size(c) > 0)
		{
			final Iterator iter = c.iterator();
			final Object firstElem = iter.next();
			buf.append(firstElem);
			while (iter.hasNext())
			{
				buf.append(", ").append(iter.next());
			}
		}
		return buf.toString();
	}
}
