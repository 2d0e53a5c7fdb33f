/*
 * Collects variable declarations inside public methods of types whose supertypes include
 * Microsoft.AspNetCore.Mvc.ControllerBase, leaving out constructors and destructors. A declaration
 * is kept only when it lacks Microsoft.AspNetCore.Mvc.BindAttribute and its type's supertypes
 * match PATTERN_TYPE. matchBodyIRNode walks one function with a fresh visitor, which tests each
 * IRVarDecl before defaultVisit and returns the kept declarations. The variable's type is read
 * through its IRType node rather than through getTypeAsWritten.
 */
package cn.com.solbevel.java.structural.impl;

import cn.com.solbevel.java.structural.StructuralMatch;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.nodes.IRType;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * ASP.NET Core控制器方法数据表单类参数没有进行绑定认证
 */
public class RequestParametersBoundPersistedObjectsAnalyzer_R3 extends StructuralMatch {

	/**
	 * Accepts both System.Data.Objects.DataClasses.EntityObject and
	 * System.Data.Entity.Core.Objects.DataClasses.EntityObject through the optional group.
	 */
	private static final Pattern PATTERN_TYPE = Pattern
			.compile("System\\.Data\\.(Entity\\.Core\\.)?Objects\\.DataClasses\\.EntityObject");

	private class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {

		private List<IRVarDecl> varDeclList = new ArrayList<>();

		public List<IRVarDecl> getVarDeclList() {
			return varDeclList;
		}

		@Override
		public Object visit(IRVarDecl node, Object data) {
			matchIRVarDecl(node);
			super.defaultVisit(node, data);
			return null;
		}

		/**
		 * The public, constructor, destructor and controller checks depend only on the enclosing
		 * method, so one failure there skips every declaration in that method.
		 */
		private void matchIRVarDecl(IRVarDecl irVarDecl) {
			// 1.	变量声明为空，直接返回
			if (irVarDecl == null)
				return;

			// 2.	未找到所在函数声明，直接返回
			IRFunDecl enclosingFunDecl = irVarDecl.getEnclosingFunDecl();
			if (enclosingFunDecl == null)
				return;

			// 3.	函数元数据未找到，直接返回
			FunMeta metaData = enclosingFunDecl.getMetaData();
			if (metaData == null)
				return;

			// 4.	方法不是public属性修饰，直接返回
			if (!metaData.isPublic())
				return;

			// 5.	方法是构造函数，直接返回
			if (metaData.isConstructor() || "init^".equals(metaData.getSimpleName()))
				return;

			// 6.	方法是析构函数，直接返回
			if (metaData.isDestructor())
				return;

			// 7.	获取函数类型元数据信息，如果没获取到，直接返回
			TypeMeta enclosingType = metaData.getEnclosingType();
			// A null enclosing type ends the test early, because the ControllerBase lookup needs
			// it.
			if (enclosingType == null)
				return;

			// The IRType node is fetched here but is only read once the controller and Bind checks
			// have passed.
			IRType nstType = irVarDecl.getNSTType();

			// 8.	如果函数所在类类型不继承ControllerBase类，直接返回
			if (!superTypeMetasContains(enclosingType, "Microsoft.AspNetCore.Mvc.ControllerBase"))
				return;

			// 9.	变量声明注解中包含Microsoft.AspNetCore.Mvc.BindAttribute属性，直接返回
			if (varDeclAnnotationsContains(irVarDecl, "Microsoft.AspNetCore.Mvc.BindAttribute"))
				return;

			// 10.	获取变量类型，如果变量类型为空，直接返回
			Type type = nstType.getType();
			// The type resolved from the IRType node decides the match; a null type or missing
			// metadata skips the declaration.
			if (type == null)
				return;

			// 11.	如果变量类型元数据为空，直接返回
			TypeMeta typeMeta = type.getTypeMeta();
			if (typeMeta == null)
				return;

			// 12.	如果变量类型不继承自System.Data.Entity.Core.Objects.DataClasses.EntityObject，直接返回
			if (!superTypeMetasMatches(typeMeta, PATTERN_TYPE))
				return;

			// 13.	以上判断都满足，匹配成功，添加到列表中
			varDeclList.add(irVarDecl);
		}
	}

	@Override
	public List<? extends IRNode> matchBodyIRNode(IRFunDecl funDecl) {
		MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
		funDecl.accept(myNSTVisitorAdapter, null);
		return myNSTVisitorAdapter.getVarDeclList();
	}

	@Override
	public String getRuleID() {
		return "842BF8C1-7CFD-4A56-8891-4A5B8FB7F2C5";
	}
}
