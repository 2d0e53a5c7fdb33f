/*
 * Flags calls whose first resolved method is named Equals, is not declared on System.Enum and is
 * not declared on a lambda or anonymous type. The receiver's written type must also be named, lie
 * outside the System. and Microsoft. namespaces, and declare no local function named Equals.
 * Finally, the type enclosing the calling function must carry none of four generated-code
 * attributes. isMatch applies these filters in order and stops at the first that fails. visit
 * records matches and then descends, and matchBodyIRNode returns what one visitor collected over
 * one function declaration.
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
import cn.com.solbevel.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class NotImplementEqualsAnalyzer extends StructuralMatch {

	/**
	 * matches() must cover the whole name, so "System.String" is caught but "MySystem.Data" is
	 * not.
	 */
	private static final Pattern TYPE_NAME = Pattern.compile("System\\..*|Microsoft\\..*");
	/**
	 * Catches any canonical name that contains "lambda~type" or "anonymous~type".
	 */
	private static final Pattern LAMBDA_NAME = Pattern.compile(".*(lambda|anonymous)~type.*");
	public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {

		public List<IRFunCall> getFunCallList() {
			return funCallList;
		}

		private List<IRFunCall> funCallList = new ArrayList<IRFunCall>();

		private boolean isMatch(IRFunCall funCall) {
			// A call with no resolutions is never flagged. When there are several, only the first
			// is checked.
			if (funCall.getFunResolutions() == null || funCall.getFunResolutions().size() < 1) {
				return false;
			}
			
			FunMeta funMeta = funCall.getFunResolutions().get(0);
			if (!"Equals".equals(funMeta.getSimpleName())) {
				return false;
			}
			TypeMeta typeMeta = funMeta.getEnclosingType();
			if (typeMeta == null) {
				return false;
			}
			
			if ("System.Enum".equals(typeMeta.getCanonicalName())) {
				return false;
			}
			
			if (LAMBDA_NAME.matcher(typeMeta.getCanonicalName()).matches()) {
			    return false;
			}
			
			//实例化
			IRExpression funCallInstance =  getFunCallInstance(funCall);
			if (funCallInstance == null) {
				// Without a receiver expression there is no instance type to inspect, so the call
				// is not flagged.
				return false;
			}
			
			Type instanceofType = funCallInstance.getTypeAsWritten();
			if (instanceofType == null) {
				return false;
			}
			
			TypeMeta instanceTypeMeta = instanceofType.getTypeMeta();
			if (instanceTypeMeta == null) {
				return false;
			}
			
			//类型名称不能为空
			if (StringUtil.isEmpty(instanceTypeMeta.getCanonicalName())) {
				// A receiver type with an empty canonical name could not be tested against the
				// namespace filter, so it is dropped first.
				return false;
			}
			
			//过滤微软框架的东西 命名空间我方案主要是System和Microsoft开头
			if (TYPE_NAME.matcher(instanceTypeMeta.getCanonicalName()).matches()) {
			    return false;
			}
			
			//如果检测实例类型里面有比较函数，则忽略
			if (instanceTypeMeta.getLocalFunctions().size() > 0 && instanceTypeMeta.getLocalFunctions().stream()
					.anyMatch(f -> "Equals".equals(f.getSimpleName()))) {
				return false;
			}
			
			//过滤由微软的GENERATED工具生成的类
			TypeMeta enclosingType = funCall.getEnclosingFunDecl().getMetaData().getEnclosingType();
			if (enclosingType == null) {
				// Calls in functions whose metadata has no enclosing type are not flagged.
				return false;
			}
			
			if (typeMetaAnnotationsContains(enclosingType, "System.CodeDom.Compiler.GeneratedCodeAttribute")) {
				return false;
			}
			
			if (typeMetaAnnotationsContains(enclosingType, "System.Runtime.CompilerServices.CompilerGeneratedAttribute")) {
				return false;
			}
			
			if (typeMetaAnnotationsContains(enclosingType, "System.Diagnostics.DebuggerStepThroughAttribute")) {
				return false;
			}
			if (typeMetaAnnotationsContains(enclosingType, "Microsoft.VisualBasic.CompilerServices.DesignerGeneratedAttribute")) {
				return false;
			}

			// Reached only after every filter above has passed.
			return true;
		}

		@Override
		public Object visit(IRFunCall funCall, Object data) {
			if (isMatch(funCall)) {
				funCallList.add(funCall);
			}
			// Descends even after a match, so an Equals call nested inside another call's
			// arguments is checked as well.
			super.defaultVisit(funCall, data);
			return null;
		}

	}

	@Override
	public List<? extends IRNode> matchBodyIRNode(IRFunDecl funDecl) {
		// Each declaration gets its own visitor and therefore its own result list.
		MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
		funDecl.accept(myNSTVisitorAdapter, null);
		return myNSTVisitorAdapter.getFunCallList();
	}

	@Override
	public String getRuleID() {
		return "A76EC5ED-3C6A-4425-A874-07DAF39768A4";
	}
}
