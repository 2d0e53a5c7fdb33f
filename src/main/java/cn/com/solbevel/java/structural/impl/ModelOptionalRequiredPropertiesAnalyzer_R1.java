/*
 * Walks a function body and records each call that passes four tests, evaluated left to right with
 * short-circuiting. isMatch requires UpdateModel or TryUpdateModel resolved on
 * System.Web.Mvc.Controller with at least one real argument. isMatch2 requires the first
 * argument's type to be public, lack BindAttribute and have public setters both with and without
 * RequiredAttribute. The negated isMatch3 requires that no argument was found to be string[].
 * isMatch4 requires a public calling method in a Controller subtype with no parameter type
 * carrying BindAttribute. matchBodyIRNode returns the calls recorded by a fresh visitor.
 */
package cn.com.solbevel.java.structural.impl;

import cn.com.solbevel.java.structural.StructuralMatch;
import cn.com.solbevel.parse.ir.IRModifiers;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.util.fset.FList;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Flags calls to Controller.UpdateModel / TryUpdateModel inside public controller methods
 * whose model type is public, has no [Bind] attribute, has both public setters with and
 * without [Required], and is not given a string[] property list.
 */
public class ModelOptionalRequiredPropertiesAnalyzer_R1 extends StructuralMatch {
	
	public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {
		/**
		 * Setter accessors are recognized by the set_ prefix; matches() must cover the whole name,
		 * which the trailing .* allows.
		 */
		private final Pattern pattern = Pattern.compile("set_.*");
		private List<IRFunCall> funDeclList = new ArrayList<IRFunCall>();

		public List<IRFunCall> getFunDeclList() {
			return funDeclList;
		}
		
		public Boolean isMatch(IRFunCall funCall){
			if(funCall == null)
				return false;
			FunMeta funResolution = funCall.getPrimaryFunResolution();
			if(funResolution == null)
				return false;
			TypeMeta enclosingType = funResolution.getEnclosingType();
			if(enclosingType == null)
				return false;
			// The comparison is an exact name match, so the call must resolve to a method whose
			// enclosing type is Controller itself, not a subclass or another type.
			if(!enclosingType.getUniqueName().equals("System.Web.Mvc.Controller"))
				return false;
			if(!funResolution.getSimpleName().equals("TryUpdateModel") && 
					!funResolution.getSimpleName().equals("UpdateModel"))
				return false;
			List<IRExpression> realArglist = getRealArglist(funCall);
			if(realArglist == null)
				return false;
			// A call with no real arguments has no model to inspect.
			if(realArglist.size()<=0)
				return false;
			return true;
		}
		
		public Boolean isMatch2(IRFunCall funCall){
			List<IRExpression> realArglist = getRealArglist(funCall);
			if(realArglist == null || realArglist.size() == 0)
				return false;
			// The model type comes from the type written for the first real argument, e.g.
			// UpdateModel(customer) with customer declared as Customer inspects Customer.
			Type typeAsWritten = realArglist.get(0).getTypeAsWritten();
			if(typeAsWritten == null)
				return false;
			TypeMeta typeMeta = typeAsWritten.getTypeMeta();
			if(typeMeta == null )
				return false;
			// A model type that is not public, or that carries BindAttribute, ends the check with
			// no report.
			if( !typeMeta.checkModifiers(IRModifiers.PUBLIC)  )
				return false;
			if(typeMetaAnnotationsContains(typeMeta, "System.Web.Mvc.BindAttribute"))
				return false;
			FList<FunMeta> localFunctions = typeMeta.getLocalFunctions();
			if(localFunctions == null)
				return false;
			boolean required =false;// exists public setter with RequiredAttribute
			boolean optional = false;// exists public setter without RequiredAttribute
			// Each pass overwrites the flag, but the break on the first true keeps it, so after
			// the loop it is true exactly when some local function qualifies; an empty list leaves
			// both flags false.
			for (FunMeta localFunction : localFunctions) {
				required = localFunction.isPublic() && pattern.matcher(localFunction.getSimpleName()).matches() && funMetaAnnotationsContains(localFunction, "System.ComponentModel.DataAnnotations.RequiredAttribute");
				if(required)
					break;
			}
			for (FunMeta localFunction : localFunctions) {
				optional = localFunction.isPublic() && pattern.matcher(localFunction.getSimpleName()).matches() && ! funMetaAnnotationsContains(localFunction, "System.ComponentModel.DataAnnotations.RequiredAttribute");
				if(optional)
					break;
			}
			// A model with set_Name marked Required and set_Age unmarked sets both flags and is
			// reported; one where every public setter is Required, or none is, is not.
			if(required && optional)
				return true;
			return false;
		}
		
		public Boolean isMatch3(IRFunCall funCall){
			// Unlike the other checks this scans the full argument list rather than the
			// real-argument list.
			List<IRLocation> arglist = funCall.getArglist();
			if(arglist == null || arglist.size() == 0)
				return false;
			Type typeAsWritten;
			// Scanning stops at the first argument without a resolved type and returns false, so a
			// string[] after it is never seen and the call can still be reported.
			for (IRLocation irLocation : arglist) {
				// a string[] argument is taken as an explicit property list
				typeAsWritten = irLocation.getTypeAsWritten();
				if(typeAsWritten == null)
					return false;
				TypeMeta typeMeta = typeAsWritten.getTypeMeta();
				if(typeMeta == null)
					return false;
				// Only a one-dimensional array of System.String counts; string[][] has two
				// dimensions and does not.
				if(typeMeta.getUniqueName().equals("System.String") && typeAsWritten.getArrayDims()==1)
					return true;
			}
			return false;
		}
		
		public Boolean isMatch4(IRFunCall funCall){
			IRFunDecl enclosingFunDecl = funCall.getEnclosingFunDecl();
			if(enclosingFunDecl == null)
				return false;
			FunMeta metaData = enclosingFunDecl.getMetaData();
			if(metaData == null)
				return false;
			// A non-public calling method is never reported, whatever the model looks like.
			if(!metaData.isPublic())
				return false;
			TypeMeta enclosingType = metaData.getEnclosingType();
			if(enclosingType == null)
				return false;
			if(!superTypeMetasContains(enclosingType, "System.Web.Mvc.Controller"))
				return false;
			// Every parameter type from getParameterTypes is checked here, not the real-parameter
			// list, and any one carrying BindAttribute suppresses the report.
			for (Type type : metaData.getParameterTypes()) {
				TypeMeta paramTypeMeta = type.getTypeMeta();
				if(typeMetaAnnotationsContains(paramTypeMeta, "System.Web.Mvc.BindAttribute"))
					return false;
			}
			return true;
		}
		
		@Override
		public Object visit(IRFunCall funCall,Object data){
			if(funCall!=null){
				// The && chain short-circuits, so isMatch2 to isMatch4 run only on a call that
				// already resolved to UpdateModel or TryUpdateModel on Controller.
				Boolean isMatch = isMatch(funCall) && isMatch2(funCall) && (!isMatch3(funCall)) && isMatch4(funCall);
				if(isMatch){
					funDeclList.add(funCall);
				}
			}
			// The walk continues into the call's children whether or not the call matched.
			super.defaultVisit(funCall,data);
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
		return "E21AC0F0-1211-46E7-9D29-5A33160E4132";
	}
	


}
