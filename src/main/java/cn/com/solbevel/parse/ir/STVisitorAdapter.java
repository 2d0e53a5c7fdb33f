/*
 * Provides a base visitor for the ST node tree in which every visit method walks into the node's
 * children and returns null, so a subclass overrides only the node kinds it cares about and
 * inherits the walk for the rest. Expression nodes that may carry a type cast visit that cast
 * before their children. Class, field, function and variable declarations visit their children
 * first and then each attached source annotation. The P value is handed unchanged to every helper
 * and to childrenAccept, and results of child visits are dropped.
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
import cn.com.solbevel.parse.translator.nodes.STDecl;
import cn.com.solbevel.parse.translator.nodes.STDeclStatement;
import cn.com.solbevel.parse.translator.nodes.STDereference;
import cn.com.solbevel.parse.translator.nodes.STExpression;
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
import cn.com.solbevel.parse.translator.nodes.STNode;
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

import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Both type parameters are left open: P is whatever context a subclass threads through the walk,
 * and R is only returned by overrides, since every method here returns null.
 */
public class STVisitorAdapter<P, R> implements STVisitor<P, R> {
    
    /**
     * Passes this adapter, not a new one, to childrenAccept, so the same and possibly subclassed
     * visitor sees the children; an override that skips this call, or skips super, stops the walk
     * below that node.
     */
    protected void defaultVisit(STNode n, P data) {
        n.childrenAccept(this, data);
    }

    /**
     * Each annotation is a pair of a block and an expression, visited in that order, block first;
     * both halves must be non-null because accept is called on each. An empty list visits nothing.
     */
    protected void visitSourceAnnotations(STDecl decl, P data) {
        List<Pair<STBlock, STExpression>> ann = decl.getSourceAnnotations();
        for(Pair<STBlock, STExpression> p : ann) {
            p.getLeft().accept(this, data);
            p.getRight().accept(this, data);
        }
    }
    
    /**
     * Visit the type cast attached to an STExpression if present.
     *
     * @return returns null or the result of the visit
     */
    protected Object visitExpressionTypeCast(STExpression node, P data) {
        // Returns the cast's own visit result, but every caller in this class ignores it, so only
        // side effects of visiting the cast matter here.
        if (node.hasTypeCast()) {
            return node.getTypeCast().accept(this, data);
        }
        return null;
    }
    
    @Override
    public R visit(STAllocation node, P data) {
        // The cast is visited before the children, so a subclass tracking state sees the cast of
        // an allocation ahead of its operands.
        visitExpressionTypeCast(node, data);
        defaultVisit(node, data);
        return null;
    }

    @Override
    public R visit(STAssignmentStmt node, P data) {
        defaultVisit(node, data);
        return null;
    }

    @Override
    public R visit(STBlock node, P data) {
        defaultVisit(node, data);
        return null;
    }

    @Override
    public R visit(STCallStmt node, P data) {
        defaultVisit(node, data);
        return null;
    }

    @Override
    public R visit(STClassDecl node, P data) {
        // Children come before the annotations here, the reverse of the cast-first order that
        // expression nodes use.
        defaultVisit(node, data);
        visitSourceAnnotations(node, data);
        return null;
    }

    @Override
    public R visit(STCompilationUnit node, P data) {
        defaultVisit(node, data);
        return null;
    }

    @Override
    public R visit(STDeclStatement node, P data) {
        defaultVisit(node, data);
        return null;
    }

    @Override
    public R visit(STExtendsList node, P data) {
        defaultVisit(node, data);
        return null;
    }

    @Override
    public R visit(STIfElse node, P data) {
        defaultVisit(node, data);
        return null;
    }

    @Override
    public R visit(STFieldAccess node, P data) {
        // Same cast-then-children order as the allocation visit; the same pattern recurs for
        // calls, literals, operators, variable accesses and the other cast-aware nodes below.
        visitExpressionTypeCast(node, data);
        defaultVisit(node, data);
        return null;
    }

    @Override
    public R visit(STFieldDecl node, P data) {
        defaultVisit(node, data);
        // Annotations are visited after the field's children, so anything the children record is
        // already in place when the annotation blocks run.
        visitSourceAnnotations(node, data);
        return null;
    }

