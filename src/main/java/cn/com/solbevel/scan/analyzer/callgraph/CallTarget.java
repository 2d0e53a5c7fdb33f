package cn.com.solbevel.scan.analyzer.callgraph;

import cn.com.solbevel.scan.analyzer.vuln.ConfidenceFactor;
import cn.com.solbevel.scan.ir.nodes.IRAlternativeFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.metadata.CallGraphEdge;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.util.collections.ThreadSafe;

import java.io.Serializable;

public interface CallTarget extends Serializable {

  /** 
   * Call target's call-site. See {@link cn.com.solbevel.scan.ir.nodes.IRFunCall}.
   * @return can never be null. 
   */
  IRFunCall getCallSite();
  /** 
   * @return can never be null
   */
  FunMeta getTarget();
  
  @ThreadSafe
  CallGraphEdge getCallGraphEdge();
  
  IRAlternativeFunCall getAlternativeCall();
  
  /**
   * @return true if this is a direct call, and false if this is an indirect call
   * 
   * @see #getAlternativeCall()
   */
  boolean isDirect();
  
  /**
   * @return can never be null
   */
  ConfidenceFactor getConfidence();
  
  /**
   * @return number of targets in the family this target belongs to
   */
  @ThreadSafe
  int getFamilySize();
  /**
   * Position of this target within its family, from 0 to getFamilySize() - 1 in the
   * implementations shown.
   */
  @ThreadSafe
  int getFamilyIndex();
  
  /**
   * Short label for the kind of target, such as "alternative".
   */
  String getKind();
}
