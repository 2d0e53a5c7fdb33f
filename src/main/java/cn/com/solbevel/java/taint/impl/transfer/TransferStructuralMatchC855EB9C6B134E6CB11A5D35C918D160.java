/*
 * Records taint transfers for "Add" and "set_Item" calls on types whose supertypes contain
 * "System.Collections.Hashtable". matchBody runs a fresh MyNSTVisitorAdapter over the block. For
 * each IRFunCall, match checks the resolved name, the enclosing type and the instance, and it
 * pairs only the first argument's temp with the instance's temp. Each pair becomes a Twin from the
 * whole argument to the instance under the "path" access path.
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

public class TransferStructuralMatchC855EB9C6B134E6CB11A5D35C918D160 extends TransferStructuralMatch {

	/**
	 * @Description: #ANY_SYSTEM_COLLECTIONS_HASHTABLE#.Add|set_Item(#ANY1#, ...)
	 *               => return DE(#ANY_SYSTEM_COLLECTIONS_HASHTABLE#) <- DE(#ANY1#)
	 */
	@Override
	public List<Twin<Pair<IRExpression, AccessPath>>> matchBody(IRBlock body) {
		List<Twin<Pair<IRExpression, AccessPath>>> rmList = new ArrayList<Twin<Pair<IRExpression, AccessPath>>>();
		/**
		 * @Description: Find out the pattern
		 */
		MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
		// A new visitor per call keeps pairs from other bodies out; with no matching call the
		// result is empty.
		body.accept(myNSTVisitorAdapter, null);
		List<Pair<IRExpression, IRExpression>> expressionPairList = myNSTVisitorAdapter.getExpressionPairList();
		for (Pair<IRExpression, IRExpression> expressionPair : expressionPairList) {
			IRExpression in = expressionPair.getLeft();
			IRExpression out = expressionPair.getRight();
			// IDENTITY marks the whole argument as the source; the target side uses the access
			// path the inherited helper builds from "path".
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
			// Either name qualifies, and any other method on the same type is ignored.
			if (!"Add".equals(simpleName) && !"set_Item".equals(simpleName)) {
				return;
			}
			TypeMeta typeMeta = funMeta.getEnclosingType();
			if (typeMeta == null) {
				return;
			}
			if (!superTypeMetasContains(typeMeta, "System.Collections.Hashtable")) {
				return;
			}
			IRNodeAndTemp nodeAndTemp = getTaintFunCallInstance(funCall);
			if (nodeAndTemp == null) {
				return;
			}
			// The instance temp becomes the right side of every pair recorded for this call.
			IRExpression thisArg = (IRExpression) nodeAndTemp.getTempVar();
			if (thisArg == null) {
				return;
			}

			List<IRNodeAndTemp> taintRealArglist = getTaintRealArglist(funCall);
			if (taintRealArglist.isEmpty()) {
				return;
			}

			// Only the first argument is taken, so Add(k, v) records (k, instance) and v adds
			// nothing here.
			IRNodeAndTemp arg0 = taintRealArglist.get(0);
			IRExpression arg = (IRExpression) arg0.getTempVar();
			if (arg == null) {
				return;
			}
			expressionPairList.add(Pair.of(arg, thisArg));
		}

		@Override
		public Object visit(IRFunCall nstFunCall, Object data) {
			// match runs before the inherited defaultVisit handles the node, and null is returned
			// because results collect in the list.
			match(nstFunCall);
			super.defaultVisit(nstFunCall, data);
			return null;
		}
	}

	@Override
	public String getRuleID() {
		return "C855EB9C-6B13-4E6C-B11A-5D35C918D160";
	}
}