    @Override
    public R visit(STFunCall node, P data) {
        visitExpressionTypeCast(node, data);
        defaultVisit(node, data);
        return null;
    }

    @Override
    public R visit(STFunDecl node, P data) {
        defaultVisit(node, data);
        visitSourceAnnotations(node, data);
        return null;
    }

    @Override
    public R visit(STFunIdentifier node, P data) {
        // No type-cast visit is made for this node, only the plain child walk.
        defaultVisit(node, data);
        return null;
    }

    @Override
    public R visit(STGoto node, P data) {
        defaultVisit(node, data);
        return null;
    }

    @Override
    public R visit(STImplementsList node, P data) {
        defaultVisit(node, data);
        return null;
    }

    @Override
    public R visit(STIndex node, P data) {
        // Plain and associative index nodes get only the child walk, without the cast step.
        defaultVisit(node, data);
        return null;
    }

    @Override
    public R visit(STAssociativeIndex node, P data) {
        defaultVisit(node, data);
        return null;
    }

    @Override
    public R visit(STLiteralExp node, P data) {
        visitExpressionTypeCast(node, data);
        defaultVisit(node, data);
        return null;
    }

    @Override
    public R visit(STNoOpStmt node, P data) {
        defaultVisit(node, data);
        return null;
    }
    
    @Override
    public R visit(STOpExp node, P data) {
        visitExpressionTypeCast(node, data);
        defaultVisit(node, data);
        return null;
    }

    @Override
    public R visit(STReturnStmt node, P data) {
        defaultVisit(node, data);
        return null;
    }

    @Override
    public R visit(STType node, P data) {
        defaultVisit(node, data);
        return null;
    }

    @Override
    public R visit(STUnresolvedLocation node, P data) {
        visitExpressionTypeCast(node, data);
        defaultVisit(node, data);
        return null;
    }

    @Override
    public R visit(STUnresolvedType node, P data) {
        defaultVisit(node, data);
        return null;
    }

    @Override
    public R visit(STVarAccess node, P data) {
        visitExpressionTypeCast(node, data);
        defaultVisit(node, data);
        return null;
    }

    @Override
    public R visit(STVarDecl node, P data) {
        defaultVisit(node, data);
        // Variable declarations follow the same children-then-annotations order as class, field
        // and function declarations.
        visitSourceAnnotations(node, data);
        return null;
    }

    @Override
    public R visit(STWhileStmt node, P data) {
        defaultVisit(node, data);
        return null;
    }

    @Override
    public R visit(STExpressionList node, P data) {
        // An expression list has its own cast visited before its elements, just like a single
        // expression.
        visitExpressionTypeCast(node, data);
        defaultVisit(node, data);
        return null;
    }

    @Override
    public R visit(STArrayAccess node, P data) {
        visitExpressionTypeCast(node, data);
        defaultVisit(node, data);
        return null;
    }

    @Override
    public R visit(STDereference node, P data) {
        // The cast on a dereference is visited first, then the dereferenced children.
        visitExpressionTypeCast(node, data);
        defaultVisit(node, data);
        return null;
    }
    
    @Override
    public R visit(STSwitch node, P data) {
        // Switch and case nodes rely entirely on childrenAccept, so whatever children those nodes
        // expose decide what is walked.
        defaultVisit(node, data);
        return null;
    }
    
    @Override
    public R visit(STCase node, P data) {
        defaultVisit(node, data);
        return null;
    }
    
    @Override
    public R visit(STContinue node, P data) {
        defaultVisit(node, data);
        return null;
    }
    
    @Override
    public R visit(STBreak node, P data) {
        defaultVisit(node, data);
        return null;
    }
    
    @Override
    public R visit(STThrow node, P data) {
        // Throw, like continue and break, gets only the default child walk.
        defaultVisit(node, data);
        return null;
    }
    
    @Override
    public R visit(STFunctionReference node, P data) {
        defaultVisit(node, data);
        return null;
    }
    
    @Override
    public R visit(STLambda node, P data) {
        // Lambda and function reference nodes make no type-cast visit here, so a subclass that
        // needs one must override these methods.
        defaultVisit(node, data);
        return null;
    }
}
