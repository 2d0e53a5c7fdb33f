/*
 * Checks the structure of an IR tree and reports each problem it finds as a warning through fail,
 * without stopping the walk. The visitor parameter holds the node that should be the visited
 * node's parent. defaultVisit compares that parent against the node's parent pointer and then
 * visits the children, passing the node itself as their expected parent. Each visit override
 * checks one node kind, such as call argument order, function bodies and return types, array,
 * field and dereference bases, assignment targets or return values, before handing the node back
 * to the adapter.
 */
package cn.com.solbevel.scan.ir.util;

import cn.com.solbevel.messaging.MessageManager;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRArrayAccess;
import cn.com.solbevel.scan.ir.nodes.IRAssignmentStmt;
import cn.com.solbevel.scan.ir.nodes.IRBlock;
import cn.com.solbevel.scan.ir.nodes.IRDereference;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFieldAccess;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRGoto;
import cn.com.solbevel.scan.ir.nodes.IRIndexedAccess;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.nodes.IRReturnStmt;
import cn.com.solbevel.scan.ir.nodes.IRStatement;
import cn.com.solbevel.scan.ir.nodes.IRThrowStmt;
import cn.com.solbevel.scan.ir.nodes.IRType;
import cn.com.solbevel.scan.ir.nodes.IRValueReturn;
import cn.com.solbevel.scan.ir.nodes.IRVarAccess;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.scan.metadata.Type;

import java.util.List;

public class IRValidator extends IRVisitorAdapter<IRNode, Void> {
	protected void fail(IRNode n, String msg) {
		// Every problem uses the same message id together with the node's file and starting line,
		// so the walk always continues past it.
		MessageManager.warning(1388, n.getFile(), n.getLineStart(), msg);
	}
	
	@Override
	protected void defaultVisit(IRNode n, IRNode param) {
		// A null param skips the parent check, which lets the walk start at any root node.
		if (param != null && n.getParent() != param) {
			fail(n, "Parent pointer set incorrectly");
		}
		
		n.childrenAccept(this, n);
	}
	
	@Override
	protected Void visitExpressionTypeCast(IRExpression node, IRNode param) {
		IRType tc = node.getTypeCast();
		if (tc != null) {
			// Both branches pass the node itself as the parameter, so the cast's children are
			// checked against this expression as their parent.
			return super.visitExpressionTypeCast(node, node);
		}
		return super.visitExpressionTypeCast(node, node);
	}
	
	@Override
	public Void visit(IRVarAccess va, IRNode cause) {
		IRVarDecl decl = va.getResolvedDecl();
		// A declaration with no compilation unit is no longer attached to any tree.
		if (decl.getCompilationUnit() == null) {
			fail(va, "Variable access resolves to orphaned declaration");
		}
		return super.visit(va, cause);
	}
	
	@Override
	public Void visit(IRGoto go, IRNode cause) {
		if (go.getTarget() == null) {
			fail(go, "Unable to locate goto target");
		}
		return super.visit(go, cause);
	}
	
	@Override
	public Void visit(IRFunCall call, IRNode cause) {
		// Verify the argument list is in the correct form
		List<IRLocation> args = call.getArglist();
		// Both indexes stay at -1 until the first spread argument of their kind is seen. Later
		// arguments are judged by whether a spread has already appeared.
		int indexMapSpread = -1, indexListSpread = -1;
		for (int i = 0; i < args.size(); i++) {
			IRLocation arg = args.get(i);
			if (arg.getAnnotation(IRFunCall.ANN_LIST_SPREAD) != null) {
				if (indexListSpread == -1) {
					indexListSpread = i;
				} else {
					fail(call, "Argument " + i + " is a list-spread argument.  " +
							"There can only be one list-spread argument.");
				}
			} else if (arg.getAnnotation(IRFunCall.ANN_MAP_SPREAD) != null) {
				if (indexMapSpread == -1) {
					indexMapSpread = i;
				} else {
					fail(call, "Argument " + i + " is a map-spread argument.  " +
							"There can only be one map-spread argument.");
				}
			} else {
				String name = arg.getAnnotation(IRFunCall.ANN_ARG_NAME);
				if (name == null) {
					// For example, in (*list, x) the positional x at index 1 fails because the
					// list-spread was found at index 0.
					if (indexListSpread != -1) {
						fail(call, "Argument " + i + " is positional and came " +
								"after a list-spread argument");
					}
					if (indexMapSpread != -1) {
						fail(call, "Argument " + i + " is positional and came " +
								"after a map-spread argument");
					}
				} else if (name != null && indexMapSpread != -1) {
					fail(call, "Argument " + i + " is named and came after a " +
							"map-spread argument");
				}
			}
		}
		// This catches the case where only the list-spread is out of order. For (**m, *l), the
		// map-spread is at index 0 and the list-spread at index 1, and 1 > 0 fails.
		if (indexMapSpread != -1 && indexListSpread > indexMapSpread) {
			fail(call, "A list-spread argument must come before a map-spread argument");
		}
		
		return super.visit(call, cause);
	}
	
