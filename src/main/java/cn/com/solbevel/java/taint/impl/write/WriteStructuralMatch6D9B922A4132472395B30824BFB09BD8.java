/*
 * Marks DataContractSerializer objects that are constructed with a DataContractResolver argument.
 * The inner visitor checks every function call during the walk. For a constructor call on an
 * accepted serializer type, each real argument's written type is tested, and every passing
 * argument adds the call's instance expression. matchBody then pairs each recorded instance with
 * AccessPath.IDENTITY.
 */
package cn.com.solbevel.java.taint.impl.write;

import cn.com.solbevel.java.taint.WriteStructuralMatch;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRBlock;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.model.AccessPath;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Deserialization of user input
 */
public class WriteStructuralMatch6D9B922A4132472395B30824BFB09BD8 extends WriteStructuralMatch {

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
		return "6D9B922A-4132-4723-95B3-0824BFB09BD8";
	}
	
	
	public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object,Object>{
		
		private List<IRExpression> expressionList = new ArrayList<>();
		
		public List<IRExpression> getExpressionList(){
			return expressionList;
		}
		
		private void match(IRFunCall funCall){
			
			FunMeta funMeta = funCall.getPrimaryFunResolution();
			if(funMeta == null) return;
			String simpleName = funMeta.getSimpleName();
			// A call counts as construction either by the init^ name or by isConstructor, so
			// either form of constructor resolution is accepted.
			if(simpleName != null && ("init^".equals(simpleName) || funMeta.isConstructor()) ){
				TypeMeta enclosingType = funMeta.getEnclosingType();
				if(enclosingType==null) return;
				if( !superTypeMetasContains(enclosingType, "System.Runtime.Serialization.DataContractSerializer")) return;
				
				List<IRExpression> realArglist = getRealArglist(funCall);
				if(realArglist.isEmpty()) return;
				
				
				// The loop does not stop at the first hit. A constructor given two resolver-typed
				// arguments records the same instance twice.
				for(IRExpression expression : realArglist){
					// Only the type as written is checked. An argument declared with an unrelated
					// type, or with no known type or type meta, is skipped rather than ending the
					// scan.
					Type type = expression.getTypeAsWritten();
					if(type == null) continue;
					TypeMeta typeMeta = type.getTypeMeta();
					if(typeMeta == null) continue;
					if( !superTypeMetasContains(typeMeta, "System.Runtime.Serialization.DataContractResolver")) continue;
					
					IRExpression instance = getFunCallInstance(funCall);
					if(instance==null) continue;
					
					expressionList.add(instance);
					
				}
				
			}
		}
		
		@Override
		public Object visit(IRFunCall funCall, Object data) {
			match(funCall);
			super.defaultVisit(funCall, data);
			return null;
		}
	}

}
