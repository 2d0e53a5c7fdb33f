/*
 * Flags calls whose primary resolution is a method named Equals with exactly one real argument,
 * where that argument is either a null literal node or has a constant value that matches the
 * "null" rule. The visitor collects matches while walking one function declaration, and
 * matchBodyIRNode returns them.
 */
package cn.com.solbevel.java.structural.impl;

import cn.com.solbevel.java.structural.StructuralMatch;
import cn.com.solbevel.scan.analyzer.constants.ConstantValue;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRLiteralExp;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.TypeMeta;

import java.util.ArrayList;
import java.util.List;

public class NullArgumentAnalyzer extends StructuralMatch {
	public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {
		public List<IRFunCall> getFunDeclList() {
			return funDeclList;
		}

		private List<IRFunCall> funDeclList = new ArrayList<IRFunCall>();

		@Override
		public Object visit(IRFunCall funCall, Object data) {
			if (funCall == null) {
				return funCall;
			}

			FunMeta funResolution = funCall.getPrimaryFunResolution();
			// An unresolved call gives a null enclosing type and is handled by the early return
			// below.
			TypeMeta enclosingType = funResolution == null ? null : funResolution.getEnclosingType();
			List<IRExpression> realArglist = getRealArglist(funCall);
			if (enclosingType == null) {
			    // Returning here skips super.visit, so calls nested inside an unresolved call or a
			    // typeless method are not examined.
			    return null;
			}

			// Requiring one real argument leaves out a two-argument form such as Equals(a, b).
			if (funResolution.getSimpleName().equals("Equals") && realArglist.size() == 1) {
				IRExpression irExpression = realArglist.get(0);
				if (irExpression == null) {
					// A null argument slot also ends the visit here without descending.
					return false;
				}
				ConstantValue constantValue = irExpression.getConstantValue();
				// This catches both a literal null node and any expression whose constant value
				// matches the "null" rule.
				if (irExpression instanceof IRLiteralExp.Null
						|| (constantValue != null && constantValue.matchesValueFromRule("null"))) {
					funDeclList.add(funCall);
						}

			}
			// Descends into the call's children through the superclass visit so that nested calls
			// are examined.
			super.visit(funCall, data);
			return null;
		}

	}

	@Override
	public List<? extends IRNode> matchBodyIRNode(IRFunDecl funDecl) {
		MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
		funDecl.accept(myNSTVisitorAdapter, null);
		return myNSTVisitorAdapter.getFunDeclList();
	}

	@Override
	public String getRuleID() {
		return "4D973CD1-AB84-43F3-9444-B090E3F04DBC";
	}
}
