package cn.com.solbevel.scan.analyzer.callgraph;

import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.util.graph.DefaultMapToInt;
import cn.com.solbevel.scan.util.graph.Graph;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Call graph whose vertices are FunMeta objects;
 * the outgoing edges of a function lead to its callees.
 */
public class CallGraph implements Graph<FunMeta> {
  
  public Iterable<FunMeta> getOutgoing(FunMeta funMeta) {
    return funMeta.getCallees();
  }  

  /**
   * LinkedHashMap keeps insertion order, so iterating per-function maps is deterministic.
   */
  public <V> Map<FunMeta, V> createMap() {
    return new LinkedHashMap<FunMeta, V>(); 
  }
  
  public MapToInt<FunMeta> createMapToInt() {
    return new DefaultMapToInt<FunMeta>();
  }
}
