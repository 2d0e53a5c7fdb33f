/*
 * Reports constructor calls on PasswordDeriveBytes or a subtype whose first argument has a
 * constant value other than null or empty. matchBodyIRNode walks one function declaration with a
 * new visitor. Its call hook sends every call through matchFunCall, which appends passing calls in
 * visit order before the inherited default visit runs.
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

public class HardcodedPBEPasswordAnalyzer_R1 extends StructuralMatch{

	private class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object>{
		public List<IRFunCall> getFunCallList() {
			return funCallList;
		}

		/**
		 * Filled during one traversal and handed back unchanged by matchBodyIRNode.
		 */
		private List<IRFunCall> funCallList = new ArrayList<>();

		@Override
		public Object visit(IRFunCall irFunCall, Object data) {
			matchFunCall(irFunCall);
			super.defaultVisit(irFunCall, data);
			return null;
		}

		/**
		 * Ex:
		 * new PasswordDeriveBytes("xxxx",byte[]);
		 */
		private void matchFunCall(IRFunCall irFunCall) {
			if (irFunCall == null) {
				return;
			}
			FunMeta primaryFunResolution = irFunCall.getPrimaryFunResolution();
			if (primaryFunResolution == null) {
				return;
			}
			// Only constructors, or functions whose simple name is init^, continue; other calls
			// are left alone.
			if(!primaryFunResolution.isConstructor() && !"init^".equals(primaryFunResolution.getSimpleName())) {
				return;
			}
			TypeMeta enclosingType = primaryFunResolution.getEnclosingType();
			// 构造函数所在类是PasswordDeriveBytes或其子类
			if(!superTypeMetasContains(enclosingType, "System.Security.Cryptography.PasswordDeriveBytes")) {
				return;
			}
			// 取出构造函数的参数
			List<IRExpression> funCallArgList = getRealArglist(irFunCall);
			// The first real argument is the only one checked, so a call without arguments is
			// skipped. For example, with two arguments only index 0 is read.
			if (funCallArgList.isEmpty()) {
				return;
			}
			IRExpression firstArgNode = funCallArgList.get(0);
			ConstantValue constantValue = firstArgNode.getConstantValue();
			// If the argument has no constant value, the call is not reported.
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
		// Each call creates its own visitor, so results do not carry over between functions.
		MyNSTVisitorAdapter visitorAdapter = new MyNSTVisitorAdapter();
		irFunDecl.accept(visitorAdapter, null);
		return visitorAdapter.getFunCallList();
	}

	@Override
	public String getRuleID() {
		return "BE2EE218-5631-4C35-B625-659BC0C7716A";
	}

}
