/*
 * A path node for a taint flag transformation applied at an IR location rather than at a call. It
 * keeps a reference to the location node, its LocationInfo, the enclosing this-type and the
 * reasons, and passes them to a TxLocNode in getTaintNode.
 */
package cn.com.solbevel.scan.analyzer.taint.model.taintpath;

import cn.com.solbevel.java.rules.SKYRule;
import cn.com.solbevel.java.rules.flags.TaintFlagTransformation;
import cn.com.solbevel.scan.analyzer.taint.model.Reason;
import cn.com.solbevel.scan.analyzer.taint.vector.TaintNode;
import cn.com.solbevel.scan.analyzer.taint.vector.TxLocNode;
import cn.com.solbevel.scan.analyzer.vuln.ConfidenceFactor;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.util.memory.IRRef;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.model.LocationInfo;

import java.util.List;

public class TxLocTPN extends AbstractTPN {

	private static final long serialVersionUID = 703377519506898874L;

	private IRRef<IRLocation> nst;
	private LocationInfo loc;
	private List<Reason<? extends SKYRule>> reasons;
	private TypeMeta thisTypeMeta;
	public TxLocTPN(TPNFactory fact, FunMeta context, IRLocation loc, TaintFlagTransformation tx, List<Reason<? extends SKYRule>> reasons) {
		// No call target is passed, and the confidence factor is fixed at UNITY for every node of
		// this kind.
		super(fact, null, context, loc.getSourceInfo(), null, tx, true, ConfidenceFactor.UNITY);
		this.nst = IRNode.getRef(loc);
		this.loc = loc.getLocationInfo();
		this.thisTypeMeta = TaintNode.getThisTypeMeta(loc);
		this.reasons = reasons;
	}

	/**
	 * Returns the location reference captured in the constructor, the same reference that is given
	 * to TxLocNode.
	 */
	@Override public IRRef<IRLocation> getNSTRef() { return nst; }

	@Override
	public TaintNode getTaintNode() {
		return new TxLocNode(nst, getContext(), getSourceLocation(), loc, getFlagOps(), reasons,thisTypeMeta);
	}

}
