/*
 * A function call node that holds at most one AlternativeCallTarget in an IRAlternativeFunCallData
 * record, reached through the superclass's nodeData field. It exposes that target through the
 * generic cached-targets interface as a one-element list. The target accessors are synchronized on
 * the node.
 */
package cn.com.solbevel.scan.ir.nodes;

import cn.com.solbevel.parse.ir.SourceInfoProducer;
import cn.com.solbevel.scan.analyzer.callgraph.AlternativeCallTarget;
import cn.com.solbevel.scan.analyzer.callgraph.CallTarget;
import cn.com.solbevel.scan.ir.IRVisitor;
import cn.com.solbevel.scan.ir.nodes.data.IRAlternativeFunCallData;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * An IR function call with an alternative target.
 */
public class IRAlternativeFunCall extends IRFunCall {
  
  
public void setNodeData(IRAlternativeFunCallData nodeData) {
	this.nodeData = nodeData;
}

/** Default constructor for subclasses. */
  public IRAlternativeFunCall() {
  }

  public IRAlternativeFunCall(SourceInfoProducer si) {
    super(si);
  }

  public IRAlternativeFunCall(IRFunCall from) {
    super(from);
  }

  public synchronized AlternativeCallTarget getTarget() {
    return getNodeData().getTarget();
  }

  public synchronized void setTarget(AlternativeCallTarget target) { 
	  
	  getNodeData().setTarget(target);
	  dirty();
	  
  }

  @Override
  public synchronized List<CallTarget> getCachedTargets() {
    // Returns null, not an empty list, when no target is set. Otherwise it returns a fresh mutable
    // list holding the single target.
    return getNodeData().getTarget() != null ? Lists.newArrayList((CallTarget)getNodeData().getTarget()) : null;
  }

  @Override
  public synchronized void setCachedTargets(List<CallTarget> targets) {
    // A null list clears the target. A one-element list stores its target only if it is an
    // AlternativeCallTarget. Other sizes or target kinds leave the current target unchanged, yet
    // dirty is still called.
    if (targets == null) {
      getNodeData().setTarget(null);
    } else if (targets.size() == 1) {
      CallTarget tgt = targets.iterator().next();
      if (tgt instanceof AlternativeCallTarget) {
    	  getNodeData().setTarget((AlternativeCallTarget) tgt);
      }
    }
    dirty();
  }
  
  @Override
  public IRFunCall clone() {
    // The copy starts from the IRFunCall copy constructor. The unique name and target are then set
    // explicitly, before the other state and the annotations are copied.
    IRAlternativeFunCall retVal = new IRAlternativeFunCall(this);
    retVal.setUniqueName(getUniqueName());
    retVal.setTarget(getTarget());
    cloneOtherStuff(retVal);
    cloneAnnotations(retVal);
    return retVal;
  }
  
  @Override
  public <P, R> R accept(IRVisitor<P, R> visitor, P data) {
    return visitor.visit(this, data);
  }

@Override
protected void initNodeData() {
	this.nodeData = new IRAlternativeFunCallData();
		
}

@Override
public IRAlternativeFunCallData getNodeData() {
	
	// The cast holds only while nodeData was assigned an IRAlternativeFunCallData, as initNodeData
	// and setNodeData here do.
	return (IRAlternativeFunCallData) nodeData;
	
}

}
