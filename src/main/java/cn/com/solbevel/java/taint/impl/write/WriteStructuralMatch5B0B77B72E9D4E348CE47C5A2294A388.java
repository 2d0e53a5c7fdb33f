/*
 * Records the buffer passed to Read calls on types accepted as System.IO.Ports.SerialPort. The
 * inner visitor checks every function call while the block is walked and saves the first real
 * argument of each match. matchBody then pairs each saved argument with AccessPath.IDENTITY,
 * keeping visit order and any duplicates.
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

public class WriteStructuralMatch5B0B77B72E9D4E348CE47C5A2294A388 extends WriteStructuralMatch {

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
		return "5B0B77B7-2E9D-4E34-8CE4-7C5A2294A388";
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
			// Unlike the other checks, a name mismatch falls out of this if rather than returning
			// early. The effect is the same, since nothing is recorded.
			if(simpleName != null && "Read".equals(simpleName)){
				TypeMeta enclosingType = funMeta.getEnclosingType();
				if(enclosingType==null) return;
				if( !superTypeMetasContains(enclosingType, "System.IO.Ports.SerialPort")) return;
				
				List<IRExpression> realArglist = getRealArglist(funCall);
				// Only the first argument is taken. For a call like port.Read(buf, 0, n) the match
				// is buf, and the offset and count are ignored. A Read with no real arguments is
				// skipped here.
				if(realArglist.isEmpty()) return;
				IRExpression irExpression = realArglist.get(0);
				
				if(irExpression==null) return;
				
				expressionList.add(irExpression);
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
