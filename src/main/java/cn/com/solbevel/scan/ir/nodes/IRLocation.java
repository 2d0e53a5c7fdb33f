/*
 * Abstract base for IR expressions that name a storage location, with type tests and casts for
 * each access kind and location facts built from subclass hooks. Subclasses supply
 * getBaseLocation, getLocationComponents and getDetailString. getLocationInfo turns the
 * symbol-and-access-path pair into a global, local or path-only location. getTransitiveBase
 * follows base links until a node is its own base. getResolvedTypes first reads concrete types
 * from SSA reaching definitions that are allocations, then falls back to reaching type ranges
 * unless dead-code detection is running for the enclosing function.
 */
package cn.com.solbevel.scan.ir.nodes;

import cn.com.solbevel.parse.ir.SourceInfoProducer;
import cn.com.solbevel.scan.analyzer.callgraph.TypeRange;
import cn.com.solbevel.scan.analyzer.preproc.DeadCodeDetector;
import cn.com.solbevel.scan.analyzer.preproc.SSAUtil;
import cn.com.solbevel.scan.analyzer.preproc.SSAVar;
import cn.com.solbevel.scan.meta.Symbol;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.NameTable;
import cn.com.solbevel.scan.metadata.StorageMeta;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.metadata.UnknownTypeMeta;
import cn.com.solbevel.scan.model.AccessPath;
import cn.com.solbevel.scan.model.GlobalLocationInfo;
import cn.com.solbevel.scan.model.LocalLocationInfo;
import cn.com.solbevel.scan.model.LocationInfo;
import cn.com.solbevel.scan.model.PathLocationInfo;
import cn.com.solbevel.scan.util.collections.ThreadSafe;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.Nullable;

public abstract class IRLocation extends IRExpression implements IRReferenceNode {

	public IRLocation() {
	}

	protected IRLocation(SourceInfoProducer sip) {
		super(sip);
	}

	@ThreadSafe
	public IRVarAccess getVarAccess() { return this instanceof IRVarAccess ? (IRVarAccess)this : null; }

	/**
	 * Unlike getVarAccess, this cast is unchecked and throws ClassCastException unless the
	 * matching is-method is true; the same holds for the getters below.
	 */
	public IRFieldAccess getFieldAccess() {
		return (IRFieldAccess) this;
	}

	public IRArrayAccess getArrayAccess() {
		return (IRArrayAccess) this;
	}

	public IRMapAccess getAssociativeAccess() {
		return (IRMapAccess) this;
	}

	public IRDereference getDereference() {
		return (IRDereference) this;
	}

	@ThreadSafe
	public boolean isVarAccess() { return this instanceof IRVarAccess; }

	public boolean isFieldAccess() {
		return this instanceof IRFieldAccess;
	}

	/**
	 * Also true for IRMapAccess, which extends IRArrayAccess, so test isAssociativeAccess first
	 * when the two must be told apart.
	 */
	public boolean isArrayAccess() {
		return this instanceof IRArrayAccess;
	}

	public boolean isAssociativeAccess() {
		return this instanceof IRMapAccess;
	}

	public boolean isDereference() {
		return this instanceof IRDereference;
	}

	@Override
	public abstract IRLocation clone();

	/**
	 * Returns the location corresponding to this IR location.
	 */
	@Nullable
	public final LocationInfo getLocationInfo() {
		Pair<Symbol, AccessPath> parts = getLocationComponents();
		if (parts == null) {
			return null;
		}
		// A StorageMeta symbol gives a global location, a null symbol gives a path-only location
		// tagged with the language, and any other symbol gives a local one.
		if (parts.getLeft() instanceof StorageMeta) {
			return new GlobalLocationInfo((StorageMeta) parts.getLeft(), parts.getRight());
		}
		if (parts.getLeft() == null) {
			return new PathLocationInfo(parts.getRight(), getLanguage());
		}
		return new LocalLocationInfo(parts.getLeft(), parts.getRight());
	}

