/*
 * Contract for builders that append extra call targets to a list, driven by either an existing
 * call target or a call-site node.
 */
package cn.com.solbevel.scan.analyzer.callgraph;

import cn.com.solbevel.scan.ir.nodes.IRFunCall;

import java.util.List;

public abstract interface IndirectCallGraphBuilder<T> {
  public abstract void addTargetsForCall( List<CallTarget> paramList, T paramT );
  
  public static abstract interface Target extends IndirectCallGraphBuilder<CallTarget>
  {
  }
  
  public static abstract interface Callsite extends IndirectCallGraphBuilder<IRFunCall>
  {
  }
}
