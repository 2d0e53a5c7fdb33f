/*
 * Call-graph edge for a call whose target is known only by late binding. Its call-type label comes
 * from one fixed message shared by every instance.
 */
package cn.com.solbevel.scan.analyzer.callgraph;

import cn.com.solbevel.messaging.Message;
import cn.com.solbevel.scan.metadata.CallGraphEdge;
import cn.com.solbevel.scan.metadata.FunMeta;

import com.alibaba.fastjson.annotation.JSONType;

/**
 * Late Bound call graph
 * edge.
 */
@JSONType(includes = {"caller", "callee"})
public class LateBoundCallGraphEdge extends CallGraphEdge {

	public LateBoundCallGraphEdge() {
	}

	LateBoundCallGraphEdge(FunMeta caller, FunMeta callee) {
		super(caller, callee);
	}

	@Override
	public String getCallTypeString() {
		return CALL_TYPE.getLocalizedMessage();
	}

	@Override
	public CallGraphEdge getCopyForTarget(FunMeta callee) {
		// Retargeting keeps the caller and the late-bound kind, so a copied edge reports the same
		// call type as the original.
		return new LateBoundCallGraphEdge(getCaller(), callee);
	}

	private static final Message CALL_TYPE = new Message(Message.UNKNOWN, 1646, new Object[0]);
}