	/**
	 * Get the transitive base expression of this location.
	 */
	public final IRLocation getTransitiveBase() {
		IRLocation result = getBaseLocation();
		// The recursion stops only at a node that returns itself as its base, so each subclass's
		// base chain must end at such a node.
		if (result == this) {
			return result;
		}
		return result.getTransitiveBase();
	}

	protected abstract IRLocation getBaseLocation();

	@Nullable
	protected abstract Pair<Symbol, AccessPath> getLocationComponents();

	protected abstract String getDetailString();

	public SSAVar getSSAVar() {
	    return SSAUtil.getSSAVar(this);
	}

	@Override
	public String toString() {
	    return super.toString() + "[" + getDetailString() + "]";
	}

	@Override
	public String getName() {
		// The name comes from the first child when it is a reference node; otherwise there is
		// none.
		if (getChild(0) instanceof IRReferenceNode) {
			return ((IRReferenceNode) getChild(0)).getName();
		}
		return null;
	}

	public boolean isDefinedBy(IRAssignmentStmt as) {
		IRExpression lhs = as.getLhs();
		// Identity test: a clone or a structurally equal expression on the left-hand side does not
		// count.
		if (this == lhs) {
			return true;
		}
		return false;
	}

	public List<TypeRange> getResolvedTypes() {
		List<TypeRange> realTypes = new LinkedList<>();
		SSAVar ssa = SSAUtil.getSSAVar(this);
		int defCount = 0;
		// With no SSA variable, defs stays null and defCount stays 0, which forces the fallback
		// below.
		List<IRExpression> defs = (ssa == null ? null : SSAUtil.getReachingDefinitions(ssa));
		if (defs != null) {
			defCount = defs.size();
			for (IRExpression def : defs) {
				// The loop stops at the first non-allocation or unknown type, so any mixed set of
				// definitions fails this pass; for example, two allocations of known types give
				// two ranges and succeed.
				if (!(def instanceof IRAllocation)) {
					break;
				}
				IRAllocation alloc = (IRAllocation) def;
				TypeMeta realType = NameTable.getBACKEND().getType(alloc.getNSTType().getNamedType(), alloc.getLanguage());
				if (realType instanceof UnknownTypeMeta) {
					break;
				}
				realTypes.add(new TypeRange(realType));
			}
		}

		// Success needs every definition resolved: with 3 definitions and a break after 2 types, 2
		// != 3 fails.
		boolean success = defCount > 0 && realTypes.size() == defCount;

		if (!success) {
			FunMeta caller = getEnclosingFunDecl().findFunMeta();
			// The fallback is skipped while dead-code detection runs for the enclosing function,
			// leaving the first result.
			if (!DeadCodeDetector.isRunning(caller)) {
				Set<TypeRange> reachingTypes = getReachingTypeRanges(true);
				if (reachingTypes != null) {
					// Partial results are discarded, and defCount becomes the number of reaching
					// ranges, so any null or unknown type among them makes the count fall short.
					realTypes.clear();
					defCount = reachingTypes.size();
					for (TypeRange rt : reachingTypes) {
						TypeMeta realType = rt.getTypeMeta();
						if (realType != null && !(realType instanceof UnknownTypeMeta)) {
							realTypes.add(rt);
						}
					}
				}
				success = defCount > 0 && realTypes.size() == defCount;
			}
		}
		// A failure, including having no definitions at all, returns null rather than an empty
		// list.
		return success ? realTypes : null;
	}

	protected Type getStructuralNstType() {
		return null;
	}

	/**
	 * Returns the base of this location in the structural chain (ignoring
	 * dereferences).
	 */
	protected IRNode getStructuralBase(boolean skipArrayAccess) { return this; }

	/**
	 * Only one dereference level is removed; a dereference of a dereference returns the inner one.
	 */
	public static IRLocation dereferenceIfNeeded(IRLocation location) {
		if (location instanceof IRDereference) {
			return ((IRDereference) location).getBase();
		}
		return location;
	}
}
