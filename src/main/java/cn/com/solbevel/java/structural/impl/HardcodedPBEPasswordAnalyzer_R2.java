/*
 * Reports constructor calls on Rfc2898DeriveBytes or a subtype whose first argument has a constant
 * value other than null or empty. matchBodyIRNode walks one function declaration with a new
 * visitor. The visitor's call hook passes every call to matchFunCall, which keeps the passing ones
 * in visit order before the inherited default visit runs.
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

public class HardcodedPBEPasswordAnalyzer_R2 extends StructuralMatch {

	private class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {
		public List<IRFunCall> getFunCallList() {
			return funCallList;
		}

		/**
		 * Collects the calls accepted during one traversal; matchBodyIRNode returns this list.
		 */
		private List<IRFunCall> funCallList = new ArrayList<>();

		@Override
		public Object visit(IRFunCall irFunCall, Object data) {
			matchFunCall(irFunCall);
			super.defaultVisit(irFunCall, data);
			return null;
		}

		/**
		 * Ex: new Rfc2898DeriveBytes(password, salt);
		 */
		private void matchFunCall(IRFunCall irFunCall) {
			if (irFunCall == null) {
				return;
			}
			FunMeta primaryFunResolution = irFunCall.getPrimaryFunResolution();
			if (primaryFunResolution == null) {
				return;
			}
			// Only constructors, or functions whose simple name is init^, are examined further.
			if (!primaryFunResolution.isConstructor() && !"init^".equals(primaryFunResolution.getSimpleName())) {
				return;
			}
			TypeMeta enclosingType = primaryFunResolution.getEnclosingType();
			// 构造函数所在类是Rfc2898DeriveBytes或其子类
			if (!superTypeMetasContains(enclosingType, "System.Security.Cryptography.Rfc2898DeriveBytes")) {
				return;
			}
			// 取出构造函数的参数
			List<IRExpression> funCallArgList = getRealArglist(irFunCall);
			// Only index 0 is inspected. For example, a call with a password and a salt is judged
			// by the password expression alone.
			if (funCallArgList.isEmpty()) {
				return;
			}
			IRExpression firstArgNode = funCallArgList.get(0);
			ConstantValue constantValue = firstArgNode.getConstantValue();
			// A first argument lacking a constant value is not reported.
			if (constantValue == null) {
				return;
			}
			// 参数为null或空常量时跳过
			if (constantValue.matchesValueFromRule("null") || constantValue.matchesValueFromRule("")) {
				return;
			}
			funCallList.add(irFunCall);
		}
	}

	@Override
	public List<? extends IRNode> matchBodyIRNode(IRFunDecl irFunDecl) {
		// A fresh visitor per function keeps results from different functions apart.
		MyNSTVisitorAdapter visitorAdapter = new MyNSTVisitorAdapter();
		irFunDecl.accept(visitorAdapter, null);
		return visitorAdapter.getFunCallList();
	}

	@Override
	public String getRuleID() {
		return "48D35881-6702-4633-B418-E5C69E299F30";
	}

}
