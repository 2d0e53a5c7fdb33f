/*
 * Reports public GetHashCode() declarations in types that declare no public Equals(System.Object),
 * and public Equals(System.Object) declarations in types that declare no public GetHashCode(). The
 * visitor tests each function declaration it reaches with isMatch, which compares the function
 * against the local functions of its enclosing type, and records a match before descending.
 */
package cn.com.solbevel.java.structural.impl;

import cn.com.solbevel.java.structural.StructuralMatch;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.util.fset.FList;

import java.util.ArrayList;
import java.util.List;

public class JustOneDefinedAnalyzer extends StructuralMatch {

	@Override
	public List<? extends IRNode> matchBodyIRNode(IRFunDecl irFunDecl) {
		MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
		irFunDecl.accept(myNSTVisitorAdapter, null);
		return myNSTVisitorAdapter.getFunDeclList();
	}
	 
	@Override
	public String getRuleID() {
		return "5F8B35A8-ED04-45BA-B286-D785469BA88E";
	}
	
	public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {
		private List<IRFunDecl> funDeclList = new ArrayList<IRFunDecl>();

		public List<IRFunDecl> getFunDeclList() {
			return funDeclList;
		}
		
		
		@Override
		public Object visit(IRFunDecl node, Object data) {
			FunMeta funMeta = node.getMetaData(); 
			if (funMeta == null) {
				// Returning here skips the base visit, so nothing nested under a declaration
				// without metadata is examined.
				return null;
			}
			boolean isMatched = isMatch(funMeta);
			if (isMatched) {
				funDeclList.add(node);
			}
			super.visit(node, data);
			return null;
		}
		
	}
	
	/**
	 * Returns true only for one of the two cases below; any other function, or one with no
	 * enclosing type, yields false.
	 */
	public boolean isMatch(FunMeta funMeta) {
		TypeMeta typeMeta = funMeta.getEnclosingType();
		if (typeMeta == null) {
			return false;
		}
		// The partner method is looked for in this list alone.
		FList<FunMeta> localFunMetaList = typeMeta.getLocalFunctions();
		// 1) 定义了GetHashCode()，但没有定义Equals(object)
		if (funMeta.getSimpleName().equals("GetHashCode")
				&& funMeta.isPublic()
				&& getRealParams(funMeta).size() == 0) {
			// Any public one-parameter Equals whose parameter type is System.Object ends the
			// search with no match; an Equals(MyType) does not count.
			for (FunMeta functionMeta : localFunMetaList) {
				if (functionMeta.getSimpleName().equals("Equals") &&
						functionMeta.isPublic() &&
						getRealParams(functionMeta).size() == 1 &&
						getRealParams(functionMeta).get(0).getTypeAsWritten().getTypeMeta() != null &&
						"System.Object".equals(getRealParams(functionMeta).get(0).getTypeAsWritten().getTypeMeta().getCanonicalName())) {
					return false;
				}
			}
			return true;
		}
		
		// 2) 定义了Equals(object)，但没有定义GetHashCode()
		if (funMeta.getSimpleName().equals("Equals") 
				&& funMeta.isPublic()
				&& getRealParams(funMeta).size() == 1
				&& getRealParams(funMeta).get(0).getTypeAsWritten().getTypeMeta() != null
				&& "System.Object".equals(getRealParams(funMeta).get(0).getTypeAsWritten().getTypeMeta().getCanonicalName())) {
			// Any public parameterless GetHashCode found here means the pair is complete.
			for (FunMeta functionMeta : localFunMetaList) {
				if ("GetHashCode".equals(functionMeta.getSimpleName()) &&
						functionMeta.isPublic() &&
						getRealParams(functionMeta).size() == 0) {
					return false;
				}
			}
			return true;
		}
		
		return false;
	}

}
