/*
 * Serializes a CompilationUnitBean tree into a UTF-8 text IR file, one token at a time.
 * write(File) opens the stream and calls compilationUnit, which writes file and language headers
 * and then sends each top-level declaration to varDecl, funDecl or the nested
 * TypeSignatureGenerator for classes. Those walk down through the statement, expression, location
 * and type dispatchers, which all end in write(String). Layout and source-marker state (indent,
 * newline, curLineNumber, curFile, includeSourceInfo, language) is kept in fields and never reset,
 * so a second write(File) call continues from where the first one left off. TypeSignatureGenerator
 * prints part of its output straight to the same PrintWriter, which bypasses the indentation and
 * spacing logic.
 */
package cn.com.solbevel.java.bean.txt;

import cn.com.solbevel.java.bean.AssociativeIndexBean;
import cn.com.solbevel.java.bean.CompilationUnitBean;
import cn.com.solbevel.java.bean.IndexBean;
import cn.com.solbevel.java.bean.ModifiableBean;
import cn.com.solbevel.java.bean.NodeBean;
import cn.com.solbevel.java.bean.SourceInfoBean;
import cn.com.solbevel.java.bean.TypeBean;
import cn.com.solbevel.java.bean.decl.ClassDeclBean;
import cn.com.solbevel.java.bean.decl.DeclBean;
import cn.com.solbevel.java.bean.decl.FieldDeclBean;
import cn.com.solbevel.java.bean.decl.FunDeclBean;
import cn.com.solbevel.java.bean.decl.SourceNoneBean;
import cn.com.solbevel.java.bean.decl.VarDeclBean;
import cn.com.solbevel.java.bean.expression.AllocationBean;
import cn.com.solbevel.java.bean.expression.ExpressionBean;
import cn.com.solbevel.java.bean.expression.FunCallBean;
import cn.com.solbevel.java.bean.expression.FunIdentifierBean;
import cn.com.solbevel.java.bean.expression.OpExpBean;
import cn.com.solbevel.java.bean.literal.BooleanLiteralBean;
import cn.com.solbevel.java.bean.literal.CharLiteralBean;
import cn.com.solbevel.java.bean.literal.DoubleLiteralBean;
import cn.com.solbevel.java.bean.literal.FloatLiteralBean;
import cn.com.solbevel.java.bean.literal.IntLiteralBean;
import cn.com.solbevel.java.bean.literal.LiteralExpBean;
import cn.com.solbevel.java.bean.literal.LongLiteralBean;
import cn.com.solbevel.java.bean.literal.NullLiteralBean;
import cn.com.solbevel.java.bean.literal.StringLiteralBean;
import cn.com.solbevel.java.bean.location.ArrayAccessBean;
import cn.com.solbevel.java.bean.location.DereferenceBean;
import cn.com.solbevel.java.bean.location.FieldAccessBean;
import cn.com.solbevel.java.bean.location.LocationBean;
import cn.com.solbevel.java.bean.location.VarAccessBean;
import cn.com.solbevel.java.bean.statement.AssignmentStmtBean;
import cn.com.solbevel.java.bean.statement.BlockBean;
import cn.com.solbevel.java.bean.statement.CallStmtBean;
import cn.com.solbevel.java.bean.statement.DeclStatementBean;
import cn.com.solbevel.java.bean.statement.GotoBean;
import cn.com.solbevel.java.bean.statement.IfElseBean;
import cn.com.solbevel.java.bean.statement.NoOpStmtBean;
import cn.com.solbevel.java.bean.statement.ReturnStmtBean;
import cn.com.solbevel.java.bean.statement.StatementBean;
import cn.com.solbevel.java.bean.statement.ThrowStmtBean;
import cn.com.solbevel.java.bean.statement.WhileStmtBean;
import cn.com.solbevel.messaging.MessageManager;
import cn.com.solbevel.parse.ir.IRModifierSet;
import cn.com.solbevel.parse.ir.IRModifiers;
import cn.com.solbevel.parse.ir.IROperators;
import cn.com.solbevel.parse.ir.PrimitiveType;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.util.FilePath;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Holds one compilation unit and the layout state for a single pass over it; out is null until
 * write(File) runs, so the public emitting methods fail if called first.
 */
public class IRTxtWriter {
	private CompilationUnitBean compilationUnitBean;
	private PrintWriter out;

	/**
	 * Starts true and is only ever turned off, by a SourceNoneBean declaration; it gates the file
	 * header and every writeSourceInfo call from then on.
	 */
	private boolean includeSourceInfo = true;
	private int curLineNumber = 0;
	/**
	 * Written in the header, and replaced whenever a node's SourceInfoBean carries its own source
	 * file.
	 */
	private FilePath curFile = null;

	/**
	 * Number of tabs put before the first token of a line; block raises it by one for its
	 * statements.
	 */
	private int indent = 0;
	/**
	 * True when the next token begins a line, which makes write(String) emit tabs instead of a
	 * separating space; only endline sets it, so direct out.print or out.println calls and
	 * embedded "\n" characters leave it unchanged.
	 */
	private boolean newline = true;
	/**
	 * Set in compilationUnit only while source info is included; getColumnNumber reads it to
	 * suppress columns for CFML.
	 */
	private Language language;

	/**
	 * Shared zero-length result so getModifierTokens does not allocate an array for an unmodified
	 * node.
	 */
	private static final String[] EMPTY_TOKENS = new String[0];

	public IRTxtWriter(CompilationUnitBean compilationUnitBean, FilePath curFile) {
		this.compilationUnitBean = compilationUnitBean;
		this.curFile = curFile;
	}

