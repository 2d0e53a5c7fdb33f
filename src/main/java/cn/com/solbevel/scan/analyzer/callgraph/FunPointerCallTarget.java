/*
 * Describes a call target reached through a function pointer. It reports the kind "function
 * pointer" and builds a FunPointerCallGraphEdge that carries the call type's message. A copy of
 * such an edge made for another callee keeps the same caller and call type, so a retargeted edge
 * is still a function-pointer edge.
 */
package cn.com.solbevel.scan.analyzer.callgraph;

import cn.com.solbevel.messaging.Message;
import cn.com.solbevel.scan.analyzer.vuln.ConfidenceFactor;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.metadata.CallGraphEdge;
import cn.com.solbevel.scan.metadata.FunMeta;

public class FunPointerCallTarget extends IndirectCallTarget {
  public FunPointerCallTarget()   { }

  public FunPointerCallTarget(IRFunCall call, FunMeta target, int familySize, ConfidenceFactor confidence, Type callType) {
    super(call, target, familySize, confidence, callType);
  }

  public FunPointerCallTarget(IRFunCall call, FunMeta target, int familyIndex, int familySize, ConfidenceFactor confidence, Type callType) {
    super(call, target, familyIndex, familySize, confidence, callType);
  }

  @Override
  public String getKind() {
    return "function pointer";
  }

  @Override
  public CallGraphEdge getCallGraphEdge() {
    // callType is inherited from IndirectCallTarget; only its message goes into the edge.
    return new FunPointerCallGraphEdge(this, callType.getMessage());
  }

  public static class FunPointerCallGraphEdge extends IndirectCallTarget.IndirectCallGraphEdge {
    public FunPointerCallGraphEdge() { }
    private FunPointerCallGraphEdge(IndirectCallTarget ct, Message callType) {
      super(ct, callType);
    }

    public FunPointerCallGraphEdge(FunMeta caller, FunMeta callee, Message callType) {
      super(caller, callee, callType);
    }

    @Override
    public CallGraphEdge getCopyForTarget(FunMeta callee) {
      return new FunPointerCallGraphEdge(getCaller(), callee, getCallType());
    }
  }
}
