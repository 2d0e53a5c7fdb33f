/*
 * Walks a function declaration with a visitor that tests each function declaration it meets and
 * collects those that isMatch accepts. isMatch uses the function's simple name and real
 * parameters, plus the other functions declared in its enclosing type. Equal and HashCode are
 * reported unconditionally. An instance, non-constructor Equals lacking a single System.Object
 * parameter, a GetHashCode with parameters, or a Finalize with parameters is reported unless the
 * enclosing type also declares the proper form. The Equals and GetHashCode cases are further
 * waived when the enclosing type's supertypes match the IEqualityComparer pattern.
 */
package cn.com.solbevel.java.structural.impl;

import cn.com.solbevel.java.structural.StructuralMatch;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.util.fset.FList;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * This module identifies methods that look as if they are supposed to be overriding object
 * methods (Equals, GetHashCode, Finalize), but are actually overloading them.
 * Methods named Equal or HashCode are always flagged.
 */
public class MisspelledMethodNameAnalyzer extends StructuralMatch {
	
	//Pattern used to screen out matches from enclosing types that
	//inherit from System.Collections IEqualityComparer interfaces.
	private static final Pattern PATTERN = Pattern.compile("System.Collections.*IEqualityComparer.*");
	public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {
		private List<IRFunDecl> funDeclList = new ArrayList<IRFunDecl>();

		public List<IRFunDecl> getFunDeclList() {
			return funDeclList;
		}
		@Override
		public Object visit(IRFunDecl funDecl,Object data) {
			if(isMatch(funDecl))
				funDeclList.add(funDecl);
			super.visit(funDecl,data);
			return null;
		}
	}
	
	@Override
	public List<? extends IRNode> matchBodyIRNode(IRFunDecl funDecl) {
		// A new visitor per call keeps results from one declaration out of the next.
		MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
		funDecl.accept(myNSTVisitorAdapter, null);
		return myNSTVisitorAdapter.getFunDeclList();
	}	
	public  boolean isMatch(IRFunDecl node){
		FunMeta funMeta = node.getMetaData();
		if(funMeta == null)
			return false;
		TypeMeta enclosingType = funMeta.getEnclosingType();
		if(enclosingType == null)
			return false;
		// These are the enclosing type's own functions, searched below for the correctly shaped
		// method next to the candidate overload.
		FList<FunMeta> localFunctions = enclosingType.getLocalFunctions();
		// Equal and HashCode are reported regardless of static-ness, parameters or the comparer
		// exemption.
		if(funMeta.getSimpleName().equals("Equal") || 
				funMeta.getSimpleName().equals("HashCode")){
			return true;
		}else if(!funMeta.isConstructor() && funMeta.getSimpleName().equals("Equals") && 
				!funMeta.isStatic() && (getRealParams(funMeta).size() != 1  ||  
				(getRealParams(funMeta).size()>0  && !"System.Object".equals(getRealParams(funMeta).get(0).getTypeAsWritten().removePointers().toString()) ) )){
			// Reaching here means an instance Equals with zero or several parameters, or one
			// parameter not written as System.Object, e.g. Equals(Point p); pointer wrappers are
			// removed before the name comparison. If the same type also declares
			// Equals(System.Object), the candidate is not reported.
			for (FunMeta localFunction : localFunctions) {
				if(localFunction.getSimpleName().equals("Equals") && getRealParams(localFunction).size() == 1  &&  "System.Object".equals(getRealParams(localFunction).get(0).getTypeAsWritten().removePointers().toString()))
					return false;
			}
			//Check that the enclosingType doesn't inherit from things like
			//System.Collections.IEqualityComparer.
			if(superTypeMetasMatches(enclosingType, PATTERN))
				return false;
			return true;
		}else if(funMeta.getSimpleName().equals("GetHashCode") && 
				getRealParams(funMeta).size() != 0){
			// A GetHashCode with parameters is waived when the type also declares a parameterless
			// GetHashCode.
			for (FunMeta localFunction : localFunctions) {
				if("GetHashCode".equals(localFunction.getSimpleName()) && getRealParams(localFunction).size() == 0)
					return false;
			}
			if(superTypeMetasMatches(enclosingType, PATTERN))
				return false;
			return true;
		}else if(funMeta.getSimpleName().equals("Finalize") && 
				getRealParams(funMeta).size() != 0){
			// Finalize gets no comparer exemption; only a parameterless local Finalize suppresses
			// the report.
			for (FunMeta localFunction : localFunctions) {
				String simpleName = localFunction.getSimpleName();
				Type[] parameterTypes = localFunction.getParameterTypes();
				// A local Finalize counts only if its name and parameter types are non-null, even
				// though just the real parameter count is compared.
				if(simpleName != null  && parameterTypes!= null && simpleName.equals("Finalize") && getRealParams(localFunction).size() == 0)
					return false;
			}
			return true;
		}
		// Any other function, such as Equals(System.Object), a static Equals or a parameterless
		// GetHashCode, is not reported.
		return false;		
	}
	
	@Override
	public String getRuleID() {
		return "0BFFA049-05B8-4BF9-8BA4-2CEF8FD728D6";
	}


}
