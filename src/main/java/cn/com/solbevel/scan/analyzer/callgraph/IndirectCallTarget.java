/*
 * A resolved but non-direct call edge from a call node to a function, tagged with a confidence, a
 * kind and its place in a family of alternatives. The builders create each one with family index
 * -1 and set the real index after sorting. The nested edge class turns a target into a call-graph
 * edge whose label comes from the kind's fixed message.
 */
package cn.com.solbevel.scan.analyzer.callgraph;

import cn.com.solbevel.messaging.Message;
import cn.com.solbevel.scan.analyzer.vuln.ConfidenceFactor;
import cn.com.solbevel.scan.ir.nodes.IRAlternativeFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.metadata.CallGraphEdge;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.util.collections.ThreadSafe;

import com.alibaba.fastjson.annotation.JSONType;

/**
 * Names the properties fastjson serialises; the no-argument constructors and setters let it
 * rebuild instances.
 */
@JSONType(
		includes = {"call", "target", "confidence", "familySize", "familyIndex", "callType"}
)
public class IndirectCallTarget implements CallTarget {
	protected IRFunCall call;
	protected FunMeta target;
	protected ConfidenceFactor confidence;
	protected int familySize;
	protected int familyIndex;
	protected Type callType;

	public IndirectCallTarget() {
	}

	public IRFunCall getCall() {
		return this.call;
	}

	public Type getCallType() {
		return this.callType;
	}

	public void setCall(IRFunCall call) {
		this.call = call;
	}

	public void setTarget(FunMeta target) {
		this.target = target;
	}

	public void setConfidence(ConfidenceFactor confidence) {
		this.confidence = confidence;
	}

	public void setFamilySize(int familySize) {
		this.familySize = familySize;
	}

	public void setCallType(Type callType) {
		this.callType = callType;
	}

	// Stores -1 as the family index, so setFamilyIndex must be called before getFamilyIndex, whose
	// assertion rejects -1 when assertions are enabled.
	public IndirectCallTarget(IRFunCall call, FunMeta target, int familySize, ConfidenceFactor confidence, Type callType) {
		this(call, target, -1, familySize, confidence, callType);
	}

	public IndirectCallTarget(IRFunCall call, FunMeta target, int familyIndex, int familySize, ConfidenceFactor confidence, Type callType) {
		this.call = call;
		this.target = target;
		this.confidence = confidence;
		this.familySize = familySize;
		this.familyIndex = familyIndex;
		this.callType = callType;
	}

	public void setFamilyIndex(int familyIndex) {
		this.familyIndex = familyIndex;
	}

	@ThreadSafe
	public int getFamilySize() {
		return this.familySize;
	}

	@ThreadSafe
	public int getFamilyIndex() {
		assert (this.familyIndex != -1);

		return this.familyIndex;
	}

	public IRFunCall getCallSite() {
		return this.call;
	}

	public FunMeta getTarget() {
		return this.target;
	}

	public CallGraphEdge getCallGraphEdge() {
		return new IndirectCallGraphEdge(this, this.callType.getMessage());
	}

	public IRAlternativeFunCall getAlternativeCall() {
		return null;
	}

	public boolean isDirect() {
		return false;
	}

	public ConfidenceFactor getConfidence() {
		return this.confidence;
	}

	public String getKind() {
		return "indirect";
	}

	// Equality and hashCode use only the call node and target function; two entries for the same
	// pair but with different kinds or confidences compare equal.
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if ((o == null) || (getClass() != o.getClass())) {
			return false;
		}
		IndirectCallTarget that = (IndirectCallTarget) o;
		return (this.call.equals(that.call)) && (this.target.equals(that.target));
	}

	public int hashCode() {
		int result = this.call.hashCode();
		result = 29 * result + this.target.hashCode();
		return result;
	}

	// Each kind returns its own shared Message, which IndirectCallGraphEdge stores as the edge's
	// call type.
	public static enum Type
	{
		GENERIC_INDIRECT {
			Message getMessage() {
				return Type.GENERIC_MSG;
			}
		},
		POINTER {
			Message getMessage() {
				return Type.POINTER_MSG;
			}
		},
		THREAD_SPAWN {
			Message getMessage() {
				return Type.THREAD_SPAWN_MSG;
			}
		},
		JAVA_WEBSERVICE {
			Message getMessage() {
				return Type.JAVA_WS_MSG;
			}
		},
		DOTNET_WEBSERVICE {
			Message getMessage() {
				return Type.DOTNET_WS_MSG;
			}
		},
		ASP_DLL {
			Message getMessage() {
				return Type.ASP_DLL_MSG;
			}
		},
		EJB_DISPATCH {
			Message getMessage() {
				return Type.EJB_DISPATCH_MSG;
			}
		},
		IDL_DISPATCH {
			Message getMessage() {
				return Type.IDL_DISPATCH_MSG;
			}
		};

		abstract Message getMessage();

		private static final Message GENERIC_MSG = new Message(Message.UNKNOWN, 1604, new Object[0]);
		private static final Message POINTER_MSG = new Message(Message.UNKNOWN, 1602, new Object[0]);
		private static final Message THREAD_SPAWN_MSG = new Message(Message.UNKNOWN, 1607, new Object[0]);
		private static final Message JAVA_WS_MSG = new Message(Message.UNKNOWN, 1608, new Object[0]);
		private static final Message DOTNET_WS_MSG = new Message(Message.UNKNOWN, 1603, new Object[0]);
		private static final Message ASP_DLL_MSG = new Message(Message.UNKNOWN, 1634, new Object[0]);
		private static final Message EJB_DISPATCH_MSG = new Message(Message.UNKNOWN, 1605, new Object[0]);
		private static final Message IDL_DISPATCH_MSG = new Message(Message.UNKNOWN, 1606, new Object[0]);
	}

	@JSONType(
			includes = {"caller", "callee", "callType"}
	)
	public static class IndirectCallGraphEdge extends CallGraphEdge {
		private Message callType;

		public IndirectCallGraphEdge() {
		}

		public void setCallType(Message callType) {
			this.callType = callType;
		}

		// The caller is the function declaring the call node, looked up through its enclosing
		// declaration.
		protected IndirectCallGraphEdge(IndirectCallTarget ct, Message callType) {
			super(ct.call.getEnclosingFunDecl().findFunMeta(), ct.target);
			this.callType = callType;
		}

		public IndirectCallGraphEdge(FunMeta caller, FunMeta callee, Message callType) {
			super(caller, callee);
			this.callType = callType;
		}

		public String getCallTypeString() {
			return this.callType.getLocalizedMessage();
		}

		public Message getCallType() {
			return this.callType;
		}

		// Keeps the caller and call-type message and swaps only the callee.
		public CallGraphEdge getCopyForTarget(FunMeta callee) {
			return new IndirectCallTarget.IndirectCallGraphEdge(getCaller(), callee, this.callType);
		}
	}
}
