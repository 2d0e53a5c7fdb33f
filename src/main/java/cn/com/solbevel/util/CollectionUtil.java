/*
 * Null-tolerant helpers for collections and maps: emptiness checks that treat null as empty,
 * lookups that try an exact match before a case-insensitive scan, and a collection that discards
 * every element.
 */
package cn.com.solbevel.util;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

public class CollectionUtil {

    /** A collection that drops whatever is added to it and so stays empty. */
    public static final Collection<Object> DISCARDING_COLLECTION = new AbstractCollection<Object>() {
        @Override
        public boolean add(Object element) {
            return false;
        }

        @Override
        public Iterator<Object> iterator() {
            return Collections.emptyIterator();
        }

        @Override
        public int size() {
            return 0;
        }
    };

    /**
     * 集合是否为空
     *
     * @param collection
     * @return
     */
    public static boolean isEmpty(Collection collection) {
        // Null counts the same as an empty collection, so callers need no separate null check.
        if (collection == null || collection.isEmpty()) {
            return true;
        }
        return false;
    }

    public static boolean isEmpty(Map map) {
        if (map == null || map.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * 获取Map中的key对应的值，忽略key的大小写
     *
     * @param map
     * @param key
     * @return
     */

    public static Object getIgnoreCase(Map<String, ? extends Object> map, String key) {
        if (isEmpty(map) || key == null) {
            return null;
        }
        // The exact key is tried first; only on a miss are entries scanned with equalsIgnoreCase,
        // and the first match in the map's iteration order wins, so with keys "Name" and "NAME" a
        // lookup for "name" returns whichever comes first.
        if (map.containsKey(key)) {
            return map.get(key);
        } else {
            //忽略大小写再次进行查找
            for (Map.Entry<String, ? extends Object> entry : map.entrySet()) {
                if (key.equalsIgnoreCase(entry.getKey())) {
                    return entry.getValue();
                }
            }
        }

        return null;
    }

    /**
     * 集合中是否存在指定值，忽略值中的大小写
     *
     * @return
     */

    public static boolean containsIgnoreCase(Collection<String> collection, String key) {
        if (isEmpty(collection) || key == null) {
            return false;
        }
        // Same order here: exact contains first, then a case-insensitive pass; a null key or a
        // null or empty collection gives false.
        if (collection.contains(key)) {
            return true;
        } else {
            //忽略大小写再次进行查找
            for (String entry : collection) {
                if (key.equalsIgnoreCase(entry)) {
                    return true;
                }
            }
        }

        return false;
    }
}
