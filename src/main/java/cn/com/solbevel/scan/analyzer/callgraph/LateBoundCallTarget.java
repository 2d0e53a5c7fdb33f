package cn.com.solbevel.scan.analyzer.callgraph;

import cn.com.solbevel.scan.analyzer.vuln.ConfidenceFactor;
import cn.com.solbevel.scan.analyzer.vuln.LateBoundCallConfidence;
import cn.com.solbevel.scan.ir.nodes.IRAlternativeFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRLateBoundFunCall;
import cn.com.solbevel.scan.metadata.CallGraphEdge;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.util.collections.ThreadSafe;

import com.alibaba.fastjson.annotation.JSONType;

/**
 * Late-bound call-target.
 */
@JSONType(includes = {"callSite", "target", "familySize"})
public class LateBoundCallTarget implements CallTarget {
	/**
	 * Callsite for the target.
	 */
	private IRLateBoundFunCall callsite;

	/**
	 * Target function.
	 */
	private FunMeta target;

	/**
	 * Number of targets in the family.
	 */
	private int familySize;

	// Public constructor and setters fill target and family size only; callsite is set only by the
	// package-private constructor.
	public LateBoundCallTarget() {
	}

	public void setTarget(FunMeta target) {
		this.target = target;
	}

	public void setFamilySize(int familySize) {
		this.familySize = familySize;
	}

	/**
	 * Constructor.
	 * 
	 * @param callsite
	 *            Call site for the call.
	 * @param target
	 *            Target function.
	 * @param familySize
	 *            Number of targets of the call.
	 */
	LateBoundCallTarget(IRLateBoundFunCall callsite, FunMeta target,
			int familySize) {
		this.callsite = callsite;
		this.target = target;
		this.familySize = familySize;
	}

	@Override
	public IRFunCall getCallSite() {
		return callsite;
	}

	@Override
	public FunMeta getTarget() {
		return target;
	}

	@Override
	@ThreadSafe
	public CallGraphEdge getCallGraphEdge() {
		// The caller is taken from the call site's enclosing function on every call, so each call
		// returns a new edge object.
		return new LateBoundCallGraphEdge(callsite.getEnclosingFunDecl()
				.findFunMeta(), target);
	}

	/**
	 * Targets in late-bound calls do not have a corresponding alternative
	 * expansion of the original call, as the original call cannot be expanded
	 * (the target is simply unknown).
	 * 
	 * @return null
	 */
	@Override
	public IRAlternativeFunCall getAlternativeCall() {
		return null;
	}

	@Override
	public boolean isDirect() {
		return false;
	}

	@Override
	public ConfidenceFactor getConfidence() {
		// Confidence is built from familySize alone, so setFamilySize changes the confidence
		// returned afterwards.
		return new LateBoundCallConfidence(familySize);
	}

	@Override
	@ThreadSafe
	public int getFamilySize() {
		return familySize;
	}

	@Override
	@ThreadSafe
	public int getFamilyIndex() {
		// Always 0: a late-bound target has no position inside its family, only the family size.
		return 0;
	}

	@Override
	public String getKind() {
		return "late bound";
	}
}
