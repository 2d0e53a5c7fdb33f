/*
 * Declares a generic visitor over the ST node classes, with one visit overload for each node type.
 * Each overload takes the node plus a caller-chosen argument of type P and returns an R. Java
 * picks the overload from the compile-time type of the node argument. P can carry context down a
 * traversal and R a result back up, and the interface puts no bound on either type. A concrete
 * implementation must supply all thirty-eight overloads, so a new node kind needs a new overload
 * here and in every such implementation.
 */
package cn.com.solbevel.parse.ir;

import cn.com.solbevel.parse.translator.nodes.STAllocation;
import cn.com.solbevel.parse.translator.nodes.STArrayAccess;
import cn.com.solbevel.parse.translator.nodes.STAssignmentStmt;
import cn.com.solbevel.parse.translator.nodes.STAssociativeIndex;
import cn.com.solbevel.parse.translator.nodes.STBlock;
import cn.com.solbevel.parse.translator.nodes.STBreak;
import cn.com.solbevel.parse.translator.nodes.STCallStmt;
import cn.com.solbevel.parse.translator.nodes.STCase;
import cn.com.solbevel.parse.translator.nodes.STClassDecl;
import cn.com.solbevel.parse.translator.nodes.STCompilationUnit;
import cn.com.solbevel.parse.translator.nodes.STContinue;
import cn.com.solbevel.parse.translator.nodes.STDeclStatement;
import cn.com.solbevel.parse.translator.nodes.STDereference;
import cn.com.solbevel.parse.translator.nodes.STExpressionList;
import cn.com.solbevel.parse.translator.nodes.STExtendsList;
import cn.com.solbevel.parse.translator.nodes.STFieldAccess;
import cn.com.solbevel.parse.translator.nodes.STFieldDecl;
import cn.com.solbevel.parse.translator.nodes.STFunCall;
import cn.com.solbevel.parse.translator.nodes.STFunDecl;
import cn.com.solbevel.parse.translator.nodes.STFunIdentifier;
import cn.com.solbevel.parse.translator.nodes.STFunctionReference;
import cn.com.solbevel.parse.translator.nodes.STGoto;
import cn.com.solbevel.parse.translator.nodes.STIfElse;
import cn.com.solbevel.parse.translator.nodes.STImplementsList;
import cn.com.solbevel.parse.translator.nodes.STIndex;
import cn.com.solbevel.parse.translator.nodes.STLambda;
import cn.com.solbevel.parse.translator.nodes.STLiteralExp;
import cn.com.solbevel.parse.translator.nodes.STNoOpStmt;
import cn.com.solbevel.parse.translator.nodes.STOpExp;
import cn.com.solbevel.parse.translator.nodes.STReturnStmt;
import cn.com.solbevel.parse.translator.nodes.STSwitch;
import cn.com.solbevel.parse.translator.nodes.STThrow;
import cn.com.solbevel.parse.translator.nodes.STType;
import cn.com.solbevel.parse.translator.nodes.STUnresolvedLocation;
import cn.com.solbevel.parse.translator.nodes.STUnresolvedType;
import cn.com.solbevel.parse.translator.nodes.STVarAccess;
import cn.com.solbevel.parse.translator.nodes.STVarDecl;
import cn.com.solbevel.parse.translator.nodes.STWhileStmt;

public interface STVisitor<P, R> {
    /**
     * A visitor that needs no argument or result can instantiate P and R as Void and pass or
     * return null, since nothing here constrains either type.
     */
    R visit(STAllocation allocation, P p);

    R visit(STAssignmentStmt assignmentStmt, P p);

    R visit(STBlock block, P p);

    R visit(STCallStmt callStmt, P p);

    R visit(STClassDecl classDecl, P p);

    R visit(STCompilationUnit cu, P p);

    R visit(STDeclStatement declStatement, P p);

    R visit(STExtendsList extendsList, P p);

    R visit(STFieldAccess fieldAccess, P p);

    R visit(STFieldDecl fieldDecl, P p);

    R visit(STFunCall funCall, P p);

    R visit(STFunDecl funDecl, P p);

    R visit(STFunIdentifier funId, P p);

    R visit(STGoto goStmt, P p);

    R visit(STImplementsList implementsList, P p);

    R visit(STIfElse ifElseStmt, P p);

    R visit(STIndex indexStmt, P p);

    /**
     * Associative indexing has its own overload rather than sharing visit(STIndex), so a visitor
     * can treat the two index forms differently.
     */
    R visit(STAssociativeIndex aIndexStmt, P p);

    R visit(STLiteralExp literalExp, P p);

    R visit(STNoOpStmt noOpStmt, P p);

    R visit(STOpExp opExp, P p);

    R visit(STReturnStmt returnStmt, P p);

    R visit(STType type, P p);

    R visit(STUnresolvedLocation unresolvedLoc, P p);

    R visit(STUnresolvedType unresolvedType, P p);

    R visit(STVarAccess varAccess, P p);

    R visit(STVarDecl varDecl, P p);

    R visit(STWhileStmt whileStmt, P p);

    R visit(STExpressionList tupleExpression,P p);

    R visit(STArrayAccess arrayAccess,P p);

    R visit(STDereference dereference,P p);

    R visit(STSwitch stSwitch,P p);

    R visit(STCase stCase,P p);

    /**
     * Goto, continue, break, throw and return each get a distinct overload, so no control-transfer
     * statement is folded into a shared statement case.
     */
    R visit(STContinue stContinue,P p);

    R visit(STBreak stBreak,P p);

    R visit(STThrow stThrow,P p);

    R visit(STFunctionReference stFunctionReference,P p);

    R visit(STLambda stLambda,P p);
}
