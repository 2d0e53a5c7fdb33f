/*
 * Collects, within one function, each field access made inside a getter named get_ whose return
 * type and the accessed field's type both resolve to System.Collections.ArrayList. The field must
 * also be private and final and belong to the same type as the getter, and the getter must call
 * neither AsReadOnly nor an ArrayList constructor. matchBodyIRNode runs a fresh visitor over the
 * function. The visitor tests every field access it meets and returns the matches it kept.
 */
package cn.com.solbevel.java.structural.impl;

import cn.com.solbevel.java.structural.StructuralMatch;
import cn.com.solbevel.parse.ir.IRModifiers;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRFieldAccess;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.metadata.FieldMeta;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class ReadonlyCollectionReferenceAnalyzer_R2 extends StructuralMatch{
	@Override
	public List<? extends IRNode> matchBodyIRNode(IRFunDecl funDecl) {
		// A new visitor per call keeps matches from one function out of the next function's
		// result.
		MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
		funDecl.accept(myNSTVisitorAdapter, null);
		return myNSTVisitorAdapter.getIrFieldAccessList();
	}

	private class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object>{

		private List<IRFieldAccess> irFieldAccessList = new ArrayList<IRFieldAccess>();

		public List<IRFieldAccess> getIrFieldAccessList() {
			return irFieldAccessList;
		}
	
		@Override
		public Object visit(IRFieldAccess node, Object data) {
			matchIRFieldAccess(node);
			// Children are visited after the test, so field accesses nested inside this one are
			// checked too.
			super.visit(node, data);
			return null;
		}

		private void matchIRFieldAccess(IRFieldAccess fieldAccess) {
			if(fieldAccess == null)
				return ;
			IRFunDecl irFunDecl = fieldAccess.getEnclosingFunDecl();
			if(irFunDecl == null)
				return ;
			FunMeta funMeta = irFunDecl.getMetaData();
			if(funMeta == null)
				return ;
			// 查找get_XXX
			String funName = funMeta.getSimpleName();
			if(StringUtil.isEmpty(funName))
				return ;
			// .Net属性访问器命名规则：get_Field、set_Field
			if(!funName.startsWith("get_"))
				return ;
			// 不能是构造函数
			if(funMeta.isConstructor() || funName.equals("init^"))
				return ;
			// get_XXX返回类型为ArrayList
			Type type = funMeta.getReturnType();
			if(!"System.Collections.ArrayList".equals(getTypeName(type)))
				return ;
			// get_XXX返回字段为private final
			FieldMeta fieldMeta = fieldAccess.getFieldResolution();
			if(!fieldMeta.checkModifiers(IRModifiers.FINAL,IRModifiers.PRIVATE))
				return ;
			// get_XXX字段类型为ArrayList
			Type fieldType = fieldMeta.getType();
			if(!"System.Collections.ArrayList".equals(getTypeName(fieldType)))
				return ;
			// get_XXX返回字段与get_XXX函数在同一类中
			if(funMeta.getEnclosingType() != fieldMeta.getEnclosingType())
				return ;
			// The same-type test above compares references, so both metadata objects must be the
			// same instance. This loop covers every callee of the getter, not only calls near the
			// field access: one AsReadOnly call or ArrayList construction anywhere in get_XXX
			// clears every field access in it.
			for (FunMeta funCall : funMeta.getCallees()) {
				// 未调用ArrayList.AsReadOnly()与ArrayList相关构造函数
				if(funCall.getEnclosingType() != null && "System.Collections.ArrayList".equals(funCall.getEnclosingType().getCanonicalName()))
					if("AsReadOnly".equals(funCall.getSimpleName()) || funCall.isConstructor() || "init^".equals(funCall.getSimpleName())){
						return ;
					}
			}
			irFieldAccessList.add(fieldAccess);
		}
	}

	@Override
	public String getRuleID() {
		return "9ABB46F0-0B5C-449D-9A04-5D0EBC30BE47";
	}
}
