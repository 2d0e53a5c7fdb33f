/*
 * Reports calls inside an Application_BeginRequest method whose enclosing type has
 * System.Web.HttpApplication or System.Web.IHttpModule among its supertypes. matchBodyIRNode
 * checks this first and only then walks the declaration with a fresh visitor, so any other method
 * gets an empty list. The visitor records a call with no real arguments, or one with exactly two
 * arguments whose first constant differs from X-Content-Type-Options and whose second differs from
 * nosniff. It recurses into every call it sees.
 */
package cn.com.solbevel.java.structural.impl;

import cn.com.solbevel.java.structural.StructuralMatch;
import cn.com.solbevel.scan.analyzer.constants.ConstantValue;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.TypeMeta;

import java.util.ArrayList;
import java.util.List;

public class MIMESniffingAnalyzer_R1 extends StructuralMatch {
	public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {
		private List<IRFunCall> funCallList = new ArrayList<IRFunCall>();

		public List<IRFunCall> getFunDeclList() {
			return funCallList;
		}

		@Override
		public Object visit(IRFunCall funCall, Object data) {
			if(funCall == null)
				return null;
			List<IRExpression> realArglist = getRealArglist(funCall);
			// A call with zero real arguments is recorded outright, and its children are still
			// visited before the early return.
			if(realArglist.size()==0){
				funCallList.add(funCall);
				super.defaultVisit(funCall, data);
				return null;
			}
			ConstantValue constantValue = realArglist.get(0).getConstantValue();
			// For example ("Cache-Control", "no-cache") fails both comparisons and is recorded,
			// while calls with one or three arguments skip this branch and are never recorded.
			if(realArglist.size()==2 && 
					!constantValueEquals(constantValue, "X-Content-Type-Options") &&
					!constantValueEquals(realArglist.get(1).getConstantValue(), "nosniff")){
				funCallList.add(funCall);
				super.defaultVisit(funCall, data);
				return null;
			}
			super.defaultVisit(funCall, data);
			return null;
		}
		
	}
	
	@Override
	public List<? extends IRNode> matchBodyIRNode(IRFunDecl funDecl) {
		MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
		FunMeta funResolution = funDecl.getMetaData();
		TypeMeta enclosingType = funResolution.getEnclosingType();
		if(funResolution.getSimpleName().equals("Application_BeginRequest") && 
				(superTypeMetasContains(enclosingType, "System.Web.HttpApplication") || superTypeMetasContains(enclosingType, "System.Web.IHttpModule"))){
			funDecl.accept(myNSTVisitorAdapter, null);
		}
		// If the handler check failed the visitor never ran, so this is an empty list rather than
		// null.
		return myNSTVisitorAdapter.getFunDeclList();
	}


	@Override
	public String getRuleID() {
		return "C56AE3F1-EB7C-4556-AEBA-20D34729267B";
	}


}
