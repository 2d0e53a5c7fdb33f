/*
 * Scans a function body for set_First calls on types whose supertypes match System.Web.UI.Triplet
 * or System.Web.UI.Pair. Each such call is reported as flow from its first real argument into the
 * call's instance. The inner visitor walks the IR, collects (argument, instance) expression pairs,
 * and holds them in its own list. matchBody builds a new visitor for each body and turns every
 * pair into a Twin of (expression, access path). For example, x.set_First(a) yields (a, IDENTITY)
 * → (x, field path built from "path").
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

//id = 845A5AB6-CA29-4ED9-A23D-A53261C95BA8
public class TransferStructuralMatch845A5AB6CA294ED9A23DA53261C95BA8 extends TransferStructuralMatch {
	/**
	 * The dots are escaped, so they match only literal dots in the two type names.
	 */
	private static Pattern pattern = Pattern.compile("System\\.Web\\.UI\\.(Triplet|Pair)");
	public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object,Object> {
		/**
		 * match fills this list as the walk goes. Left is the argument expression and right is the
		 * instance temp.
		 */
		private List<Pair<IRExpression, IRExpression>> expressionPairList = new ArrayList<>();
		
		public List<Pair<IRExpression, IRExpression>> getExpressionPairList() {
			return expressionPairList;
		}
		/**
		 * Each guard returns before the add, so a call that lacks a resolution, a matching type,
		 * an instance temp, a first argument or that argument's temp records nothing.
		 */
		private void match(IRFunCall funCall){
			FunMeta funMeta = funCall.getPrimaryFunResolution();
			if(funMeta == null)
				return;
			String name = funMeta.getSimpleName();
			// The constant comes first in equals, so a null name fails the check instead of
			// throwing.
			if(!"set_First".equals(name))
				return;
			TypeMeta typeMeta = funMeta.getEnclosingType();
			if(typeMeta == null)
				return;
			if(!superTypeMetasMatches(typeMeta, pattern))
				return;
			IRNodeAndTemp nodeAndTemp = getTaintFunCallInstance(funCall);
			if(nodeAndTemp == null)
				return;
			IRExpression thisArg = (IRExpression) nodeAndTemp.getTempVar();
			if(thisArg == null)
				return;
			List<IRNodeAndTemp> realArglist = getTaintRealArglist(funCall);
			if(realArglist.isEmpty())
				return;
			// Only argument 0 is used, and any later arguments are ignored.
			IRNodeAndTemp irNodeAndTemp = realArglist.get(0);
			if(irNodeAndTemp == null)
				return;
			IRExpression arg = (IRExpression) irNodeAndTemp.getTempVar();
			if(arg == null)
				return;
			// The order is argument then instance, and matchBody reads the left side as input and
			// the right side as output.
			expressionPairList.add(Pair.of(arg, thisArg));
		}
		
		@Override
		public Object visit(IRFunCall nstFunCall, Object data) {
			match(nstFunCall);
			// The match runs before defaultVisit continues the traversal. The null return value is
			// unused because results are stored in expressionPairList.
			super.defaultVisit(nstFunCall, data);
			return null;
		}
	}
	@Override
	public List<Twin<Pair<IRExpression, AccessPath>>> matchBody(IRBlock body) {
		List<Twin<Pair<IRExpression, AccessPath>>> rmList = new ArrayList<>();
		MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
		// The data argument is null because visit only forwards it to defaultVisit.
		body.accept(myNSTVisitorAdapter, null);
		List<Pair<IRExpression, IRExpression>> expressionPairList = myNSTVisitorAdapter.getExpressionPairList();
		for(Pair<IRExpression, IRExpression> expressionPair : expressionPairList) {
			IRExpression in = expressionPair.getLeft();
			IRExpression out = expressionPair.getRight();
			
			// The whole argument value (IDENTITY) flows into the instance at the field path that
			// getFieldAccessAccessPath builds from "path".
			Pair<IRExpression, AccessPath> inP = Pair.of(in, AccessPath.IDENTITY);
			Pair<IRExpression, AccessPath> outP = Pair.of(out, getFieldAccessAccessPath("path"));
			Twin<Pair<IRExpression, AccessPath>> rm = new Twin<>(inP, outP);
			rmList.add(rm);
		}
		
		return rmList;
	}

	
	@Override
	public String getRuleID() {
		return "845A5AB6-CA29-4ED9-A23D-A53261C95BA8";
	}
	
}
