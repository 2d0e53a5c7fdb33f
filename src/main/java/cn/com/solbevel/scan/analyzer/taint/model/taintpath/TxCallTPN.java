/*
 * A call-site path node that carries a taint flag transformation and one parameter location,
 * cleansed, and builds a TxCallNode from them. Equality, hashing and ordering each run the CallTPN
 * version first and then compare cleansed, and the inner ID class does the same for the
 * context-insensitive identity. The hash is cached in a transient field that readObject resets
 * after deserialization.
 */
package cn.com.solbevel.scan.analyzer.taint.model.taintpath;

import cn.com.solbevel.java.rules.SKYRule;
import cn.com.solbevel.java.rules.flags.TaintFlagTransformation;
import cn.com.solbevel.scan.analyzer.callgraph.CallTarget;
import cn.com.solbevel.scan.analyzer.taint.model.Reason;
import cn.com.solbevel.scan.analyzer.taint.model.TaintPathNode;
import cn.com.solbevel.scan.analyzer.taint.vector.TaintNode;
import cn.com.solbevel.scan.analyzer.taint.vector.TxCallNode;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.model.ParameterLocation;
import cn.com.solbevel.util.Util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class TxCallTPN extends CallTPN {

	/**
	 * The parameter location the transformation is tied to. It is part of both the node identity
	 * and the ID identity, and it is dereferenced in equals and hashCode.
	 */
	private final ParameterLocation cleansed;
	private final List<Reason<? extends SKYRule>> reasons;
	private final TypeMeta thisTypeMeta;
	/**
	 * Context-insensitive ID that keeps no fields of its own and reads cleansed from the enclosing
	 * node, so two IDs match only when the inherited ID parts match and their nodes' cleansed
	 * locations are equal.
	 */
	protected class IDImpl extends CallTPN.IDImpl {

		@Override public TxCallTPN forTPN() { return TxCallTPN.this; }

		protected IDImpl() { super(); }

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof TxCallTPN.IDImpl))
				return false;
			TxCallTPN.IDImpl that = Util.cast(obj);
			if (super.equals(obj) && TxCallTPN.this.cleansed.equals(that.forTPN().cleansed)) return true;
			else return false;
		}

		@Override
		public int hashCode() {
			int result = super.hashCode();
			result = result * 31 + TxCallTPN.this.cleansed.hashCode();
			return result;
		}

		@Override
		public int compareTo(@NotNull TaintPathNode.ID o) {
			if (this == o) return 0;
			int cmp;
			if ((cmp = super.compareTo(o)) != 0) return cmp;
			TxCallTPN.IDImpl other = Util.cast(o);
			if ((cmp = Util.compare(cleansed, other.forTPN().cleansed, 1)) != 0) return cmp;
			return 0;
		}
	}

	public TxCallTPN(TPNFactory fact, CallTarget target, FunMeta context, IRFunCall callsite, ParameterLocation cleansed, TaintFlagTransformation tx, List<Reason<? extends SKYRule>> reasons) {
		super(fact, target, context, callsite, null, tx, true, true);
		this.cleansed = cleansed;
		// The reasons list is kept as passed in, not copied, while thisTypeMeta is derived once
		// from the call site.
		this.reasons = reasons;
		this.thisTypeMeta = TaintNode.getThisTypeMeta(callsite);
	}

	@Override
	public TaintNode getTaintNode() {
		return new TxCallNode(nst, getContext(), getSourceLocation(),
				callName, cleansed, getTaintFlagSource(), reasons,thisTypeMeta);
	}

	@Override
	public boolean equals(Object o) {
		if (!super.equals(o)) return false;

		TxCallTPN cct = Util.cast(o);

		return cleansed.equals(cct.cleansed);
	}

	/**
	 * Hash cache in which -1 means not yet computed; a hash that happens to equal -1 is simply
	 * recomputed on each call.
	 */
	private transient int hc = -1;
	@Override
	public int hashCode() {
		if (hc != -1) return hc;
		int result = super.hashCode();
		result = 31 * result + cleansed.hashCode();
		return hc = result;
	}

	@Override
	public int compareTo(TaintPathNode o) {
		int result = super.compareTo(o);
		if (result != 0) return result;

		return cleansed.compareTo(Util.<TxCallTPN>cast(o).cleansed);
	}

	@Override
	public String toString() {
		return new StringBuilder("TxCall ")
				.append(callName)
				.append("(").append(cleansed).append(") @ ")
				.append(getSourceLocation().toShortString())
				.toString();
	}

	@Override
	public TaintPathNode.ID getContextInsensitiveId() {
		// A new ID object is built on every call, so callers must compare IDs with equals, not ==.
		return new TxCallTPN.IDImpl();
	}

	private void readObject(ObjectInputStream stream)
			throws IOException, ClassNotFoundException {
		stream.defaultReadObject();
		// Transient fields come back as 0 after deserialization, and hashCode would return that 0
		// as a stored hash, so the sentinel is restored here.
		hc = -1;
	}

}
