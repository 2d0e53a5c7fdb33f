/*
 * Collects calls named set_ValidateRequest whose receiver's type has System.Web.Mvc.ControllerBase
 * among its supertypes and whose argument at index 1 is the boolean constant false.
 * matchBodyIRNode runs a fresh visitor over one function. checkFunCall decides each match, visit
 * records it, and the recorded calls are returned.
 */
package cn.com.solbevel.java.structural.impl;

import cn.com.solbevel.java.structural.StructuralMatch;
import cn.com.solbevel.scan.analyzer.constants.BooleanConstant;
import cn.com.solbevel.scan.analyzer.constants.ConstantValue;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;

import java.util.ArrayList;
import java.util.List;

/**
 * Request Validation设置为false
 */
public class RequestValidationDisabled_R1 extends StructuralMatch {

	public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {

		private List<IRNode> funCallList = new ArrayList<>();

		public List<IRNode> getFunCallList() {
			return funCallList;
		}

		/**
		 * Returns true only when every check passes. A call with another name, a missing receiver,
		 * missing type metadata, a non-controller type, a non-constant argument or a constant true
		 * all give false.
		 */
		private boolean checkFunCall(IRFunCall funCall) {
			// 1. IRFunCall不为空，且调用的是set_ValidateRequest
			if (funCall != null && "set_ValidateRequest".equals(funCall.getName())) {
				// 2.	IRFunCall调用实例指向的变量类型元数据不允许为空
				// 获取调用实例
				IRExpression funCallInstance = getFunCallInstance(funCall);
				if (funCallInstance == null)
					return false;
				// 获取变量类型
				Type typeAsWritten = funCallInstance.getTypeAsWritten();
				// 获取变量类型元数据
				TypeMeta definedType = typeAsWritten.getTypeMeta();
				if (definedType == null)
					return false;
				// 3.	IRFunCall调用实例指向的变量类型元数据，继承控制器ControllerBase类
				if (!superTypeMetasContains(definedType, "System.Web.Mvc.ControllerBase"))
					return false;
				// 4.	IRFunCall调用函数参数是否为布尔常量
				ConstantValue arg1Val = funCall.getArg(1).getConstantValue();
				// Only a BooleanConstant passes, so an argument that is a variable gives false
				// even if it holds false at run time.
				if (arg1Val != null && arg1Val instanceof BooleanConstant) {
					// 查看是否是false
					boolean arg = ((BooleanConstant) arg1Val).getValue();
					if (arg) {
						return false;
					} else {
						return true;
					}
				} else {
					return false;
				}
			}
			return false;
		}

		@Override
		public Object visit(IRFunCall funCall, Object data) {
			if (checkFunCall(funCall)) {
				funCallList.add(funCall);
				super.visit(funCall, data);
			}
			return null;
		}
	}

	@Override
	public List<? extends IRNode> matchBodyIRNode(IRFunDecl funDecl) {
		// A fresh visitor per function keeps the returned list scoped to that function.
		MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
		funDecl.accept(myNSTVisitorAdapter, null);
		return myNSTVisitorAdapter.getFunCallList();
	}

	@Override
	public String getRuleID() {
		return "860F7FF1-1D32-4C35-99FB-9DC87CDA0BF6";
	}
}
