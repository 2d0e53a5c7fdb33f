/*
 * Records taint transfers for "set_Third" calls on types whose supertypes contain
 * "System.Web.UI.Triplet". matchBody walks the block with a fresh MyNSTVisitorAdapter, and match
 * filters each IRFunCall by resolved name, enclosing type and instance. It pairs the first
 * argument's temp with the instance's temp, adding at most one pair per call. matchBody wraps each
 * pair as a Twin from the whole argument to the instance under the "path" access path.
 */
package cn.com.solbevel.java.taint.impl.transfer;

import cn.com.solbevel.java.structural.IRNodeAndTemp;
import cn.com.solbevel.java.taint.TransferStructuralMatch;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRBlock;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.model.AccessPath;
import cn.com.solbevel.scan.util.Twin;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

public class TransferStructuralMatchE8ECBDC98A0142DFB68EC63823686E5E extends TransferStructuralMatch {

	/**
	 * @Description: #ANY# = #ANY_SYSTEM_WEB_UI_TRIPLET#.set_Third(#ANY1#) =>
	 *               return DE(#ANY#) <- DE(#ANY1#)
	 */
	@Override
	public List<Twin<Pair<IRExpression, AccessPath>>> matchBody(IRBlock body) {
		List<Twin<Pair<IRExpression, AccessPath>>> rmList = new ArrayList<Twin<Pair<IRExpression, AccessPath>>>();
		/**
		 * @Description: Find out the pattern
		 */
		MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
		// A new visitor per call keeps pairs from other bodies out; without a matching call the
		// list is empty.
		body.accept(myNSTVisitorAdapter, null);
		List<Pair<IRExpression, IRExpression>> expressionPairList = myNSTVisitorAdapter.getExpressionPairList();
		for (Pair<IRExpression, IRExpression> expressionPair : expressionPairList) {
			IRExpression in = expressionPair.getLeft();
			IRExpression out = expressionPair.getRight();
			// The source is the whole argument through IDENTITY, and the target is the instance
			// under the path the inherited helper builds from "path".
			Pair<IRExpression, AccessPath> inP = Pair.of(in, AccessPath.IDENTITY);
			Pair<IRExpression, AccessPath> outP = Pair.of(out, getFieldAccessAccessPath("path"));
			Twin<Pair<IRExpression, AccessPath>> rm = new Twin<Pair<IRExpression, AccessPath>>(inP, outP);
			rmList.add(rm);
		}

		return rmList;
	}

	public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {

		private List<Pair<IRExpression, IRExpression>> expressionPairList = new ArrayList<Pair<IRExpression, IRExpression>>();

		public List<Pair<IRExpression, IRExpression>> getExpressionPairList() {
			return expressionPairList;
		}

		private void match(IRFunCall funCall) {
			FunMeta funMeta = funCall.getPrimaryFunResolution();
			if (funMeta == null) {
				return;
			}
			String simpleName = funMeta.getSimpleName();
			if (!"set_Third".equals(simpleName)) {
				return;
			}
			TypeMeta typeMeta = funMeta.getEnclosingType();
			if (typeMeta == null) {
				return;
			}
			// The type check is a containment test on the supertypes, so a type that only matches
			// Pair is not accepted.
			if (!superTypeMetasContains(typeMeta, "System.Web.UI.Triplet")) {
				return;
			}
			IRNodeAndTemp nodeAndTemp = getTaintFunCallInstance(funCall);
			if (nodeAndTemp == null) {
				return;
			}
			IRExpression thisArg = (IRExpression) nodeAndTemp.getTempVar();
			if (thisArg == null) {
				return;
			}
			List<IRNodeAndTemp> taintRealArglist = getTaintRealArglist(funCall);
			if (taintRealArglist.isEmpty()) {
				return;
			}
			// Only the first argument is read; a null temp ends the check with no pair.
			IRNodeAndTemp arg0 = taintRealArglist.get(0);
			IRExpression arg = (IRExpression) arg0.getTempVar();
			if (arg == null) {
				return;
			}
			expressionPairList.add(Pair.of(arg, thisArg));
		}

		@Override
		public Object visit(IRFunCall nstFunCall, Object data) {
			// match runs before the inherited defaultVisit, and null is returned because results
			// live in the list.
			match(nstFunCall);
			super.defaultVisit(nstFunCall, data);
			return null;
		}
	}

	@Override
	public String getRuleID() {
		return "E8ECBDC9-8A01-42DF-B68E-C63823686E5E";
	}

}
