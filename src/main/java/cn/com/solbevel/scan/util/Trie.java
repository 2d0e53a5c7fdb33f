package cn.com.solbevel.scan.util;

import cn.com.solbevel.scan.util.collections.TightMap;

import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;

/**
 * A class that implements a trie data structure. A Trie consists of nodes
 * arranged in a hierarchical fashion (much like a directory tree in a file
 * system) according to a key sequence.
 *
 * @param <T> The data type of the key sequences against which this Trie will
 *            lookup values for a matching set of key objects that have the
 *            same prefix
 * @param <V> The data type of the values stored in the Trie's nodes
 * 
 */

public class Trie <T,V> implements Serializable{
  
  /**
   * The root has a null key and holds the value for the empty path.
   */
  protected final TrieNode<T,V> trieRoot = new TrieNode<T,V> (null);

  public Trie() {
    super();
  }

  /**
   * Fetches the value associated with a key sequence
   * @param path The key for which associated value needs to be fetched
   * @return the value associated with the key object
   */

  public V match(T [] path) {
    return get(path);
  }

  /**
   * Associates the specified value with the specified key in this <code>
   * Trie</code> if no value is already associated with the key.
   * @param  path Key with which value is to be associated with
   * @param  value to be associated with the key
   * @return true if value was associated with the key , else false.
   */

  public boolean put(T [] path,V value) {
    // normalizePath is an overridable hook; here it returns the path unchanged.
    path = normalizePath(path);
    TrieNode<T,V> currentNode = trieRoot;

    // Child maps are created lazily, so a leaf holds no map.
    for (int i=0;i<path.length;i++) {
      if(currentNode.children==null) {
        currentNode.children = new TightMap<T,TrieNode<T,V>>();
      }

      TrieNode<T,V> child = currentNode.getChild(path[i]);

      if (child==null) {
        child = new TrieNode<T,V>(path[i]);
        currentNode.children.put(path[i], child);
      }

      currentNode = child;
    }
    // The first non-null value wins: a later put returns false and keeps the old value. A stored
    // null counts as absent, so the next put succeeds.
    if (currentNode.getValue()==null) {
      currentNode.setValue(value);
      return true;
    }

    return false;
  }

  /**
   * Returns the value associated with a key sequence
   * @param path The key sequence for which the value is to be returned
   * @return the value associated with the key sequence or null if no node exists
   *         in the Trie for the specified key sequence
   */

  public V get(T [] path) {
    path = normalizePath(path);
    TrieNode<T,V> currentNode = trieRoot;

    // Returns null both for a missing path and for a node with no value. An empty path returns the
    // root's value.
    for(int i=0;i<path.length;i++) {
      currentNode = currentNode.getChild(path[i]);
      if (currentNode==null) {
        return null;
      }
    }

    return currentNode.getValue();
  }

   /**
   * Returns the key sequence transformed to a new path to be used internally in
   * crawling the trie
   * @param inputPath the original key sequence
   * @return the transformed key sequence
   */
  
  public T [] normalizePath(T [] inputPath) {
    return inputPath;
  }


  ///**************************************************************************

  // The separator type that will be appended between keys in a dump
  private T separator;
  
  public Writer dump(Writer out, T separator) throws IOException {
    // prefix2key reads the separator from this field, which is set here for the whole dump.
    this.separator = separator;
    ArrayList<String> prefix = new ArrayList<String>();
    this.dumpInternal(this.trieRoot, prefix, out);
    return out;
  }
  
  private String prefix2key(ArrayList<String> prefix) {
    StringBuilder s=new StringBuilder();
    for(int i=0;i<prefix.size();i++) {
      s.append(prefix.get(i));
      // Index 0 is the root's empty key, so no separator follows it or the last key. For the
      // prefix "", a, b, c with separator "/", this gives "a/b/c".
      if (i>0&&i<prefix.size()-1) s.append(this.separator);
    }
    return s.toString();
  }
  
  /**
   * Depth-first walk. Each node's key is pushed on entry and popped on every exit, so prefix
   * always mirrors the current path.
   */
  private void dumpInternal(TrieNode<T,V> node,ArrayList<String> prefix, Writer out) throws IOException {
    prefix.add(node.keyi==null?"":node.keyi.toString());
    if (node.getValue()!=null) {
      out.write(prefix2key(prefix)+" : "+node.getValue().toString()+"\n");
    }
    Collection<TrieNode<T,V>> cren = node.getChildren();
    if (cren==null) {
      prefix.remove(prefix.size()-1);
      return;
    } else {
      for(TrieNode<T, V> n:cren) {
        dumpInternal(n, prefix, out);
      }
    }
    prefix.remove(prefix.size()-1);
  }
  
  ///**************************************************************************

  /**
   * A Trie node. This data structure holds information about its 
   * child nodes along with the value associated with the Trie node. 
   * @param <T> data type of the key of this node
   * @param <V> data type of the value associated with the node
   */

  public static class TrieNode <T,V> implements Serializable{

    /**
     * children stays null until the first child is added.
     */
    public TrieNode(T k) {
      this.keyi = k;
      this.children = null;
      value = null;
    }

    /**
     * Returns the value associated with this node
     * @return value of this node
     */

    public V getValue() {
      return this.value;
    }

    /**
     * Sets the value associated with this node
     * @param v value to be associated with the node
     */

    public void setValue(V v) {
      this.value = v;
    }


    public boolean containsChild(T k) {
      if (children != null && children.containsKey(k))
          return true;
      return false;
    }

    public TrieNode<T,V> getChild(T k) {
      return (children==null ? null : children.get(k));
    }

    /**
     * Returns a collection containing the child nodes of this trie node
     * @return the collection of child node
     */

    public Collection<TrieNode<T,V>> getChildren() {
      return (children==null ? null : children.values());
    }

    /**
     * Returns the string representation (key-string) of this node
     * @return string representation of this object.
     */

    @Override
    public String toString(){
      return "["+(keyi==null?"":keyi.toString())+"]";
    }
    
    /**
     * The object that this trie-node uses to identify the value-node for this node
     */
    private final T keyi;

    // If this is changed, the Trie class (which interacts directly with children)
    // should be updated also
    
    /** The map of children-trie-nodes */
    private TightMap<T,TrieNode<T,V>> children;

    /** The value assoicated with this node */
    private V value;
  }

}
