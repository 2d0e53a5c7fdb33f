/*
 * Reports calls named Remove whose first real argument has a constant value matching
 * X-Content-Type-Options, anywhere in a function body. matchBodyIRNode gives each declaration a
 * fresh visitor and returns the calls it gathered. The visitor tests each call before recursing
 * into its children. Only the call's name is compared, not the receiver's type, and arguments
 * after the first are ignored.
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

public class MIMESniffingAnalyzer_R3 extends StructuralMatch {
	@Override
	public String getRuleID() {
		return "D43BF8C4-018B-422A-8725-20A94F9A82A4";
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
			// The comparison is exact and case-sensitive, and a null name fails here without
			// throwing because the literal is the receiver of equals.
			if(! "Remove".equals(irFunCall.getName()) )
				return;
			List<IRExpression> realArglist = getRealArglist(irFunCall);
			if(realArglist.isEmpty())
				return;
			ConstantValue constantValue = realArglist.get(0).getConstantValue();
			// An argument without a constant value is skipped, so the header name must be known as
			// a constant to be reported.
			if(constantValue == null)
				return;
			if(!constantValue.matchesValueFromRule("X-Content-Type-Options"))
				return;
			funCallList.add(irFunCall);
		}

		
	}
	
	@Override
	public List<? extends IRNode> matchBodyIRNode(IRFunDecl funDecl) {
		MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
		funDecl.accept(myNSTVisitorAdapter, null);
		return myNSTVisitorAdapter.getFunDeclList();
	}

}
