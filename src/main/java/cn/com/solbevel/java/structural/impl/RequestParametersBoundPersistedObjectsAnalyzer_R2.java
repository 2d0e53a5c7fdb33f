/*
 * Collects calls that resolve to a method named TryUpdateModel or UpdateModel whose declaring type
 * has System.Web.Mvc.Controller among its supertypes. A call is kept only when the first real
 * argument's written type has supertypes matching PATTERN_TYPE. matchBodyIRNode walks the given
 * function with a fresh visitor, which tests each IRFunCall before passing it to defaultVisit and
 * returns the calls it kept.
 */
package cn.com.solbevel.java.structural.impl;

import cn.com.solbevel.java.structural.StructuralMatch;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * ASP.NET MVC方法TryUpdateModel参数未进行绑定认证
 */
public class RequestParametersBoundPersistedObjectsAnalyzer_R2 extends StructuralMatch {

	/**
	 * Accepts both System.Data.Objects.DataClasses.EntityObject and the form with Entity.Core.
	 * inserted after System.Data.
	 */
	private static final Pattern PATTERN_TYPE = Pattern
			.compile("System\\.Data\\.(Entity\\.Core\\.)?Objects\\.DataClasses\\.EntityObject");

	private class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {

		private List<IRFunCall> irFunCalls = new ArrayList<>();

		public List<IRFunCall> getIrFunCalls() {
			return irFunCalls;
		}

		private void matchIRFunCall(IRFunCall irFunCall) {
			// 1.IRFunCall为空，直接返回
			if (irFunCall == null)
				return;

			// 2.IRFunCall方法元数据为空，直接返回
			FunMeta funResolution = irFunCall.getPrimaryFunResolution();
			// Only the primary resolution is used, so the name and declaring type come from the
			// callee's metadata, not from the text of the call.
			if (funResolution == null)
				return;

			// 3.方法名不是 TryUpdateModel 或 UpdateModel，直接返回
			if (!"TryUpdateModel".equals(funResolution.getSimpleName())
					&& !"UpdateModel".equals(funResolution.getSimpleName()))
				return;

			// 4.IRFunCall类型元数据为空 直接返回
			TypeMeta enclosingType = funResolution.getEnclosingType();
			// The declaring type of the called method must be a controller, not the type of the
			// code that makes the call.
			if (enclosingType == null)
				return;

			// 5.如果类型不继承System.Web.Mvc.Controller 直接返回
			if (!superTypeMetasContains(enclosingType, "System.Web.Mvc.Controller"))
				return;

			// 6.函数参数为空 或 函数参数列表为空，直接返回
			List<IRExpression> irExpressions = getRealArglist(irFunCall);
			// getRealArglist supplies the arguments; an empty list leaves no model to check, so
			// the call is skipped. Only index 0 is inspected afterwards: in TryUpdateModel(order)
			// that is the object being filled.
			if (irExpressions == null || irExpressions.isEmpty())
				return;

			// 7.取函数真实参数中的第一个参数
			IRExpression arg = irExpressions.get(0);

			// 8.获取函数参数的类型，如果变量类型为空，直接返回
			Type type = arg.getTypeAsWritten();
			if (type == null)
				return;

			// 9.如果变量类型元数据为空，直接返回
			TypeMeta typeMeta = type.getTypeMeta();
			if (typeMeta == null)
				return;

			// 10. 如果变量类型不继承自System.Data.Entity.Core.Objects.DataClasses.EntityObject，直接返回
			if (!superTypeMetasMatches(typeMeta, PATTERN_TYPE))
				return;

			// 11. 以上判断都满足，匹配成功，添加到列表中
			irFunCalls.add(irFunCall);
		}

		@Override
		public Object visit(IRFunCall funCall, Object data) {
			matchIRFunCall(funCall);
			super.defaultVisit(funCall, data);
			return null;
		}
	}

	@Override
	public List<? extends IRNode> matchBodyIRNode(IRFunDecl funDecl) {
		MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
		funDecl.accept(myNSTVisitorAdapter, null);
		return myNSTVisitorAdapter.getIrFunCalls();
	}

	@Override
	public String getRuleID() {
		return "C5B202DF-2F0E-4A04-A383-FA87B2319581";
	}
}
