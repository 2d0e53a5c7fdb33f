/*
 * Map lookup node that reuses IRArrayAccess's base and index children and keeps its own
 * IRMapAccessData. Its location components extend the base's access path with a map-key step. That
 * step holds the key's constant value when one is known and the shared unknown-key step otherwise,
 * so lookups with different constant keys get different paths.
 */
package cn.com.solbevel.scan.ir.nodes;

import cn.com.solbevel.parse.ir.SourceInfoProducer;
import cn.com.solbevel.scan.analyzer.constants.ConstantValue;
import cn.com.solbevel.scan.ir.IRVisitor;
import cn.com.solbevel.scan.ir.nodes.data.IRMapAccessData;
import cn.com.solbevel.scan.meta.Symbol;
import cn.com.solbevel.scan.model.AccessPath;

import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.Nullable;

public class IRMapAccess extends IRArrayAccess {

	private IRMapAccessData nodeData;

	public IRMapAccess() {
	}

	public void setNodeData(IRMapAccessData nodeData) {
		this.nodeData = nodeData;
	}

	public IRMapAccess(SourceInfoProducer sip, IRLocation base, IRExpression key) {
		super(sip, base, key);
	}

	@Override
	protected void initNodeData() {
		this.nodeData = new IRMapAccessData();
	}

	@Override
	public IRMapAccessData getNodeData() {
		return nodeData;
	}

	@Override
	public IRMapAccess clone() {
		// Base and index are cloned, and this node is the SourceInfoProducer for the copy.
		IRMapAccess retVal = new IRMapAccess(this, getBase().clone(), getIndex().clone());
		cloneAnnotations(retVal);
		return retVal;
	}

	@Override
	public <P, R> R accept(IRVisitor<P, R> visitor, P data) {
		return visitor.visit(this, data);
	}

	@Override
	protected String getDetailString() {
		// Every key prints as empty quotes, so lookups with different keys print alike.
		return getBase().getDetailString() + "[\'\']";
	}

	@Override
	@Nullable
	protected Pair<Symbol,AccessPath> getLocationComponents() {
		Pair<Symbol,AccessPath> base = getBase().getLocationComponents();
		// A base with no components makes this lookup have none either, and getLocationInfo then
		// returns null.
		if (base == null) {
			return null;
		}
		AccessPath ap = base.getRight();
		// For m["a"], the constant "a" becomes a MapKey step; for m[k] with non-constant k, the
		// path gets UNKNOWN_MAP_KEY.
		ConstantValue cval = getIndex().getConstantValue();
		if (cval != null) {
			ap = AccessPath.compose(ap, new AccessPath.MapKey(cval));
		} else {
			ap = ap.compose(AccessPath.UNKNOWN_MAP_KEY);
		}
		return Pair.of(base.getLeft(), ap);
	}
}