	/**
	 * Closing the OutputStreamWriter flushes everything printed through out; PrintWriter swallows
	 * its own write errors, so the IOException caught here comes from opening the file, the
	 * charset lookup or closing.
	 */
	public void write(File file) {
		try (FileOutputStream fileOutputStream = new FileOutputStream(file);
				OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream, "UTF-8");) {
			out = new PrintWriter(outputStreamWriter);
			compilationUnit();
		} catch (IOException e1) {
			throw new UncheckedIOException(e1);
		}
	}

	/**
	 * The first token on a line gets indent tabs and no leading space, and later tokens get one
	 * space each; with indent 2, write("a") then write("b") yields "\t\ta b".
	 */
	protected void write(String token) {
		if (newline) {
			for (int i = 0; i < indent; i++) {
				out.print('\t');
			}
			out.print(token);
			newline = false;
			return;
		}
		out.print(" " + token);
	}

	private void compilationUnit() {
		if (includeSourceInfo) {
			write("#source-file " + curFile.getPlatformSpecificString());
			endline();
			// getLanguage is used as an ordinal into Language.values(), so a value outside that
			// range throws ArrayIndexOutOfBoundsException.
			language = Language.values()[compilationUnitBean.getLanguage()];
			write("#source-type " + language);
			endline();
			// Source info of the unit itself follows the two header lines, so its line marker
			// appears before any declaration.
			writeSourceInfo(compilationUnitBean);
		}

		List<DeclBean> decls = compilationUnitBean.getDecls();

		for (DeclBean declNode : decls) {

			if (declNode instanceof VarDeclBean) {
				VarDeclBean varDeclNode = (VarDeclBean) declNode;
				varDecl(varDeclNode);
			} else if (declNode instanceof FunDeclBean) {
				FunDeclBean funDeclNode = (FunDeclBean) declNode;
				funDecl(funDeclNode);
			} else if (declNode instanceof ClassDeclBean) {
				ClassDeclBean classDeclNode = (ClassDeclBean) declNode;
				// closure is true once a SourceNoneBean has been seen, so members of later classes
				// are printed without source markers or annotations.
				printSignaturesFromTypeMeta(classDeclNode, !includeSourceInfo);
			} else if (declNode instanceof SourceNoneBean) {
				// all following declarations are written without source positions
				includeSourceInfo = false;
			} else {
				// writeLog has an empty body, so an unrecognised declaration produces no output at
				// all.
				writeLog("无法识别的声明类型");
			}

		}
	}

	/**
	 * Emits a full function: modifiers, return type, normalized unique name, parameters as
	 * complete declarations, then quoted name, optional namespace, overrides, exceptions,
	 * annotations, and finally either the body block or a bare ";".
	 */
	public void funDecl(FunDeclBean node) {

		writeSourceInfo(node);

		writeModifiers(node);

		// type() reads from its argument straight away, so every FunDeclBean needs a non-null
		// return type.
		type(node.getReturnType());

		write(normalize(node.getUniqueName()));

		write("(");
		List<VarDeclBean> params = node.getParms();
		if (params != null) {
			for (int i = 0; i < params.size(); i++) {
				varDecl(params.get(i));
				if (i < params.size() - 1) {
					write(",");
				}
			}
		}

		// The comma before "..." is written only when real parameters exist, so a variadic
		// function with no parameters prints "( ... )".
		if (node.isVarArg()) {
			if (params != null && !params.isEmpty()) {
				write(",");
			}
			write("...");
		}

		write(") : ");

		// escape returns its argument as is, so the name appears between the quotes exactly as
		// stored.
		write('"' + escape(node.getName()) + '"');

		String ns = node.getNamespac();

		if (ns != null && !ns.isEmpty()) {
			write(" : \"" + escape(ns) + "\"");
		}

		List<String> overrides = node.getOverrides();
		if (overrides != null && !overrides.isEmpty()) {

			write(" :overrides: ");

			boolean first = true;
			for (String override : overrides) {
				if (!first) {
					write(", ");
				}
				first = false;
				write(escape(override));
			}

		}

		// The exceptions marker is written whenever the set is non-null, so an empty set still
		// prints " :exceptions: " with no types after it.
		Set<TypeBean> excps = node.getExceptions();
		if (excps != null) {
			write(" :exceptions: ");
			int i = 0;
			for (TypeBean iter : excps) {
				if (i++ > 0) {
					write(", ");
				}
				type(iter);
			}
		}

		writeSourceAnnotations(node);

		if (node.getBody() != null) {
			block(node.getBody());
		} else {
			write(";");
			endline();
		}
	}

	/**
	 * Opens "{" after any source marker and labels, indents the statements one level, and closes
	 * with "}" on its own line.
	 */
	public void block(BlockBean node) {
		writeSourceInfoAndLabel(node);
		write("{");
		endline();

		indent++;

		List<StatementBean> statementNodes = node.getStatements();

		for (StatementBean statementNode : statementNodes) {
			statement(statementNode);
		}

		indent--;

		// Unlike writeSourceInfo, this end-line marker does not check includeSourceInfo, so blocks
		// keep their closing line markers even after a SourceNoneBean.
		if (node.getSourceInfo() != null && node.getSourceInfo().getLineEnd() != curLineNumber) {
			out.println();
			// The assignment updates curLineNumber so a following node on the same end line does
			// not repeat the marker.
			out.print("#source-line " + (curLineNumber = node.getSourceInfo().getLineEnd()));
			endline();
		}

		write("}");
		endline();
	}

	/**
	 * Dispatches on the runtime class; kinds not listed, including any without a branch here, fall
	 * to writeLog and are dropped.
	 */
	private void statement(StatementBean statementNode) {

		if (statementNode instanceof AssignmentStmtBean) {
			AssignmentStmtBean assignmentStmtNode = (AssignmentStmtBean) statementNode;
			assignmentStmt(assignmentStmtNode);
		} else if (statementNode instanceof BlockBean) {
			BlockBean blockNode = (BlockBean) statementNode;
			block(blockNode);
		} else if (statementNode instanceof CallStmtBean) {
			CallStmtBean callStmtNode = (CallStmtBean) statementNode;
			callStmt(callStmtNode);
		} else if (statementNode instanceof IfElseBean) {
			IfElseBean ifElseNode = (IfElseBean) statementNode;
			ifElse(ifElseNode);
		} else if (statementNode instanceof WhileStmtBean) {
			WhileStmtBean whileStmtNode = (WhileStmtBean) statementNode;
			whileStmt(whileStmtNode);
		} else if (statementNode instanceof DeclStatementBean) {
			DeclStatementBean declStatementNode = (DeclStatementBean) statementNode;
			declStatement(declStatementNode);
		} else if (statementNode instanceof GotoBean) {
			GotoBean gotoNode = (GotoBean) statementNode;
			nstGoto(gotoNode);
		} else if (statementNode instanceof NoOpStmtBean) {
			NoOpStmtBean noOpStmtNode = (NoOpStmtBean) statementNode;
			noOpStmt(noOpStmtNode);
		} else if (statementNode instanceof ReturnStmtBean) {
			ReturnStmtBean returnStmtNode = (ReturnStmtBean) statementNode;
			returnStmt(returnStmtNode);
		} else {
			writeLog("无法识别的语句类型");
		}
	}

	/**
	 * Writes labels but no source marker, so an empty statement never moves curLineNumber.
	 */
	public void noOpStmt(NoOpStmtBean node) {
		writeLabel(node);
		write(";");
		endline();
	}

	private void returnStmt(ReturnStmtBean node) {
		boolean isThrow = false;

		if (node instanceof ThrowStmtBean) {
			isThrow = true;
		}

		writeSourceInfoAndLabel(node);
		if (isThrow) {
			write(" :throw: ");
		} else {
			// The expression is optional, so a bare return prints ":return: ;".
			write(":return:");
		}
		ExpressionBean returnValueNode = node.getExpr();
		if (returnValueNode != null) {
			expression(returnValueNode);
		}
		write(";");
		endline();
	}

	public void nstGoto(GotoBean node) {
		writeSourceInfoAndLabel(node);
		write(":goto:");
		// The target label is written raw, matching the form writeLabel uses for the label itself.
		write(node.getTargetLabel());
		write(";");
		endline();
	}

	private void declStatement(DeclStatementBean node) {
		writeSourceInfoAndLabel(node);
		VarDeclBean varDeclNode = node.getDecl();
		varDecl(varDeclNode);
		write(";");
		endline();
	}

	public void whileStmt(WhileStmtBean node) {
		writeSourceInfoAndLabel(node);
		write(":while:");
		write("(");

		expression(node.getPredicate());

		write(")");
		// The predicate is wrapped in parentheses and the body is always a block, so a loop prints
		// ":while: ( cond )" followed by the braces.
		block(node.getBody());
	}

	public void assignmentStmt(AssignmentStmtBean assignmentStmtNode) {

		ExpressionBean lhsStmtNode = assignmentStmtNode.getLhs();
		ExpressionBean rhsStmtNode = assignmentStmtNode.getRhs();

		writeSourceInfoAndLabel(assignmentStmtNode);
		expression(lhsStmtNode);
		// Both sides go through the general expression dispatcher, so the left side may be any
		// location form, such as an array or field access.
		write(":=:");
		expression(rhsStmtNode);
		write(";");
		endline();

	}

	public void callStmt(CallStmtBean node) {
		writeSourceInfoAndLabel(node);
		FunCallBean funCallNode = node.getCall();
		funCall(funCallNode);
		write(";");
		endline();
	}

	public void ifElse(IfElseBean node) {
		writeSourceInfoAndLabel(node);
		write(":if:");
		write("(");
		ExpressionBean predicateNode = node.getPredicate();
		expression(predicateNode);
		write(")");
		// A missing if-body is reported and replaced by an empty pair of braces; the "\n" inside
		// that token does not set newline, so a following ":else:" is preceded by a space on the
		// next line.
		if (node.getIfBody() == null) {
			MessageManager.warnInternal("No if body in if/else? " + node.getSourceInfo());
			write("{ }\n");
		} else {
			block(node.getIfBody());
		}
		// The else branch is optional and is printed only when a body exists.
		if (node.getElseBody() != null) {
			write(":else:");
			block(node.getElseBody());
		}
	}

	/**
	 * LocationBean is tested last, so expression kinds with their own branch are handled there
	 * first.
	 */
	private void expression(ExpressionBean expressionNode) {
		if (expressionNode instanceof AllocationBean) {
			AllocationBean allocationNode = (AllocationBean) expressionNode;
			allocation(allocationNode);
		} else if (expressionNode instanceof FunCallBean) {
			FunCallBean funCallNode = (FunCallBean) expressionNode;
			funCall(funCallNode);
		} else if (expressionNode instanceof FunIdentifierBean) {
			FunIdentifierBean funIdentifierNode = (FunIdentifierBean) expressionNode;
			funId(funIdentifierNode);
		} else if (expressionNode instanceof LiteralExpBean) {
			LiteralExpBean literalNode = (LiteralExpBean) expressionNode;
			literalExp(literalNode);
		} else if (expressionNode instanceof OpExpBean) {
			OpExpBean opExpNode = (OpExpBean) expressionNode;
			opExp(opExpNode);
		} else if (expressionNode instanceof LocationBean) {
			LocationBean locationNode = (LocationBean) expressionNode;
			location(locationNode);
		} else {
			writeLog("无法识别的expression类型");
		}

	}

	private void location(LocationBean locationNode) {
		if (locationNode instanceof ArrayAccessBean) {
			ArrayAccessBean arrayAccessNode = (ArrayAccessBean) locationNode;
			arrayAccess(arrayAccessNode);
		} else if (locationNode instanceof DereferenceBean) {
			DereferenceBean dereferenceNode = (DereferenceBean) locationNode;
			dereference(dereferenceNode);
		} else if (locationNode instanceof FieldAccessBean) {
			FieldAccessBean fieldAccessNode = (FieldAccessBean) locationNode;
			fieldAccess(fieldAccessNode);
		} else if (locationNode instanceof VarAccessBean) {
			VarAccessBean varAccessNode = (VarAccessBean) locationNode;
			varAccess(varAccessNode);
		} else {
			writeLog("无法识别的location类型");
		}
	}

	/**
	 * Prints "( <cast> ( base ) [index] )"; for a[i] with no cast this traces to "( ( a ) [ i ]
	 * )", and a null base or index leaves its slot empty.
	 */
	private void arrayAccess(ArrayAccessBean arrayAccessNode) {
		LocationBean arrayBaseNode = arrayAccessNode.getBase();
		IndexBean indexNode = arrayAccessNode.getIndex();

		write("(");

		writeExpressionTypeCast(arrayAccessNode);

		write("(");
		if (arrayBaseNode != null) {
			location(arrayBaseNode);
		}

		write(")");

		if (indexNode != null) {
			index(indexNode);
		}

		write(")");
	}

	private void varAccess(VarAccessBean varAccessNode) {
		// The cast is written before the source info, so when a new line marker is needed the cast
		// stays at the end of the previous output line.
		writeExpressionTypeCast(varAccessNode);
		writeSourceInfo(varAccessNode);
		write(varAccessNode.getName());
	}

	/**
	 * Shape is "[ type ] ( instance ) :.: name", with the instance part left out for static
	 * access; the field's type must be non-null because type() reads it.
	 */
	private void fieldAccess(FieldAccessBean fieldAccessNode) {

		writeExpressionTypeCast(fieldAccessNode);
		writeSourceInfo(fieldAccessNode);
		write("[");
		type(fieldAccessNode.getType());
		write("]");

		ExpressionBean fieldBaseNode = fieldAccessNode.getInstance();
		if (fieldBaseNode != null) {
			write("(");
			expression(fieldBaseNode);
			write(")");
			write(":.:");
		}
		write(fieldAccessNode.getName());
	}

	/**
	 * The base is a LocationBean but goes through expression, which sends it back to location.
	 */
	private void dereference(DereferenceBean dereferenceNode) {
		write(":*: (");
		LocationBean dereferenceBaseNode = dereferenceNode.getBase();
		expression(dereferenceBaseNode);
		write(")");
	}

	private void opExp(OpExpBean opExpNode) {

		writeExpressionTypeCast(opExpNode);

		write("(");

		// The stored index is an ordinal into IROperators.values(); a value outside that range
		// throws.
		int operatorIndex = opExpNode.getOperatorIndex();
		IROperators operator = IROperators.values()[operatorIndex];
		ExpressionBean lhsNode = opExpNode.getLhs();
		ExpressionBean rhsNode = opExpNode.getRhs();
		// A null right operand marks a unary operator, printed as a prefix: "( OP lhs )" instead
		// of "( lhs OP rhs )".
		if (rhsNode == null) {
			write(operator.nstString());
			expression(lhsNode);
		} else {
			expression(lhsNode);
			write(operator.nstString());
			expression(rhsNode);
		}

		write(")");
	}

	public void funId(FunIdentifierBean node) {
		writeSourceInfo(node);
		write("->");
		write(node.getName());
	}

	public void literalExp(LiteralExpBean literalExpNode) {

		writeExpressionTypeCast(literalExpNode);
		if (literalExpNode instanceof StringLiteralBean) {
			StringLiteralBean stringLiteralNode = (StringLiteralBean) literalExpNode;
			// The string value is placed between quotes without escaping.
			write('"' + stringLiteralNode.getValue() + '"');
		} else if (literalExpNode instanceof BooleanLiteralBean) {
			BooleanLiteralBean booleanLiteralNode = (BooleanLiteralBean) literalExpNode;
			write(":" + Boolean.toString(booleanLiteralNode.isValue()) + ":");
		} else if (literalExpNode instanceof CharLiteralBean) {
			CharLiteralBean charLiteralNode = (CharLiteralBean) literalExpNode;
			write('\'' + Character.toString(charLiteralNode.getValue()) + '\'');
		} else if (literalExpNode instanceof IntLiteralBean) {
			IntLiteralBean intLiteralBean = (IntLiteralBean) literalExpNode;
			// Int literals have no space between the type tag and the digits, so 5 prints "< :int:
			// >5", whereas the long form below does include a space.
			write("< :int: >" + Integer.toString(intLiteralBean.getValue()));
		} else if (literalExpNode instanceof LongLiteralBean) {
			LongLiteralBean longLiteralBean = (LongLiteralBean) literalExpNode;
			write("< :long: > " + Long.toString(longLiteralBean.getValue()));
		} else if (literalExpNode instanceof FloatLiteralBean) {
			String text = "< :float: >";
			FloatLiteralBean floatLiteralBean = (FloatLiteralBean) literalExpNode;
			float floatValue = floatLiteralBean.getValue();

			// Only positive infinity gets the explicit "+Infinity" text; negative infinity falls
			// through to Float.toString, which yields "-Infinity", and 1.5f prints "< :float:
			// >1.5".
			if (Float.isInfinite(floatValue) && floatValue > 0) {
				text += "+Infinity";
			} else if (Float.isNaN(floatValue)) {
				text += ":NaN:";
			} else {
				text += Float.toString(floatValue);
			}

			write(text);
		} else if (literalExpNode instanceof DoubleLiteralBean) {
			DoubleLiteralBean doubleLiteralBean = (DoubleLiteralBean) literalExpNode;
			String text = "< :double: >";
			double doubleValue = doubleLiteralBean.getValue();

			// Same special cases as the float branch, with Double.toString for every other value.
			if (Double.isInfinite(doubleValue) && doubleValue > 0) {
				text += "+Infinity";
			} else if (Double.isNaN(doubleValue)) {
				text += ":NaN:";
			} else {
				text += Double.toString(doubleValue);
			}

			write(text);
		} else if (literalExpNode instanceof NullLiteralBean) {
			write(":null:");
		} else {
			writeLog("无法识别的常量类型");
		}

	}

	/**
	 * Hook for the name written in a call; subclasses can override it, and funCall consults it for
	 * both direct and pointer calls.
	 */
	protected String getNameToWrite(FunCallBean node) {
		return node.getUniqueName();

	}

	/**
	 * Three call forms: "->name" for a nonvirtual direct call, "-~>name" for a virtual one, and
	 * "-->( expr )" for a call through a pointer expression, each followed by the parenthesised
	 * arguments.
	 */
	public void funCall(FunCallBean node) {

		writeSourceInfo(node);

		writeExpressionTypeCast(node);

		ExpressionBean pointerNode = node.getPointer();
		if (pointerNode == null) {
			boolean nonvirtual = node.isNonvirtual();
			if (nonvirtual) {
				write("->");
			} else {
				write("-~>");
			}
			write(getNameToWrite(node));

		} else {
			write("-->");
			write("(");

			expression(pointerNode);

			write(")");
		}

		write("(");

		printFunCallArguments(node);

		write(")");

		// A pointer call gets the resolved name appended as ": name" after the arguments whenever
		// getNameToWrite returns non-null.
		if (node.getPointer() != null && getNameToWrite(node) != null) {
			write(": " + getNameToWrite(node));
		}
	}

	protected void printFunCallArguments(FunCallBean node) {
		List<ExpressionBean> arglist = node.getArglist();
		List<String> argNameList = node.getArgNames();

		// A null argument list prints nothing, so the call reads "( )".
		if (arglist == null) {
			return;
		}

		for (int i = 0; i < arglist.size(); i++) {
			// When present, argNames is indexed in parallel with arglist and must be at least as
			// long, otherwise get(i) throws; names [x] with args [1] print "x:  1".
			if (argNameList != null) {
				String argName = argNameList.get(i);
				write(argName + ": ");
			}

			expression(arglist.get(i));

			if (i + 1 < arglist.size()) {
				write(",");
			}
		}

	}

	/**
	 * Writes ":new:" plus the type name; for a non-array allocation it returns straight away, so
	 * no "()" follows.
	 */
	public void allocation(AllocationBean node) {
		writeExpressionTypeCast(node);
		write(":new:");

		TypeBean typeNode = node.getType();
		printTypeName(typeNode);

		Integer arrayDimensions = typeNode.getArrayDimensions();
		if (arrayDimensions == null) {
			return;
		}

		List<IndexBean> dims = node.getDimensions();

		// Unsized dimensions come first as bare "[]": with arrayDimensions 2 and one sized
		// dimension 3, the output is "[] [ 3 ]"; dims must be non-null whenever the type has array
		// dimensions.
		for (int d = 0; d < typeNode.getArrayDimensions() - dims.size(); d++) {
			write("[]");
		}

		for (int i = 0; i < dims.size(); i++) {
			index(dims.get(i));

		}
		
		// "()" is added only to an array allocation with no sized dimensions.
		if(dims.isEmpty()){
			write("()");
		}
	}

	/**
	 * Associative indexes use braces and ordinary ones use brackets, so map["k"] and a[0] print "{
	 * "k" }" and "[ 0 ]".
	 */
	private void index(IndexBean node) {

		boolean isAssociative = false;

		if (node instanceof AssociativeIndexBean) {
			isAssociative = true;
		}

		if (isAssociative) {
			write("{");
		} else {
			write("[");
		}

		expression(node.getIndex());

		if (isAssociative) {
			write("}");
		} else {
			write("]");
		}
	}

	/**
	 * A cast prints as "< type >" before the expression it applies to; with no cast nothing is
	 * written.
	 */
	protected void writeExpressionTypeCast(ExpressionBean exp) {
		TypeBean typeCast = exp.getTypeCast();
		if (typeCast != null) {
			write("<");
			type(typeCast);
			write(">");
		}
	}

	/**
	 * Source marker first, then labels, so each label line follows the line marker it belongs to.
	 */
	protected void writeSourceInfoAndLabel(StatementBean stmt) {
		writeSourceInfo(stmt);
		writeLabel(stmt);
	}

	protected void writeLabel(StatementBean stmt) {
		List<String> labels = stmt.getLabels();
		if (labels == null) {
			return;
		}
		// Each label gets its own line in the form "label :", and the statement then starts on a
		// fresh line.
		for (String label : labels) {
			write(label);
			write(":");
			endline();
		}
	}

	private static String escape(String s) {
		return s;
	}

	private void writeLog(String message) {
	}

	/**
	 * Shared by top-level variables, locals and function parameters; a null type prints "ANYTYPE "
	 * with its own trailing space, and a null name is skipped, which suits unnamed parameters.
	 */
	public void varDecl(VarDeclBean node) {
		writeSourceInfo(node);
		writeModifiers(node);

		TypeBean typeBean = node.getType();
		if (typeBean != null) {
			type(typeBean);
		} else {
			write("ANYTYPE ");
		}

		String name = node.getName();
		if (name != null) {
			write(name);
		}

		writeSourceAnnotations(node);
	}

	/**
	 * Each annotation is printed as ":[[:" followed by its block and expression, then ":]]:",
	 * partly straight to out; the left block must be non-null because block reads from it.
	 */
	private void writeSourceAnnotations(DeclBean decl) {
		if (decl == null) {
			return;
		}

		List<Pair<BlockBean, ExpressionBean>> annotations = decl.getAnnotations();

		if (annotations == null) {
			return;
		}

		for (Pair<BlockBean, ExpressionBean> annotation : annotations) {
			// This direct print does not touch newline, so the opening "{" of the block is
			// preceded by a space on the annotation line.
			out.print("\n\t:[[:");
			block(annotation.getLeft());
			writeSourceInfo(annotation.getRight());
			expression(annotation.getRight());
			out.println(":]]:");
		}
	}

	/**
	 * A function type prints its return type and then "( arg , arg )"; any type is then followed
	 * by one ":*:" per pointer level and one "[]" per array dimension, so an int with pointer
	 * depth 1 and 2 dimensions prints ":int: :*: [] []".
	 */
	public void type(TypeBean node) {

		TypeBean returnTypeNode = node.getReturnType();

		if (returnTypeNode != null) {
			type(returnTypeNode);
			write("(");
			List<TypeBean> funArgNodes = node.getFunArgs();
			if (funArgNodes != null) {
				for (int i = 0; i < funArgNodes.size(); i++) {
					TypeBean funArgNode = funArgNodes.get(i);
					type(funArgNode);
					if (i < funArgNodes.size() - 1) {
						write(",");
					}
				}
			}

			write(")");
		} else {
			printTypeName(node);
		}

		if (node.getPointerDepth() != null) {
			for (int pointer = 0; pointer < node.getPointerDepth(); pointer++) {
				write(":*:");
			}
		}

		if (node.getArrayDimensions() == null) {
			return;
		}

		for (int dim = 0; dim < node.getArrayDimensions(); dim++) {
			write("[]");
		}
	}

	/**
	 * A name takes precedence over the primitive code; if neither is set, the placeholder "ANYTYPE
	 * " is written.
	 */
	protected void printTypeName(TypeBean node) {

		String name = node.getName();
		Integer primitiveTypeNode = node.getPrimitiveType();

		if (name != null) {
			write(normalize(name));

		} else if (primitiveTypeNode != null) {

			writePrimitiveType(primitiveTypeNode);

		} else {
			write("ANYTYPE ");
		}

	}

	protected final void writePrimitiveType(Integer primitiveTypeNode) {

		// The stored integer is an ordinal into PrimitiveType.values(); an out-of-range value
		// throws.
		write(getPrimitiveTypeString(PrimitiveType.values()[primitiveTypeNode]));
	}

	/**
	 * Multiword types return several tokens in one string, such as ":unsigned: :long: :long:";
	 * enum values without a case reach default, where an enabled assert throws AssertionError and
	 * otherwise the method returns null.
	 */
	public static final String getPrimitiveTypeString(PrimitiveType pt) {

		switch (pt) {

		case INT:
			return ":int:";
		case LONG:
			return ":long:";
		case BOOLEAN:
			return ":boolean:";
		case CHAR:
			return ":char:";
		case BYTE:
			return ":byte:";
		case SHORT:
			return ":short:";
		case FLOAT:
			return ":float:";
		case DOUBLE:
			return ":double:";
		case BFILE:
			return ":sql:bfile:";
		case BINARY_INTEGER:
			return ":sql:binary_integer:";
		case BLOB:
			return ":sql:blob:";
		case CLOB:
			return ":sql:clob:";
		case DATE:
			return ":sql:date:";
		case DECIMAL:
			return ":sql:decimal:";
		case INTERVAL_DAY:
			return ":sql:interval day:";
		case INTERVAL_YEAR:
			return ":sql:interval year:";
		case LONG_CHAR:
			return ":sql:long:";
		case LONG_RAW:
			return ":sql:long raw:";
		case NATURAL:
			return ":sql:natural:";
		case NCHAR:
			return ":sql:nchar:";
		case NCLOB:
			return ":sql:nclob:";
		case NULL:
			return "_UnknownType~";
		case NUMBER:
			return ":sql:number:";
		case RAW:
			return ":sql:raw:";
		case REAL:
			return ":sql:real:";
		case ROWID:
			return ":sql:rowid:";
		case TIMESTAMP:
			return ":sql:timestamp:";
		case UROWID:
			return ":sql:urowid:";
		case VARCHAR:
			return ":sql:varchar:";
		case VARCHAR2:
			return ":sql:varchar2:";
		case VOID:
			return ":void:";
		case NVARCHAR2:
			return ":sql:nvarchar2:";
		case CURSOR:
			return ":sql:cursor:";
		case LONGLONG:
			return ":long: :long:";
		case UCHAR:
			return ":unsigned: :char:";
		case UINT:
			return ":unsigned: :int:";
		case ULONG:
			return ":unsigned: :long:";
		case ULONGLONG:
			return ":unsigned: :long: :long:";
		case LONGDOUBLE:
			return ":long: :double:";
		case USHORT:
			return ":unsigned: :short:";
		default:
			assert (false);
		}

		return null;

	}

	/**
	 * Only names containing "~Unknown~Type~" are altered, with each '[' changed to '_' and each
	 * ']' to '~', so "f(~Unknown~Type~[])" becomes "f(~Unknown~Type~_~)"; all other names come
	 * back unchanged.
	 */
	protected static String normalize(String functionName) {
		StringBuffer sb = null;
		int start = 0;
		int index;

		index = functionName.indexOf("~Unknown~Type~");

		if (index == -1) {
			return functionName;
		}
		return functionName.replace('[', '_').replace(']', '~');

	}

	private void writeModifiers(ModifiableBean node) {
		writeModifiers(readModifiers(node));
	}

	/**
	 * Each stored integer is an ordinal into IRModifiers.values(); the set returned by each add is
	 * kept, and a null list yields IRModifierSet.EMPTY.
	 */
	private IRModifierSet readModifiers(ModifiableBean modifiableNode) {
		IRModifierSet modifiers = IRModifierSet.EMPTY;
		List<Integer> modifiersNode = modifiableNode.getModifiers();
		if (modifiersNode != null) {
			for (Integer modifierNode : modifiersNode) {
				IRModifiers modifier = IRModifiers.values()[modifierNode];
				modifiers = modifiers.add(modifier);
			}
			return modifiers;
		}
		return modifiers;
	}

	private void writeModifiers(IRModifierSet modifiers) {
		write(getModifierTokens(modifiers));
	}

	private void write(String[] tokens) {
		for (int i = 0; i < tokens.length; i++) {
			write(tokens[i]);
		}
	}

	/**
	 * Tokens always follow this fixed order whatever order the modifiers were stored in; note that
	 * WEBSERVICE is printed as ":remote:".
	 */
	public static final String[] getModifierTokens(IRModifierSet modifiers) {
		List<String> al = new ArrayList<>();

		if (modifiers.contains(IRModifiers.PRIVATE)) {
			al.add(":private:");
		}
		if (modifiers.contains(IRModifiers.PROTECTED)) {
			al.add(":protected:");
		}
		if (modifiers.contains(IRModifiers.PUBLIC)) {
			al.add(":public:");
		}
		if (modifiers.contains(IRModifiers.ABSTRACT)) {
			al.add(":abstract:");
		}
		if (modifiers.contains(IRModifiers.FINAL)) {
			al.add(":final:");
		}
		if (modifiers.contains(IRModifiers.SERIALIZABLE)) {
			al.add(":serializable:");
		}
		if (modifiers.contains(IRModifiers.STATIC)) {
			al.add(":static:");
		}
		if (modifiers.contains(IRModifiers.STRICTFP)) {
			al.add(":strictfp:");
		}
		if (modifiers.contains(IRModifiers.SYNCHRONIZED)) {
			al.add(":synchronized:");
		}
		if (modifiers.contains(IRModifiers.TRANSIENT)) {
			al.add(":transient:");
		}

		if (modifiers.contains(IRModifiers.VIRTUAL)) {
			al.add(":virtual:");
		}
		if (modifiers.contains(IRModifiers.VOLATILE)) {
			al.add(":volatile:");
		}
		if (modifiers.contains(IRModifiers.WEBSERVICE)) {
			al.add(":remote:");
		}
		if (modifiers.contains(IRModifiers.NATIVE)) {
			al.add(":native:");
		}
		if (modifiers.contains(IRModifiers.EXTERN)) {
			al.add(":extern:");
		}
		if (modifiers.contains(IRModifiers.ENUM)) {
			al.add(":enum:");
		}
		if (modifiers.contains(IRModifiers.ANNOTATION)) {
			al.add(":annotation:");
		}
		if (modifiers.contains(IRModifiers.SYNTHETIC)) {
			al.add(":synthetic:");
		}
		if (modifiers.contains(IRModifiers.INTERFACE)) {
			al.add(":interface:");
		}

		if (!al.isEmpty()) {
			String[] tokens = new String[al.size()];
			al.toArray(tokens);
			return tokens;
		}

		return EMPTY_TOKENS;
	}

	public void writeSourceInfo(NodeBean node) {
		if (!includeSourceInfo) {
			return;
		}
		SourceInfoBean si = node.getSourceInfo();
		if (si == null) {
			return;
		}

		FilePath sourceFile = si.getSourceFile();
		if (sourceFile != null) {
			// The file is not compared with curFile, so the marker repeats for every node that
			// carries a source file.
			write("\n#source-file " + (curFile = sourceFile).getPlatformSpecificString());
			endline();
		}

		if (si != null && si.getLineStart() != curLineNumber) {
			out.println();
			out.print("#source-line " + (curLineNumber = node.getSourceInfo().getLineStart()));
			endline();
		}

		int column = getColumnNumber(node);
		if (column != -1) {
			// Printed straight to out, so the column sits right before the node's first token on
			// the same line.
			out.print(" #" + column + "# ");
		}
	}

	/**
	 * Returns -1 for CFML, which makes writeSourceInfo omit the column marker; it is only called
	 * after the node's source info has been checked for null.
	 */
	protected int getColumnNumber(NodeBean n) {
		if (language == Language.CFML) {
			return -1;
		}

		return n.getSourceInfo().getColumnStart();
	}

	private void endline() {
		out.println();
		newline = true;
	}

	private void printSignaturesFromTypeMeta(ClassDeclBean decl, boolean closure) {

		// A fresh generator per class shares this writer's PrintWriter and state, so its irWriter
		// calls keep the same indent and line tracking.
		TypeSignatureGenerator typeSignatureGenerator = new TypeSignatureGenerator(out, this);

		typeSignatureGenerator.printTypeSignature(decl, closure);

	}

	/**
	 * Prints class signatures: field and method declarations without bodies. It mixes
	 * irWriter.write tokens with direct out prints, and the direct prints do not update the
	 * newline flag.
	 */
	private static class TypeSignatureGenerator {
		protected PrintWriter out;

		protected IRTxtWriter irWriter;

		public TypeSignatureGenerator(PrintWriter out, IRTxtWriter irWriter) {
			super();
			this.out = out;
			this.irWriter = irWriter;
		}

		/**
		 * Prints only the normalized name, with no primitive, pointer or array handling;
		 * supertypes therefore need a non-null name, because normalize reads it.
		 */
		protected void printType(TypeBean typeBean) {

			String name = typeBean.getName();
			out.print(normalize(name));
		}

		public void printField(FieldDeclBean decl, boolean closure) {

			// closure suppresses this field's source marker and annotations; modifiers, type, name
			// and any constant are always printed.
			if (!closure) {
				irWriter.writeSourceInfo(decl);
			}

			irWriter.writeModifiers(decl);

			irWriter.type(decl.getType());

			out.print(" " + decl.getName());

			LiteralExpBean constantValueNode = decl.getConstantValue();
			if (constantValueNode != null) {
				// Only literal constants can be attached, and they are printed with the same
				// literal forms as expressions, such as "< :int: >5".
				out.print(" :=: ");
				irWriter.literalExp(constantValueNode);
			}

			if (!closure) {
				irWriter.writeSourceAnnotations(decl);
			}

			out.println(";");

		}

		/**
		 * Like funDecl, except that parameters are listed by type only and there is no body; the
		 * source marker is not gated by closure, although writeSourceInfo still honours
		 * includeSourceInfo.
		 */
		public void printMethod(FunDeclBean funDeclBean, boolean closure) {
			irWriter.writeSourceInfo(funDeclBean);
			irWriter.writeModifiers(funDeclBean);

			irWriter.type(funDeclBean.getReturnType());

			irWriter.write(normalize(funDeclBean.getUniqueName()));

			irWriter.write("(");
			List<VarDeclBean> params = funDeclBean.getParms();
			if (params != null) {
				for (int i = 0; i < params.size(); i++) {
					irWriter.type(params.get(i).getType());
					if (i < params.size() - 1) {
						irWriter.write(",");
					}
				}
			}

			if (funDeclBean.isVarArg()) {
				if (params != null && !params.isEmpty()) {
					irWriter.write(",");
				}
				irWriter.write("...");
			}

			irWriter.write(") : ");

			irWriter.write('"' + escape(funDeclBean.getName()) + '"');

			String ns = funDeclBean.getNamespac();

			if (ns != null && !ns.isEmpty()) {
				irWriter.write(" : \"" + escape(ns) + "\"");
			}

			List<String> overrides = funDeclBean.getOverrides();
			if (overrides != null && !overrides.isEmpty()) {

				irWriter.write(" :overrides: ");

				boolean first = true;
				for (String override : overrides) {
					if (!first) {
						irWriter.write(", ");
					}
					first = false;
					irWriter.write(escape(override));
				}

			}

			Set<TypeBean> excps = funDeclBean.getExceptions();
			if (excps != null) {
				irWriter.write(" :exceptions: ");
				int i = 0;
				for (TypeBean iter : excps) {
					if (i++ > 0) {
						irWriter.write(", ");
					}
					irWriter.type(iter);
				}
			}

			irWriter.writeSourceAnnotations(funDeclBean);

			out.print(";");
			out.println("\n\t");
		}

		/**
		 * Header is ":class: name :extends: supers :"namespace":"local name"", where the local
		 * name falls back to the class name when null; then fields and methods follow in braces.
		 */
		public void printTypeSignature(ClassDeclBean decl, boolean closure) {

			if (!closure && irWriter != null && decl != null) {
				irWriter.writeSourceInfo(decl);
			}

			if (irWriter != null) {
				irWriter.writeModifiers(decl);
			}

			out.print(":class: " + decl.getName());

			List<TypeBean> supers = decl.getExtendsList();

			if (supers != null && !supers.isEmpty()) {

				out.print(" :extends: ");

				for (TypeBean typeBean : supers) {
					printType(typeBean);
					out.print(" ");
				}

			}

			out.print(":");
			out.print('"' + decl.getNamespaceName() + '"');
			out.print(":");
			if (decl.getNamespaceLocalName() != null) {

				out.print('"' + decl.getNamespaceLocalName() + '"');
			} else {

				out.print('"' + decl.getName() + '"');
			}

			if (!closure && irWriter != null) {
				irWriter.writeSourceAnnotations(decl);
			}

			out.print("{");

			out.println("\n\t");

			List<FieldDeclBean> fieldDecls = decl.getFieldDecls();

			// Fields are printed before methods whatever their source order, and both lists must
			// be non-null.
			for (FieldDeclBean fieldDecl : fieldDecls) {

				printField(fieldDecl, closure);
			}

			List<FunDeclBean> funDecls = decl.getFunDecls();

			for (FunDeclBean funDecl : funDecls) {
				printMethod(funDecl, closure);
			}

			// When closure is false the class must carry source info, because its end line is read
			// here without a null check.
			if (!closure) {
				out.println("#source-line " + decl.getSourceInfo().getLineEnd());
			}

			out.print("}");

			out.println("\n\t");
		}

	}
}
