/*
 * Orders call targets with direct ones before indirect ones, then by descending confidence value,
 * then by ascending unique name of the target function.
 */
package cn.com.solbevel.scan.analyzer.callgraph;

import java.util.Comparator;

public class CallTargetComparator implements Comparator<CallTarget> {
  public int compare(CallTarget c1, CallTarget c2) {
    if (c1.isDirect() && !c2.isDirect()) { 
      return -1;
    }
    if (!c1.isDirect() && c2.isDirect()) { 
      return 1;
    }
    
    if (c1.getConfidence().getValue() > c2.getConfidence().getValue()) {
      return -1;
    } else if (c1.getConfidence().getValue() < c2.getConfidence().getValue()) {
      return 1;
    }
    
    return c1.getTarget().getUniqueName().compareTo(c2.getTarget().getUniqueName());
  }
}
