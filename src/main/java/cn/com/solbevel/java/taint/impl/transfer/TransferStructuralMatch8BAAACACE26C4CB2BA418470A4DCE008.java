/*
 * Finds "init^" calls on types whose supertypes match the Pair/Triplet pattern and turns each one
 * into taint transfer records. matchBody runs a fresh MyNSTVisitorAdapter over the block, and
 * match checks each IRFunCall's resolved name, enclosing type and instance. It records an
 * (argument, instance) pair for each of the first two usable arguments, and matchBody wraps every
 * pair as a Twin from the argument's whole value to the instance under the "path" access path.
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

public class TransferStructuralMatch8BAAACACE26C4CB2BA418470A4DCE008 extends TransferStructuralMatch {

	/**
	 * Compiled once and shared by all instances; it is tested against the enclosing type's
	 * supertypes, so either of the two named types qualifies.
	 */
	private static Pattern pattern = Pattern.compile("System\\.Web\\.UI\\.(Triplet|Pair)");

	/**
	 * @Description: #ANY# = #ANY#.init^(#ANY1#, #ANY2#) => return DE(#ANY#) <-
	 *               DE(#ANY1#) and return DE(#ANY#) <- DE(#ANY2#)
	 */
	@Override
	public List<Twin<Pair<IRExpression, AccessPath>>> matchBody(IRBlock body) {
		List<Twin<Pair<IRExpression, AccessPath>>> rmList = new ArrayList<Twin<Pair<IRExpression, AccessPath>>>();
		/**
		 * @Description: Find out the pattern
		 */
		MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
		// A new visitor per call keeps pairs from earlier bodies out of this result; a block with
		// no matching call returns an empty list.
		body.accept(myNSTVisitorAdapter, null);
		List<Pair<IRExpression, IRExpression>> expressionPairList = myNSTVisitorAdapter.getExpressionPairList();
		for (Pair<IRExpression, IRExpression> expressionPair : expressionPairList) {
			IRExpression in = expressionPair.getLeft();
			IRExpression out = expressionPair.getRight();
			// IDENTITY makes the whole argument the source, while the target carries the access
			// path the inherited helper builds from "path".
			Pair<IRExpression, AccessPath> inP = Pair.of(in, AccessPath.IDENTITY);
			Pair<IRExpression, AccessPath> outP = Pair.of(out, getFieldAccessAccessPath("path"));
			Twin<Pair<IRExpression, AccessPath>> rm = new Twin<Pair<IRExpression, AccessPath>>(inP, outP);
			rmList.add(rm);
		}

		return rmList;
	}

	public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {

		/**
		 * Filled by match in visit order; the left side is the argument temp and the right side is
		 * the instance temp.
		 */
		private List<Pair<IRExpression, IRExpression>> expressionPairList = new ArrayList<Pair<IRExpression, IRExpression>>();

		public List<Pair<IRExpression, IRExpression>> getExpressionPairList() {
			return expressionPairList;
		}

		/**
		 * A missing resolution, another name, a null type or instance, or fewer than two arguments
		 * ends the check with nothing recorded.
		 */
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
			if (realArglist.size() < 2) {
				return;
			}

			// Only the first two arguments are read, so a three-argument call records two pairs
			// and drops its third; a null entry or temp skips just that argument.
			for (IRNodeAndTemp irNodeAndTemp : realArglist.subList(0, 2)) {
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
			// match runs before the inherited defaultVisit takes the node, and null is returned
			// because results live in the list.
			match(nstFunCall);
			super.defaultVisit(nstFunCall, data);
			return null;
		}
	}

	@Override
	public String getRuleID() {
		return "8BAAACAC-E26C-4CB2-BA41-8470A4DCE008";
	}
}
