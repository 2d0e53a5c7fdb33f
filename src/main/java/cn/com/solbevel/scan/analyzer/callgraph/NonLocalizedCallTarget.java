package cn.com.solbevel.scan.analyzer.callgraph;

import cn.com.solbevel.messaging.Message;
import cn.com.solbevel.scan.analyzer.vuln.ConfidenceFactor;
import cn.com.solbevel.scan.ir.nodes.IRAlternativeFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;

/**
 * Call-target whose call type is given as a descriptive, non-localized string.
 */
public class NonLocalizedCallTarget extends AlternativeCallTarget {

	/**
	 * Descriptive call type for the call.
	 */
	private String callTypeStr;

	/**
	 * @return the callTypeStr
	 */
	public String getCallTypeStr() {
		return callTypeStr;
	}

	/**
	 * @param callTypeStr
	 *            the callTypeStr to set
	 */
	public void setCallTypeStr(String callTypeStr) {
		this.callTypeStr = callTypeStr;
	}

	public NonLocalizedCallTarget(IRFunCall origCall, IRAlternativeFunCall altCall, ConfidenceFactor conf,
			String callTypeStr) {
		// The type is always UNKNOWN; the call kind is carried only by callTypeStr.
		super(origCall, altCall, conf, AlternativeCallTarget.Type.UNKNOWN);
		this.callTypeStr = callTypeStr;
	}

	@Override
	public Message getCallType() {
		// The stored string goes into the Message as-is, not as a localized message id.
		return new Message(Message.UNKNOWN, callTypeStr);
	}
}
