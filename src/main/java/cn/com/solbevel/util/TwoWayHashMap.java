/*
 * HashMap that also keeps a reverse map from values to keys, updated only by put, so getKey
 * returns the key last stored with a value.
 */
package cn.com.solbevel.util;

import java.util.HashMap;
import java.util.Map;

public class TwoWayHashMap<K, V> extends HashMap<K, V> {

    private Map<V, K> valsToKeys;

    public TwoWayHashMap() {
        valsToKeys = new HashMap<V, K>();
    }

    @Override
    public V put(K key, V value) {
        V old = super.put(key, value);
        K back = valsToKeys.get(old);
        // The replaced value's reverse entry is removed only if it still points to this key;
        // put(a,1) then put(a,2) drops 1->a.
        if (back == key || (back != null && back.equals(key))) {
            valsToKeys.remove(old);
        }
        valsToKeys.put(value, key);
        return old;
    }

    public K getKey(V value) {
        return valsToKeys.get(value);
    }

}