	@Override
	public Void visit(IRFunDecl decl, IRNode cause) {
		IRBlock body = decl.getBody();
		if (body != null) {
			if (body.getChildCount() <= 0) {
				fail(decl, "No statements in function body");
			} else {
				// Only the last statement is checked, so a return earlier in the body does not
				// count.
				IRStatement last = body.getStatement(body.getChildCount() - 1);
				// Functions whose names start with this prefix do not need a trailing return.
				if (!(last instanceof IRReturnStmt) && !decl.getName().startsWith("~sksy~annotations~function~")) {
					fail(body, "No return statement at end of function");
				}
			}
		}
		
		List<IRVarDecl> params = decl.getParamList();
		Language lang = decl.getCompilationUnit().getSourceLanguage();
		for (IRVarDecl param : params) {
			Type paramTy = param.getTypeAsWritten();
			// Each parameter is judged by its written type against the source language of the
			// enclosing compilation unit.
			if (!paramTy.isAllowedParameterType(lang)) {
				fail(param, "Function declaration has invalid parameter type: '" + paramTy + "'");
			}
		}
		Type retTy = decl.getReturnType().getType();
		if (!retTy.isAllowedParameterType(lang)) {
			fail(decl, "Function declaration has invalid return type: '" + retTy + "'");
		}
		
		return super.visit(decl, cause);
	}
	
	@Override
	public Void visit(IRArrayAccess arr, IRNode cause) {
		Type baseTy = arr.getBase().getTypeAsWritten().unwrapOuterTypedefs();
		
		Language currentLanguage = arr.getCompilationUnit().getSourceLanguage();
		if (arr instanceof IRIndexedAccess) {
			// Unknown and Any base types are accepted because their array-ness cannot be ruled
			// out.
			if (!(baseTy instanceof Type.Array) &&
				!(baseTy instanceof Type.Unknown) &&
				!(baseTy instanceof Type.Any)) {
				fail(arr, "Array access against non-array type: '" + baseTy + "'");
			}
		}
		// C and COBOL may index a base that is not a dereference. Other languages must dereference
		// it first.
		if (!(arr.getBase() instanceof IRDereference) &&
				!currentLanguage.isC() && !currentLanguage.isCobol()) {
			fail(arr, "Array base must be a dereference expression");
		}
		return super.visit(arr, cause);
	}
	
	@Override
	public Void visit(IRFieldAccess acc, IRNode cause) {
		IRExpression instance = acc.getInstance();
		Language currentLanguage = acc.getCompilationUnit().getSourceLanguage();
		if (instance != null && !(instance instanceof IRDereference) && !currentLanguage.isC() && !currentLanguage.isCobol()) {
			fail(acc, "Field access '" + acc.getName() + "' must dereference the base instance");
		}
		return super.visit(acc, cause);
	}
	
	@Override
	public Void visit(IRDereference deref, IRNode cause) {
		Type baseTy = deref.getBase().getTypeAsWritten().unwrapOuterTypedefs();
		// The null type is accepted even though it is not dereferenceable.
		if (!baseTy.isDereferenceable() && baseTy != Type.NULL) {
			fail(deref, "Dereference of non-pointer base type: '" + baseTy + "'");
		}
		return super.visit(deref, cause);
	}
	
	@Override
	public Void visit(IRAssignmentStmt assn, IRNode cause) {
		Type lhsTy = assn.getLhs().getTypeAsWritten();
		
		Language currentLanguage = assn.getCompilationUnit().getSourceLanguage();
		// A target passes if it could be a pointer, is primitive or is unknown. C, COBOL and .NET
		// skip this check entirely.
		if (!lhsTy.isPossiblePointerType() && !(lhsTy instanceof Type.Primitive) && !(lhsTy instanceof Type.Unknown) && !currentLanguage.isC() && !currentLanguage.isCobol() && !currentLanguage.isDotnet()) {
			fail(assn, "LHS of assignment is unassignable type: '" + lhsTy + "'");
		}
		
		return super.visit(assn, cause);
	}
	
	@Override
	public Void visit(IRReturnStmt ret, IRNode cause) {
		IRFunDecl fd = ret.getEnclosingFunDecl();
		Type retTy = fd.getReturnType().getType();
		// A throw statement can be a value return, yet it is allowed in a void function.
		if (retTy == Type.VOID && (ret instanceof IRValueReturn) && !(ret instanceof IRThrowStmt)) {
			fail(ret, "Returning a value from a void function");
		}
		// Returns created by the tool may leave out a value even in non-void functions.
		if (retTy != Type.VOID && !(ret instanceof IRValueReturn) && !ret.isToolGenerated()) {
			fail(ret, "Return from non-void function without a value");
		}
		return super.visit(ret, cause);
	}
}
