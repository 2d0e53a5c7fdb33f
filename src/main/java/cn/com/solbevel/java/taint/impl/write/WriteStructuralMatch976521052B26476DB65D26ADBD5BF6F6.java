/*
 * Records the buffer passed to Unprotect calls whose enclosing type is named exactly
 * System.Security.Cryptography.ProtectedMemory. The inner visitor checks every function call while
 * the block is walked and saves the first real argument of each match. matchBody then pairs each
 * saved argument with AccessPath.IDENTITY in visit order.
 */
package cn.com.solbevel.java.taint.impl.write;

import cn.com.solbevel.java.taint.WriteStructuralMatch;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRBlock;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.model.AccessPath;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

public class WriteStructuralMatch976521052B26476DB65D26ADBD5BF6F6 extends WriteStructuralMatch {

	@Override
	public List<Pair<IRExpression, AccessPath>> matchBody(IRBlock body) {
		
		List<Pair<IRExpression, AccessPath>> cleanseStructuralMatchList = new ArrayList<>();
		MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
		body.accept(myNSTVisitorAdapter, null);
		List<IRExpression> expressionList = myNSTVisitorAdapter.getExpressionList();
		for(IRExpression expression : expressionList){
			Pair<IRExpression, AccessPath> cleanseStructuralMatch = Pair.of(expression, AccessPath.IDENTITY);
			cleanseStructuralMatchList.add(cleanseStructuralMatch);
		}
		return cleanseStructuralMatchList;
	}

	@Override
	public String getRuleID() {
		return "97652105-2B26-476D-B65D-26ADBD5BF6F6";
	}
	
	
	public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object,Object>{
		
		private List<IRExpression> expressionList = new ArrayList<>();
		
		public List<IRExpression> getExpressionList(){
			return expressionList;
		}
		
		/**
		 * Any failed step returns without recording. A call with no resolved function, no
		 * enclosing type, another type name or no arguments contributes nothing.
		 */
		private void match(IRFunCall funCall){
			
			FunMeta funMeta = funCall.getPrimaryFunResolution();
			if(funMeta==null) return;
			String simpleName = funMeta.getSimpleName();
			if(simpleName != null && "Unprotect".equals(simpleName)){
				TypeMeta enclosingType = funMeta.getEnclosingType();
				if(enclosingType==null) return;
				// exact type match only, subtypes are not considered
				if( !"System.Security.Cryptography.ProtectedMemory".equals(getTypeMetaName(enclosingType))) return;
				
				List<IRExpression> realArglist = getRealArglist(funCall);
				if(realArglist.isEmpty()) return;
				// Only the first argument is kept. In ProtectedMemory.Unprotect(data, scope) the
				// match is data, and the scope argument is ignored.
				IRExpression irExpression = realArglist.get(0);
				if(irExpression==null) return;
				
				expressionList.add(irExpression);
			}
		}
		
		@Override
		public Object visit(IRFunCall funCall, Object data) {
			// match runs on the call itself before defaultVisit continues the walk from it, so the
			// call is checked ahead of anything visited through it.
			match(funCall);
			super.defaultVisit(funCall, data);
			return null;
		}
	}

}
