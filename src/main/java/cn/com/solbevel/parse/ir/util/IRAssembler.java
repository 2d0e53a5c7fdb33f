/*
 * Builds a tree of STNode objects from paired start and end calls: each start pushes a new node
 * onto a stack, and the matching end pops it and attaches it as a child of the node now on top.
 * The first node ever started becomes the result root. Callers must close nodes in reverse order
 * of opening, and the append methods need a block on top of the stack.
 */
package cn.com.solbevel.parse.ir.util;

import cn.com.solbevel.parse.ir.SourceInfo;
import cn.com.solbevel.parse.translator.nodes.STBlock;
import cn.com.solbevel.parse.translator.nodes.STClassDecl;
import cn.com.solbevel.parse.translator.nodes.STCompilationUnit;
import cn.com.solbevel.parse.translator.nodes.STFunDecl;
import cn.com.solbevel.parse.translator.nodes.STIfElse;
import cn.com.solbevel.parse.translator.nodes.STNode;
import cn.com.solbevel.parse.translator.nodes.STStatement;
import cn.com.solbevel.parse.translator.nodes.STWhileStmt;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.util.SKYFile;

import java.util.LinkedList;

public class IRAssembler {

	/**
	 * Set only by the first node started and never reset, so later roots on the same assembler are
	 * not returned.
	 */
	protected STNode result = null;
	protected LinkedList<STNode> nodeStack = new LinkedList<STNode>();

	public STNode getCurrentNode() {
		if (nodeStack.isEmpty())
			return null;
		return nodeStack.getLast();
	}

	public int getDepth() {
		return nodeStack.size();
	}

	public STNode getNode(int i) {
		return nodeStack.get(i);
	}

	public STNode getResult() {
		return result;
	}

	//=====================================================================
	// Assembly functions
	//=====================================================================

	private void startNode(STNode node) {
		if (result == null)
			result = node;
		nodeStack.addLast(node);
	}

	private void endNode() {
		STNode node = nodeStack.removeLast();
		//Empty _plsql_block functions are dropped instead of being attached to the parent
		if (node instanceof STFunDecl) {
			STBlock block = ((STFunDecl) node).getBody();
			if (block != null && block.getChildCount() == 0 && ((STFunDecl) node).getName().startsWith("_plsql_block"))
				return;
		}
		// Popping the root leaves the stack empty, so it is attached nowhere but stays reachable
		// through result.
		if (!nodeStack.isEmpty())
			nodeStack.getLast().addChild(node);
	}

	public void startCompilationUnit(Language sourceType, SKYFile sourceFile, SourceInfo sourceInfo) {
		STCompilationUnit nstcu = new STCompilationUnit(sourceInfo, sourceType, sourceFile);
		startNode(nstcu);
	}

	public void endCompilationUnit() {
		endNode();

	}

	public void startClassDecl(SourceInfo sourceInfo) {
		STClassDecl cd = new STClassDecl(sourceInfo);
		startNode(cd);
	}

	public void endClassDecl() {
		endNode();
	}

	public void startFunDecl(SourceInfo sourceInfo) {
		STFunDecl nstfd = new STFunDecl(sourceInfo);
		startNode(nstfd);
	}

	public void endFunDecl() {
		endNode();
	}

	/**
	 * Call this method INSTEAD of endFunDecl for nested functions.
	 */
	public void endNestedFunDecl() {
		// Pops without attaching, so the nested function is not added to its parent here.
		nodeStack.removeLast();
	}

	public STBlock startBlock(SourceInfo sourceInfo) {
		STBlock nstblock = new STBlock(sourceInfo);
		startNode(nstblock);
		return nstblock;
	}

	public void endBlock() {
		endNode();
	}

	public void startWhileStmt(SourceInfo sourceInfo) {
		STWhileStmt nstws = new STWhileStmt(sourceInfo);
		startNode(nstws);
	}

	public void endWhileStmt() {
		endNode();
	}

	public void startIfElse(SourceInfo sourceInfo) {
		STIfElse nstie = new STIfElse(sourceInfo);
		startNode(nstie);
	}

	public void endIfElse() {
		endNode();
	}

	public void append(StatementList sl) {
		STBlock block = (STBlock) nodeStack.getLast();
		STStatement[] stmts = sl.getStatements();

		for (int i = 0; i < stmts.length; i++)
			append(stmts[i]);
	}

	public void append(STStatement statement) {
		// Throws ClassCastException if the top node is not a block, and NoSuchElementException if
		// the stack is empty.
		STBlock block = (STBlock) nodeStack.getLast();
		block.addChild(statement);
	}

	/**
	 * Remove and return the node currently at the top of the stack
	 */
	public STNode removeCurrentNode() {
		// Unlike endNode, this discards the node from the stack without attaching it to the node
		// below.
		if (nodeStack.isEmpty()) {
			return null;
		} else {
			return nodeStack.removeLast();
		}
	}

	/**
	 * Pushes an existing node. It joins its parent only when a later end call pops it, and it
	 * becomes the result if nothing was started before.
	 */
	public void setCurrentNode(STNode node) {
		startNode(node);
	}

}
