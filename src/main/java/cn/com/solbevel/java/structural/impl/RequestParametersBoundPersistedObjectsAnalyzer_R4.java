/*
 * Collects calls that resolve to a method named TryUpdateModelAsync whose declaring type has
 * Microsoft.AspNetCore.Mvc.ControllerBase among its supertypes. A call is kept only when the first
 * real argument's written type has supertypes matching PATTERN_TYPE. matchBodyIRNode runs a fresh
 * visitor over one function, testing each IRFunCall before defaultVisit, and returns the kept
 * calls.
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
 * ASP.NET Core 方法TryUpdateModelAsync参数未进行绑定认证
 */
public class RequestParametersBoundPersistedObjectsAnalyzer_R4 extends StructuralMatch {

	/**
	 * One pattern covers System.Data.Objects.DataClasses.EntityObject and
	 * System.Data.Entity.Core.Objects.DataClasses.EntityObject.
	 */
	private static final Pattern PATTERN_TYPE = Pattern
			.compile("System\\.Data\\.(Entity\\.Core\\.)?Objects\\.DataClasses\\.EntityObject");

	private class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {

		private List<IRFunCall> irFunCalls = new ArrayList<>();

		public List<IRFunCall> getIrFunCalls() {
			return irFunCalls;
		}

		private void matchIRFunCall(IRFunCall irFunCall) {
			// 1.	IRFunCall为空，直接返回
			if (irFunCall == null)
				return;

			// 2.	IRFunCall方法元数据为空，直接返回
			FunMeta funResolution = irFunCall.getPrimaryFunResolution();
			// The name must be exactly TryUpdateModelAsync; TryUpdateModel and UpdateModel do not
			// pass this check.
			if (funResolution == null)
				return;

			// 3.	方法名不是 TryUpdateModelAsync，直接返回
			if (!"TryUpdateModelAsync".equals(funResolution.getSimpleName()))
				return;

			// 4.	IRFunCall类型元数据为空 直接返回
			TypeMeta enclosingType = funResolution.getEnclosingType();
			// The declaring type of the resolved method must derive from ControllerBase, whatever
			// the type of the calling code.
			if (enclosingType == null)
				return;

			// 5.	如果类型不继承Microsoft.AspNetCore.Mvc.ControllerBase 直接返回
			if (!superTypeMetasContains(enclosingType, "Microsoft.AspNetCore.Mvc.ControllerBase"))
				return;

			// 6.	函数参数为空 或 函数参数列表为空，直接返回
			List<IRExpression> irExpressions = getRealArglist(irFunCall);
			// With no real arguments there is no model to check. Otherwise only index 0 is
			// examined, as in TryUpdateModelAsync(order).
			if (irExpressions == null || irExpressions.isEmpty())
				return;

			// 7.	取函数真实参数中的第一个参数
			IRExpression arg = irExpressions.get(0);

			// 8.	获取函数参数的类型，如果变量类型为空，直接返回
			Type type = arg.getTypeAsWritten();
			if (type == null)
				return;

			// 9.	如果变量类型元数据为空，直接返回
			TypeMeta typeMeta = type.getTypeMeta();
			if (typeMeta == null)
				return;

			// 10.	 如果变量类型不继承自System.Data.Entity.Core.Objects.DataClasses.EntityObject，直接返回
			if (!superTypeMetasMatches(typeMeta, PATTERN_TYPE))
				return;

			// 11.	 以上判断都满足，匹配成功，添加到列表中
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
		return "0DF7D9D6-C626-4313-B16B-ED1899C9D7DF";
	}
}
