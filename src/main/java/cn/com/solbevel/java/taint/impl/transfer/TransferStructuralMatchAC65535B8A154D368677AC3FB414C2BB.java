/*
 * Collects taint transfers for "init^" calls on types whose supertypes contain
 * "System.Web.UI.Triplet". matchBody walks the block with a fresh MyNSTVisitorAdapter. Its match
 * method filters each IRFunCall by resolved name, enclosing type and instance, and it records an
 * (argument, instance) pair for every usable argument. Each pair then becomes a Twin from the
 * argument's whole value to the instance under the "path" access path.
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

public class TransferStructuralMatchAC65535B8A154D368677AC3FB414C2BB extends TransferStructuralMatch {

	/**
	 * @Description: #ANY# = #ANY_SYSTEM_WEB_UI_TRIPLET#.init^(#ANY1#, #ANY2#,
	 *               #ANY3#) => return DE(#ANY#) <- DE(#ANY1#) and return DE(#ANY#) <-
	 *               DE(#ANY2#) and return DE(#ANY#) <- DE(#ANY3#)
	 */
	@Override
	public List<Twin<Pair<IRExpression, AccessPath>>> matchBody(IRBlock body) {
		List<Twin<Pair<IRExpression, AccessPath>>> rmList = new ArrayList<Twin<Pair<IRExpression, AccessPath>>>();
		/**
		 * @Description: Find out the pattern
		 */
		MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
		// A new visitor per call keeps pairs from other bodies out; a block with no matching call
		// returns an empty list.
		body.accept(myNSTVisitorAdapter, null);
		List<Pair<IRExpression, IRExpression>> expressionPairList = myNSTVisitorAdapter.getExpressionPairList();
		for (Pair<IRExpression, IRExpression> expressionPair : expressionPairList) {
			IRExpression in = expressionPair.getLeft();
			IRExpression out = expressionPair.getRight();
			// The source is the whole argument through IDENTITY; the target is the instance under
			// the path the inherited helper builds from "path".
			Pair<IRExpression, AccessPath> inP = Pair.of(in, AccessPath.IDENTITY);
			Pair<IRExpression, AccessPath> outP = Pair.of(out, getFieldAccessAccessPath("path"));
			Twin<Pair<IRExpression, AccessPath>> rm = new Twin<Pair<IRExpression, AccessPath>>(inP, outP);
			rmList.add(rm);
		}

		return rmList;
	}

	public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {

		private List<Pair<IRExpression, IRExpression>> expressionPairList = new ArrayList<Pair<IRExpression, IRExpression>>();

		/**
		 * Returns the live list, so the caller sees every pair match added during accept.
		 */
		public List<Pair<IRExpression, IRExpression>> getExpressionPairList() {
			return expressionPairList;
		}

		private void match(IRFunCall funCall) {
			FunMeta funMeta = funCall.getPrimaryFunResolution();
			if (funMeta == null) {
				return;
			}
			String simpleName = funMeta.getSimpleName();
			if (!"init^".equals(simpleName)) {
				return;
			}
			TypeMeta typeMeta = funMeta.getEnclosingType();
			if (typeMeta == null) {
				return;
			}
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
			List<IRNodeAndTemp> realArglist = getTaintRealArglist(funCall);
			// Calls with fewer than three arguments are dropped entirely; at three or more, the
			// loop reads every argument, not only the first three.
			if (realArglist.size() < 3) {
				return;
			}

			// Example: with three arguments where the second has a null temp, two pairs are
			// recorded, for the first and third arguments, both with the same instance.
			for (IRNodeAndTemp irNodeAndTemp : realArglist) {
				if (irNodeAndTemp == null) {
					continue;
				}
				IRExpression arg = (IRExpression) irNodeAndTemp.getTempVar();
				if (arg == null) {
					continue;
				}
				expressionPairList.add(Pair.of(arg, thisArg));
			}
		}

		@Override
		public Object visit(IRFunCall nstFunCall, Object data) {
			// Matching comes before the inherited defaultVisit, and null is returned since results
			// collect in the list.
			match(nstFunCall);
			super.defaultVisit(nstFunCall, data);
			return null;
		}
	}

	@Override
	public String getRuleID() {
		return "AC65535B-8A15-4D36-8677-AC3FB414C2BB";
	}
}
