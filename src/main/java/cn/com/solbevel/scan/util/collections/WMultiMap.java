package cn.com.solbevel.scan.util.collections;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * An associative table (multi map). 
 * A multi-map is an associative table which allows multiple values for a single key.  
 * Additions and removals to the values of a key in a multimap must be done using the 
 * putOne, removeOne or removeValues functions. 
 */
public class WMultiMap<K,V extends Comparable> {

  /**
   * Each key's values are held in a TreeSet, so they are ordered and compared with compareTo. A
   * null value throws from TreeSet.
   */
  private final HashMap<K,Set<V>> table = new HashMap<K,Set<V>>();

  public boolean put(K key, Set<V> v) {
    boolean added = false;
    // |= rather than || so every element is tried even after one has been added.
    for (V e : v) added |= putOne(key,e);
    return added;
  }

  public boolean removeValues(K key, Set<V> v) {
    boolean removed = false;
    // |= so every element is removed even after an earlier one succeeded.
    for (V e : v) removed |= removeOne(key,e);
    return removed;
  }

  public Set<V> remove(Object key) {
    return table.remove(key);
  }

  public void clear() {
    table.clear();
  }

  public Set<K> keySet() {
    return table.keySet();
  }

  public Collection<Set<V>> values() {
    return table.values();
  }

  public Set<Map.Entry<K,Set<V>>> entrySet() {
    return table.entrySet();
  }

  public int size() {
    return table.size();
  }

  public boolean isEmpty() {
    return table.isEmpty();
  }

  public boolean containsKey(Object key) {
    return table.containsKey(key);
  }

  /**
   * Scans the value set of every key.
   */
  public boolean containsValue(V val) {
    for(Set<V> set : table.values()) {
      if(set.contains(val)) {
        return true;
      }
    }
    return false;
  }

  public boolean containsValue(Object val) {
    return containsValue((V) (Comparable) val);
  }

  /**
   * Returns the live set, or null for a key never given a value.
   */
  public Set<V> get(Object key) {
    return table.get(key);
  }

  @SuppressWarnings({"unchecked"})
  public void putAll(Map m) {
    assert false;
  }

  /**
   * The key's set is created on its first value.
   */
  public boolean putOne(K key, V val) {
    Set<V> set = table.get(key);
    if(set == null) {
      set = new TreeSet<V>();
      table.put(key,set);
    }
    return set.add(val);
  }

  /**
   * The set stays in the table after its last value is removed, so containsKey and keySet still
   * report the key.
   */
  public boolean removeOne(K key, V val) {
    Set<V> set = table.get(key);

    if (set != null && set.remove(val)) {
      return true;
    }

    return false;
  }

}
