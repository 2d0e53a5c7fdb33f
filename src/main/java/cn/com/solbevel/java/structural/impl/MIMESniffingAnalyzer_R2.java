/*
 * Reports calls anywhere in a function body whose first real argument has a constant matching
 * X-Content-Type-Options and whose second has a constant that does not match nosniff.
 * matchBodyIRNode walks each declaration with a fresh visitor and returns what it collected. The
 * visitor tests each call before recursing into it, so calls nested in arguments are examined as
 * well.
 */
package cn.com.solbevel.java.structural.impl;

import cn.com.solbevel.java.structural.StructuralMatch;
import cn.com.solbevel.scan.analyzer.constants.ConstantValue;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRNode;

import java.util.ArrayList;
import java.util.List;

public class MIMESniffingAnalyzer_R2 extends StructuralMatch {
	@Override
	public String getRuleID() {
		return "24E0513D-5499-44A9-9F68-5ADCA7C0BF63";
	}

	private class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {
		private List<IRFunCall> funCallList = new ArrayList<IRFunCall>();

		public List<IRFunCall> getFunDeclList() {
			return funCallList;
		}

		@Override
		public Object visit(IRFunCall irFunCall, Object data) {
			matchIRFunCall(irFunCall);
			super.defaultVisit(irFunCall,data);
			return null;
		}

		private void matchIRFunCall(IRFunCall irFunCall) {
			if(irFunCall == null)
				return;
			List<IRExpression> realArglist = getRealArglist(irFunCall);
			// Calls with fewer than two real arguments are skipped, and any arguments after the
			// second are ignored.
			if(realArglist.size() < 2)
				return;
			ConstantValue constantValue = realArglist.get(0).getConstantValue();
			// A first argument with no constant value cannot be compared against the rule value,
			// so the call is skipped.
			if(constantValue == null)
				return;
			if(!constantValue.matchesValueFromRule("X-Content-Type-Options"))
				return;
			ConstantValue constantValue2 = realArglist.get(1).getConstantValue();
			// A second argument without a constant value is skipped too, so only a constant header
			// value that fails the nosniff match is recorded.
			if(constantValue2 == null)
				return;
			if(constantValue2.matchesValueFromRule("nosniff"))
				return;
			funCallList.add(irFunCall);
		}

		
	}
	
	@Override
	public List<? extends IRNode> matchBodyIRNode(IRFunDecl funDecl) {
		MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
		// A new visitor per declaration keeps recorded calls from carrying over from one
		// declaration to the next.
		funDecl.accept(myNSTVisitorAdapter, null);
		return myNSTVisitorAdapter.getFunDeclList();
	}

}
