/*
 * Generic visitor over intermediate representation nodes, with one visit overload per node class;
 * P is an extra argument carried into each visit and R is the value each visit gives back. Java
 * picks the overload from the argument's compile-time type, so code that holds a node through a
 * general reference such as IRNode reaches the general overload, not the one for the object's
 * runtime class.
 */
package cn.com.solbevel.scan.ir;

import cn.com.solbevel.scan.ir.nodes.IRAllocation;
import cn.com.solbevel.scan.ir.nodes.IRAlternativeFunCall;
import cn.com.solbevel.scan.ir.nodes.IRArrayAccess;
import cn.com.solbevel.scan.ir.nodes.IRAssignmentStmt;
import cn.com.solbevel.scan.ir.nodes.IRBinaryOpExp;
import cn.com.solbevel.scan.ir.nodes.IRBlock;
import cn.com.solbevel.scan.ir.nodes.IRCallStmt;
import cn.com.solbevel.scan.ir.nodes.IRCatchBlock;
import cn.com.solbevel.scan.ir.nodes.IRClassDecl;
import cn.com.solbevel.scan.ir.nodes.IRCompilationUnit;
import cn.com.solbevel.scan.ir.nodes.IRConditional;
import cn.com.solbevel.scan.ir.nodes.IRDecl;
import cn.com.solbevel.scan.ir.nodes.IRDeclStatement;
import cn.com.solbevel.scan.ir.nodes.IRDereference;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFieldAccess;
import cn.com.solbevel.scan.ir.nodes.IRFieldDecl;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRFunIdentifier;
import cn.com.solbevel.scan.ir.nodes.IRFunctionPointerCall;
import cn.com.solbevel.scan.ir.nodes.IRGoto;
import cn.com.solbevel.scan.ir.nodes.IRIfThen;
import cn.com.solbevel.scan.ir.nodes.IRIfThenElse;
import cn.com.solbevel.scan.ir.nodes.IRIndexedAccess;
import cn.com.solbevel.scan.ir.nodes.IRLateBoundFunCall;
import cn.com.solbevel.scan.ir.nodes.IRLiteralExp;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.ir.nodes.IRMapAccess;
import cn.com.solbevel.scan.ir.nodes.IRNoOpStmt;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.nodes.IRNonstaticFieldAccess;
import cn.com.solbevel.scan.ir.nodes.IROpExp;
import cn.com.solbevel.scan.ir.nodes.IRReturnStmt;
import cn.com.solbevel.scan.ir.nodes.IRStatement;
import cn.com.solbevel.scan.ir.nodes.IRStaticFieldAccess;
import cn.com.solbevel.scan.ir.nodes.IRThrowStmt;
import cn.com.solbevel.scan.ir.nodes.IRTryCatchFinally;
import cn.com.solbevel.scan.ir.nodes.IRType;
import cn.com.solbevel.scan.ir.nodes.IRUnaryOpExp;
import cn.com.solbevel.scan.ir.nodes.IRValueReturn;
import cn.com.solbevel.scan.ir.nodes.IRVarAccess;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;
import cn.com.solbevel.scan.ir.nodes.IRWhileStmt;

/**
 * Visitor interface for intermediate representation nodes. 
 *
 */
public interface IRVisitor<P, R> {
	/**
	 * Overloads appear in alphabetical order of node class; the order has no bearing on which one
	 * a call selects.
	 */
	public R visit(IRAllocation n, P p);
	/**
	 * Every concrete implementer must give a body for each overload; IRVisitorAdapter returns null
	 * here without visiting children.
	 */
	public R visit(IRAlternativeFunCall n, P p);
	public R visit(IRArrayAccess n, P p);
	public R visit(IRAssignmentStmt n, P p);
	public R visit(IRBinaryOpExp n, P p);
	public R visit(IRBlock n, P p);
	public R visit(IRCallStmt n, P p);
	public R visit(IRCatchBlock n, P p);
	public R visit(IRClassDecl n, P p);
	public R visit(IRCompilationUnit n, P p);
	public R visit(IRConditional n, P p);
	public R visit(IRDecl n, P p);
	public R visit(IRDeclStatement n, P p);
	public R visit(IRDereference n, P p);
	/**
	 * A call whose argument is statically typed as IRExpression selects this overload, whatever
	 * the object's runtime class.
	 */
	public R visit(IRExpression n, P p);
	public R visit(IRFieldAccess n, P p);
	public R visit(IRFieldDecl n, P p);
	public R visit(IRFunCall n, P p);
	public R visit(IRFunctionPointerCall n, P p);
	public R visit(IRFunDecl n, P p);
	public R visit(IRFunIdentifier n, P p);
	public R visit(IRGoto n, P p);
	public R visit(IRIfThen n, P p);
	public R visit(IRIfThenElse n, P p);
	public R visit(IRIndexedAccess n, P p);
	public R visit(IRLateBoundFunCall n, P p);
	public R visit(IRLiteralExp n, P p);
	public R visit(IRLocation n, P p);
	public R visit(IRMapAccess n, P p);
	/**
	 * The most general overload; IRVisitorAdapter ends nearly all of its delegation chains here.
	 */
	public R visit(IRNode n, P p);
	public R visit(IRNonstaticFieldAccess n, P p);
	public R visit(IRNoOpStmt n, P p);
	public R visit(IROpExp n, P p);
	public R visit(IRReturnStmt n, P p);
	public R visit(IRStatement n, P p);
	public R visit(IRStaticFieldAccess n, P p);
	public R visit(IRThrowStmt n, P p);
	public R visit(IRTryCatchFinally n, P p);
	public R visit(IRType n, P p);
	public R visit(IRUnaryOpExp n, P p);
	public R visit(IRValueReturn n, P p);
	public R visit(IRVarAccess n, P p);
	public R visit(IRVarDecl n, P p);
	/**
	 * Adding a node class to the IR means adding an overload here, which every concrete
	 * implementer, including IRVisitorAdapter, must then supply.
	 */
	public R visit(IRWhileStmt n, P p);
}
