/*
 * Reports calls to the Json method declared on System.Web.Mvc.Controller made inside functions
 * annotated with HttpGetAttribute. A fresh visitor walks one function; each call node is tested
 * against its enclosing function's annotations and its resolved callee, then passed on to the base
 * visit.
 */
package cn.com.solbevel.java.structural.impl;

import cn.com.solbevel.java.structural.StructuralMatch;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.metadata.FunMeta;

import java.util.ArrayList;
import java.util.List;

public class JavaScriptHijackingAnalyzer_R2 extends StructuralMatch {

	@Override
	public List<? extends IRNode> matchBodyIRNode(IRFunDecl irFunDecl) {
		MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
		irFunDecl.accept(myNSTVisitorAdapter, null);
		return myNSTVisitorAdapter.getFunDeclList();
	}

	@Override
	public String getRuleID(){
		return "C14543FF-280E-4E9B-B423-1461EB29C7F3";
	}
	public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {
		private List<IRFunCall> funDeclList = new ArrayList<IRFunCall>();

		public List<IRFunCall> getFunDeclList() {
			return funDeclList;
		}

		@Override
		public Object visit(IRFunCall node, Object data) {
			IRFunDecl irFunDecl = node.getEnclosingFunDecl();
			FunMeta funMeta = irFunDecl.getMetaData();
			// The annotation test uses the function enclosing the call, so a call anywhere in an
			// HttpGet action body counts.
			if (funMetaAnnotationsContains(funMeta, "System.Web.Mvc.HttpGetAttribute")) {
				FunMeta calleeFunMeta = node.getPrimaryFunResolution();
				// An unresolved callee is skipped; the callee's enclosing type must be Controller
				// itself by unique name.
				if (calleeFunMeta != null && calleeFunMeta.getSimpleName().equals("Json") && calleeFunMeta.getEnclosingType().getUniqueName()
						.equals("System.Web.Mvc.Controller")) {
					funDeclList.add(node);
				}
			}
			super.visit(node, data);
			return null;
		}
	}
}
