/*
 * Records taint transfers for "set_Second" calls on types whose supertypes match the Pair/Triplet
 * pattern. matchBody walks the block with a fresh MyNSTVisitorAdapter, and match keeps a call only
 * if its name, enclosing type, instance and first argument all resolve. The first argument's temp
 * is paired with the instance's temp, and matchBody turns each pair into a Twin from the whole
 * argument to the instance under the "path" access path.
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
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.Pair;

public class TransferStructuralMatchD1AE7DBF3DD845ED8FB8E67DCC1D72FA extends TransferStructuralMatch {

	/**
	 * Compiled once and shared; it is tested against the supertypes, so either of the two named
	 * types qualifies.
	 */
	private static Pattern pattern = Pattern.compile("System\\.Web\\.UI\\.(Triplet|Pair)");

	/**
	 * @Description: #ANY# = Pair|Triplet().set_Second(#ANY1#) => return DE(#ANY#)
	 *               <- DE(#ANY1#)
	 */
	@Override
	public List<Twin<Pair<IRExpression, AccessPath>>> matchBody(IRBlock body) {
		List<Twin<Pair<IRExpression, AccessPath>>> rmList = new ArrayList<Twin<Pair<IRExpression, AccessPath>>>();
		/**
		 * @Description: Find out the pattern
		 */
		MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
		// A new visitor per call keeps earlier pairs out; a block without matching calls returns
		// an empty list.
		body.accept(myNSTVisitorAdapter, null);
		List<Pair<IRExpression, IRExpression>> expressionPairList = myNSTVisitorAdapter.getExpressionPairList();
		for (Pair<IRExpression, IRExpression> expressionPair : expressionPairList) {
			IRExpression in = expressionPair.getLeft();
			IRExpression out = expressionPair.getRight();
			// IDENTITY takes the whole argument as source; the target uses the path the inherited
			// helper builds from "path".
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
			// Only this setter name is accepted, even though the type check also admits other
			// members of both types.
			if (!"set_Second".equals(simpleName)) {
				return;
			}
			TypeMeta typeMeta = funMeta.getEnclosingType();
			if (typeMeta == null) {
				return;
			}
			if (!superTypeMetasMatches(typeMeta, pattern)) {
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
			if (realArglist.isEmpty()) {
				return;
			}
			// Only the first argument counts; a null entry or a null temp ends the check with no
			// pair, so each call adds at most one.
			IRNodeAndTemp irNodeAndTemp = realArglist.get(0);
			if (irNodeAndTemp == null) {
				return;
			}
			IRExpression arg = (IRExpression) irNodeAndTemp.getTempVar();
			if (arg == null) {
				return;
			}
			expressionPairList.add(Pair.of(arg, thisArg));
		}

		@Override
		public Object visit(IRFunCall nstFunCall, Object data) {
			// Matching precedes the inherited defaultVisit, and null is returned since pairs
			// accumulate in the list.
			match(nstFunCall);
			super.defaultVisit(nstFunCall, data);
			return null;
		}
	}

	@Override
	public String getRuleID() {
		return "D1AE7DBF-3DD8-45ED-8FB8-E67DCC1D72FA";
	}
}
