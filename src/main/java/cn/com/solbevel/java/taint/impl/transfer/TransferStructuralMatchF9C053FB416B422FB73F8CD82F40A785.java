/*
 * Finds calls whose resolved function is get_Keys on a type accepted as
 * System.Collections.Hashtable, and turns each one into a taint-transfer pair from a
 * receiver-related temp to the call result. matchBody hands a fresh inner visitor to the block.
 * The visitor's match fills its list during the walk. matchBody then wraps every recorded pair in
 * a Twin with identity access paths on both sides. The list is read only after accept returns, so
 * it holds the matches for the whole body.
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

public class TransferStructuralMatchF9C053FB416B422FB73F8CD82F40A785 extends TransferStructuralMatch {

	@Override
	public List<Twin<Pair<IRExpression, AccessPath>>> matchBody(IRBlock body) {
		List<Twin<Pair<IRExpression, AccessPath>>> rmList = new ArrayList<>();
		
		MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
		body.accept(myNSTVisitorAdapter,  null);
		List<Pair<IRExpression, IRFunCall>> expressionPairList = myNSTVisitorAdapter.getExpressionPairList();
		
		
		for(Pair<IRExpression, IRFunCall> expressionPair:expressionPairList){
			IRExpression in = expressionPair.getLeft();
			IRFunCall out = expressionPair.getRight();
			
			// Both sides use AccessPath.IDENTITY, so taint moves between the whole expressions
			// rather than a field inside them. The Twin keeps the source first and the call
			// second.
			Pair<IRExpression, AccessPath> inP = Pair.of(in, AccessPath.IDENTITY);
			Pair<IRExpression, AccessPath> outP = Pair.of(out, AccessPath.IDENTITY);
			
			Twin<Pair<IRExpression, AccessPath>> rm = new Twin<>(inP, outP);
			
			rmList.add(rm);
		}

		return rmList;
	}
	
	@Override
	public String getRuleID() {
		return "F9C053FB-416B-422F-B73F-8CD82F40A785";
	}
	
	public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object,Object>{
		
		private List<Pair<IRExpression, IRFunCall>> expressionPairList = new ArrayList<>();
		
		public List<Pair<IRExpression, IRFunCall>> getExpressionPairList(){
			return expressionPairList;
		}
		
		/**
		 * Each early return drops the call without recording anything. A call with no resolved
		 * function, another name, or an enclosing type that is not accepted adds nothing.
		 */
		private void match(IRFunCall funCall){
			
			FunMeta funMeta = funCall.getPrimaryFunResolution();
			if(funMeta==null) return;
			String simpleName = funMeta.getSimpleName();
			if( !"get_Keys".equals(simpleName)) return;
			TypeMeta typeMeta = funMeta.getEnclosingType();
			if( !superTypeMetasContains(typeMeta, "System.Collections.Hashtable")) return;
			
			IRNodeAndTemp irNodeAndTemp = getTaintFunCallInstance(funCall);
			if(irNodeAndTemp==null) return;
			
			// A null temp var passes the cast and is then skipped, so only calls with a temp from
			// getTaintFunCallInstance produce a pair.
			IRExpression secondArg = (IRExpression) irNodeAndTemp.getTempVar();
			if(secondArg==null) return;
			
			
			expressionPairList.add(Pair.of(secondArg, funCall));
		}
		
		@Override
		public Object visit(IRFunCall nstFunCall, Object data) {
			match(nstFunCall);
			super.defaultVisit(nstFunCall, data);
			return null;
		}
		
		
	}
}
