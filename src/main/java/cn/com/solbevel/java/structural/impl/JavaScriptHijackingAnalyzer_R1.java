/*
 * Reports return statements in functions that return a System.Web.Mvc.JsonResult and carry an
 * AcceptVerbsAttribute whose value element is the enum constant HttpVerbs.Get. A fresh visitor is
 * created per function, inspects each return statement, and then hands the node to the base visit
 * so the walk continues. The returned expression's written type must equal JsonResult by unique
 * name, so subclasses of it are not matched.
 */
package cn.com.solbevel.java.structural.impl;

import cn.com.solbevel.java.structural.StructuralMatch;
import cn.com.solbevel.scan.analyzer.constants.EnumConstant;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.nodes.IRReturnStmt;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.metadata.annotations.Annotation;
import cn.com.solbevel.scan.metadata.annotations.AnnotationElement;
import cn.com.solbevel.util.fset.FMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class JavaScriptHijackingAnalyzer_R1 extends StructuralMatch {
	@Override
	public List<? extends IRNode> matchBodyIRNode(IRFunDecl irFunDecl) {
		MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
		irFunDecl.accept(myNSTVisitorAdapter, null);
		return myNSTVisitorAdapter.getFunDeclList();
	}

	@Override
	public String getRuleID(){
		return "EE4543FF-280E-4E9B-B423-1461EB29C7F3";
	}
	public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {
		private List<IRReturnStmt> returnStmtsList = new ArrayList<IRReturnStmt>();

		
		/**
		 * Holds return statements despite the method name; the outer matchBodyIRNode returns this
		 * list.
		 */
		public List<IRReturnStmt> getFunDeclList() {
			return returnStmtsList;
		}
		
		
		@Override
		public Object visit(IRReturnStmt node, Object data) {
			if (node == null){
				return null;
			}
			IRExpression irExpression = node.getExpression();
			if (irExpression == null) {
				// A bare return has no type to test, but the base visit still runs so the walk
				// goes on.
				super.visit(node, data);
				return null;
			}
			Type type = irExpression.getTypeAsWritten();
			TypeMeta typeMeta = type.getTypeMeta();
			if (typeMeta == null) {
				super.visit(node, data);
				return null;
			}
			FunMeta funMeta = node.getEnclosingFunDecl().getMetaData();
			if (typeMeta.getUniqueName().equals("System.Web.Mvc.JsonResult")) {
				Set<? extends Annotation> annotations = funMeta
						.getAnnotations();
				if (annotations != null) {
					// Each AcceptVerbs annotation is tested separately, so a return statement is
					// added once per annotation that names HttpVerbs.Get.
					for (Annotation annotation : annotations) {
						Type anType = annotation.getAnnotationType();
						if (anType == null) {
							continue;
						}
						String anTypeName = getTypeName(anType);
						if (anTypeName.equals("System.Web.Mvc.AcceptVerbsAttribute")) {
							FMap<String, AnnotationElement> elements = annotation.getElements();
							// The verb is read from the element named value.
							AnnotationElement anElement = elements.get("value");
							if (anElement.getConstantValue() instanceof EnumConstant) {
								EnumConstant argEnum = (EnumConstant) anElement.getConstantValue();
								String httpMethod = argEnum.getEnumeratorName();
								String enumClass = argEnum.getEnumType().getTypeMeta().getUniqueName();
								// Both the enumerator name Get and its enum type HttpVerbs must
								// match; for example HttpVerbs.Post is ignored.
								if (httpMethod.equals("Get") && enumClass.equals("System.Web.Mvc.HttpVerbs")) {
									returnStmtsList.add(node);
								}
								
							}

						}
					}
				}

			}
			super.visit(node, data);
			return null;
		}
	}
}
