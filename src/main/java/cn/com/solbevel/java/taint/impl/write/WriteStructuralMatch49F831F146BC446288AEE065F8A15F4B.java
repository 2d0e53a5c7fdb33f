/*
 * Marks JsonSerializerSettings objects whose TypeNameHandling setter is called with one of the
 * listed field values. The inner visitor checks every function call during the walk of the block
 * and records the receiver expression of each match. matchBody then pairs each recorded receiver
 * with AccessPath.IDENTITY in visit order. A call that fails any check adds nothing, and repeated
 * matching calls on the same object add one entry each.
 */
package cn.com.solbevel.java.taint.impl.write;

import cn.com.solbevel.java.taint.WriteStructuralMatch;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRBlock;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFieldAccess;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.model.AccessPath;
import cn.com.solbevel.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Newtonsoft.Json Unsafe JSON serialization
 */
public class WriteStructuralMatch49F831F146BC446288AEE065F8A15F4B extends WriteStructuralMatch {

	@Override
	public List<Pair<IRExpression, AccessPath>> matchBody(IRBlock body) {
		
		List<Pair<IRExpression, AccessPath>> cleanseStructuralMatchList = new ArrayList<>();
		
		MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
		
		body.accept(myNSTVisitorAdapter, null);
		
		List<IRExpression> expressionList = myNSTVisitorAdapter.getExpressionList();
		
		for(IRExpression expression:expressionList){
			Pair<IRExpression, AccessPath> cleanseStructuralMatch = Pair.of(expression, AccessPath.IDENTITY);
			cleanseStructuralMatchList.add(cleanseStructuralMatch);
		}
		
		return cleanseStructuralMatchList;
	}



	@Override
	public String getRuleID() {
		return "49F831F1-46BC-4462-88AE-E065F8A15F4B";
	}
	
	
	public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object,Object>{
		
		private List<IRExpression> expressionList = new ArrayList<>();
		
		public List<IRExpression> getExpressionList(){
			return expressionList;
		}
		
		private void match(IRFunCall funCall){
			
			FunMeta funMeta = funCall.getPrimaryFunResolution();
			if( funMeta == null ) return;
			String simpleName = funMeta.getSimpleName();
			// Only the setter accessor name passes, and any other function name ends the check.
			if(simpleName==null || !"set_TypeNameHandling".equals(simpleName) ) return;
			
			TypeMeta enclosingType = funMeta.getEnclosingType();
			if(enclosingType==null) return;
			
			if(! superTypeMetasContains(enclosingType, "Newtonsoft.Json.JsonSerializerSettings")) return;
			
			List<IRExpression> realArglist = getRealArglist(funCall);
			if(realArglist.isEmpty()) return;
			IRExpression irExpression = realArglist.get(0);
			
			// Only a field access is accepted as the first argument. A value held in a local
			// variable or returned by a call is never matched.
			if(irExpression == null || !(irExpression instanceof IRFieldAccess)) return;
			
			String fieldName = ((IRFieldAccess) irExpression).getName();
			// String.matches needs the whole name to fit. TypeNameHandling.All gives All and
			// matches, while None or a name such as AllTypes does not. The field's declaring type
			// is not checked.
			if(StringUtil.isEmpty(fieldName) || !fieldName.matches("Auto|Objects|Arrays|All")) return;
			
			IRExpression instance = getFunCallInstance(funCall);
			if(instance==null) return;
			
			expressionList.add(instance);
		}
		
		@Override
		public Object visit(IRFunCall funCall, Object data) {
			match(funCall);
			super.defaultVisit(funCall, data);
			return null;
		}
	}

}
