/*
 * Default IRVisitor in which each specific overload casts its node to a more general type and
 * calls that overload, so every visit climbs a chain such as IRIfThenElse to IRIfThen,
 * IRConditional, IRStatement and finally IRNode. visit(IRNode) walks the node's children with this
 * same visitor and returns null, so without overrides every overload returns null. Because each
 * step is a call on this, a subclass that overrides one overload, such as visit(IRStatement),
 * intercepts every node type whose chain passes through it, and children reached through
 * childrenAccept dispatch to the subclass too.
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
 * Basic implementation of the IRVisitor interface that only visits children. Can be
 * overridden to customize behavior of the visitor.
 *
 *
 * @param <P> Generic parameter type
 * @param <R> Generic return type
 */
public class IRVisitorAdapter<P, R> implements IRVisitor<P, R> {

	/**
	 * Default visitor behavior, usually visits children.
	 */
	protected void defaultVisit(IRNode n, P p) {
		// Passes this visitor on, so subclass overrides also apply to every child; any result from
		// the child visits is dropped here.
		n.childrenAccept(this, p);
	}

	/**
	 * Visits the expression's type cast node if it has one and returns that visit's result;
	 * returns null when there is no cast.
	 */
	protected R visitExpressionTypeCast(IRExpression n, P p) {
		return n.hasTypeCast() ? n.getTypeCast().accept(this, p) : null;
	}

	@Override
	public R visit(IRAllocation n, P p) {
		return visit((IRExpression) n, p);

	}

	@Override
	public R visit(IRAlternativeFunCall n, P p) {
		// Stops the chain by returning null without reaching visit(IRNode), so the children of an
		// IRAlternativeFunCall are not walked unless a subclass overrides this.
		return null;
	}

	@Override
	public R visit(IRArrayAccess n, P p) {
		return visit((IRLocation) n, p);
	}

	@Override
	public R visit(IRAssignmentStmt n, P p) {
		return visit((IRStatement) n, p);
	}

	@Override
	public R visit(IRBinaryOpExp n, P p) {
		return visit((IROpExp) n, p);
	}

	@Override
	public R visit(IRBlock n, P p) {
		return visit((IRStatement) n, p);
	}

	@Override
	public R visit(IRCallStmt n, P p) {
		return visit((IRStatement) n, p);
	}

	@Override
	public R visit(IRCatchBlock n, P p) {
		// IRCatchBlock, like IRCompilationUnit and IRType, goes straight to visit(IRNode) and
		// skips IRStatement, so statement overrides never see it.
		return visit((IRNode) n, p);
	}

	@Override
	public R visit(IRClassDecl n, P p) {
		return visit((IRDecl) n, p);
	}

	@Override
	public R visit(IRCompilationUnit n, P p) {
		return visit((IRNode) n, p);
	}

	@Override
	public R visit(IRConditional n, P p) {
		return visit((IRStatement) n, p);
	}

	@Override
	public R visit(IRDecl n, P p) {
		// IRClassDecl, IRFieldDecl, IRFunDecl and IRVarDecl meet here before IRNode, whereas
		// IRDeclStatement takes the IRStatement path instead.
		return visit((IRNode) n, p);

	}

	@Override
	public R visit(IRDeclStatement n, P p) {
		return visit((IRStatement) n, p);
	}

	@Override
	public R visit(IRDereference n, P p) {
		return visit((IRLocation) n, p);
	}

	@Override
	public R visit(IRExpression n, P p) {
		// The type cast is visited before the children and its result is discarded; this runs for
		// every node whose chain reaches IRExpression, such as allocations, literals, calls and
		// location accesses.
		visitExpressionTypeCast(n, p);

		return visit((IRNode) n, p);
	}

	@Override
	public R visit(IRFieldAccess n, P p) {
		return visit((IRLocation) n, p);
	}

	@Override
	public R visit(IRFieldDecl n, P p) {
		return visit((IRDecl) n, p);
	}

	@Override
	public R visit(IRFunCall n, P p) {
		return visit((IRExpression) n, p);
	}

	@Override
	public R visit(IRFunctionPointerCall n, P p) {
		return visit((IRFunCall) n, p);
	}

	@Override
	public R visit(IRFunDecl n, P p) {
		return visit((IRDecl) n, p);
	}

	@Override
	public R visit(IRFunIdentifier n, P p) {
		return visit((IRExpression) n, p);
	}

	@Override
	public R visit(IRGoto n, P p) {
		return visit((IRStatement) n, p);
	}

	@Override
	public R visit(IRIfThen n, P p) {
		// IRIfThen, IRIfThenElse through it, and IRWhileStmt all reach visit(IRConditional) before
		// visit(IRStatement), so one override there covers all three.
		return visit((IRConditional) n, p);
	}

	@Override
	public R visit(IRIfThenElse n, P p) {
		return visit((IRIfThen) n, p);
	}

	@Override
	public R visit(IRIndexedAccess n, P p) {
		// IRIndexedAccess and IRMapAccess share visit(IRArrayAccess), which continues through
		// IRLocation and IRExpression, so their type casts are visited too.
		return visit((IRArrayAccess) n, p);
	}

	@Override
	public R visit(IRLateBoundFunCall n, P p) {
		return visit((IRFunCall) n, p);
	}

	@Override
	public R visit(IRLiteralExp n, P p) {
		return visit((IRExpression) n, p);
	}

	@Override
	public R visit(IRLocation n, P p) {
		return visit((IRExpression) n, p);
	}

	@Override
	public R visit(IRMapAccess n, P p) {
		return visit((IRArrayAccess) n, p);
	}

	@Override
	public R visit(IRNode n, P p) {
		// Every chain except IRAlternativeFunCall ends here; children are walked and the result is
		// always null, so a subclass that wants a value must override an overload along the path.
		defaultVisit(n, p);
		return null;
	}

	@Override
	public R visit(IRNonstaticFieldAccess n, P p) {
		return visit((IRFieldAccess) n, p);
	}

	@Override
	public R visit(IRNoOpStmt n, P p) {
		return visit((IRStatement) n, p);
	}

	@Override
	public R visit(IROpExp n, P p) {
		return visit((IRExpression) n, p);
	}

	@Override
	public R visit(IRReturnStmt n, P p) {
		return visit((IRStatement) n, p);
	}

	@Override
	public R visit(IRStatement n, P p) {
		return visit((IRNode) n, p);
	}

	@Override
	public R visit(IRStaticFieldAccess n, P p) {
		return visit((IRFieldAccess) n, p);
	}

	@Override
	public R visit(IRThrowStmt n, P p) {
		// A throw climbs through IRValueReturn and IRReturnStmt to IRStatement, so overriding
		// visit(IRReturnStmt) also catches IRThrowStmt and IRValueReturn nodes.
		return visit((IRValueReturn) n, p);
	}

	@Override
	public R visit(IRTryCatchFinally n, P p) {
		return visit((IRStatement) n, p);
	}

	@Override
	public R visit(IRType n, P p) {
		return visit((IRNode) n, p);
	}

	@Override
	public R visit(IRUnaryOpExp n, P p) {
		return visit((IROpExp) n, p);
	}

	@Override
	public R visit(IRValueReturn n, P p) {
		return visit((IRReturnStmt) n, p);
	}

	@Override
	public R visit(IRVarAccess n, P p) {
		return visit((IRLocation) n, p);
	}

	@Override
	public R visit(IRVarDecl n, P p) {
		return visit((IRDecl) n, p);
	}

	@Override
	public R visit(IRWhileStmt n, P p) {
		return visit((IRConditional) n, p);
	}

}
