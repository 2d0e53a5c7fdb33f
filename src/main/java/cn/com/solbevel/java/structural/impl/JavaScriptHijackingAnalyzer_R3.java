/*
 * Reports return statements whose returned expression has System.Web.Mvc.JsonResult among its
 * supertypes, inside functions annotated with HttpGetAttribute or having no annotation that
 * matches the HTTP verb pattern. A fresh visitor walks one function, runs match on each return
 * statement, then descends with the default visit.
 */
package cn.com.solbevel.java.structural.impl;

import cn.com.solbevel.java.structural.StructuralMatch;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.nodes.IRReturnStmt;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class JavaScriptHijackingAnalyzer_R3 extends StructuralMatch {

	@Override
	public List<? extends IRNode> matchBodyIRNode(IRFunDecl irFunDecl) {
		MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
		irFunDecl.accept(myNSTVisitorAdapter, null);
		return myNSTVisitorAdapter.getReturnStmts();
	}

	@Override
	public String getRuleID() {
		return "D851243A-B14B-4A11-8FA3-CF888FAE696D";
	}

	/**
	 * Matches qualified names such as System.Web.Mvc.AcceptVerbsAttribute,
	 * System.Web.Mvc.HttpPostAttribute and System.Web.Mvc.HttpGetAttribute; compiled once and
	 * shared by all visitors.
	 */
	private final static Pattern ATTRIBUTE = Pattern
			.compile("System\\.Web\\.Mvc\\.(AcceptVerbs|Http.*)Attribute");

	public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {

		private List<IRReturnStmt> returnStmts = new ArrayList<IRReturnStmt>();

		public List<IRReturnStmt> getReturnStmts() {
			return returnStmts;
		}

		private void match(IRReturnStmt returnStmt) {
			if (returnStmt == null) {
				return;
			}
			IRExpression expr = returnStmt.getExpression();
			if (expr == null) {
				return;
			}
			IRFunDecl irFunDecl = returnStmt.getEnclosingFunDecl();
			if (irFunDecl == null) {
				return;
			}
			FunMeta funMeta = irFunDecl.getMetaData();
			Type type = expr.getTypeAsWritten();
			if (type == null) {
				return;
			}
			TypeMeta typeMeta = type.getTypeMeta();
			// Uses the supertype check rather than an exact name, so JsonResult subclasses also
			// qualify.
			if (!superTypeMetasContains(typeMeta, "System.Web.Mvc.JsonResult")) {
				return;
			}
			// HttpGet标注，或没有任何HTTP谓词标注
			if (funMetaAnnotationsContains(funMeta, "System.Web.Mvc.HttpGetAttribute")
					|| !funMetaAnnotationsMatches(funMeta, ATTRIBUTE)) {
				returnStmts.add(returnStmt);
			}
		}

		@Override
		public Object visit(IRReturnStmt returnStmt, Object data) {
			match(returnStmt);
			super.defaultVisit(returnStmt, data);
			return null;
		}
	}

}
