/*
 * Computes an int hash for an IR subtree by walking it with one shared visitor that folds each
 * node's contribution into a mutable accumulator. hashNode starts the accumulator at zero, hands
 * it to the root's accept, and returns what is left in it. Each visit method recurses into chosen
 * children through accept, adds a value taken from an operator ordinal, a name, a literal or a
 * keyword string's hashCode, or adds nothing. Because each step computes value = 29 * old + new,
 * the order of contributions matters, so swapped operands hash differently. Blocks, class, field
 * and function declarations, compilation units and no-op statements throw
 * UnsupportedOperationException instead of being hashed.
 */
package cn.com.solbevel.scan.analyzer.stateful;

import cn.com.solbevel.scan.ir.IRVisitor;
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
 * Used to generate a good hashcode for an IR tree. The
 * implementation is essentially a preorder traversal of the tree,
 * accumulating a reasonably unique value from the operator at each
 * non-leaf
 * 
 */
public class IRHasher {

    /**
     * Holds no per-call state of its own; everything accumulated lives in the HashHolder passed
     * down, which is why a single static instance can serve every hashNode call.
     */
    private static class NSTHashVisitor implements IRVisitor<HashHolder, Object> {

        /**
         * Multiplier for the running fold, 29 in decimal.
         */
        private static final int SHIFT = 0x1D;
        
        /**
         * Worked example from zero: adding 5 then 7 gives 29*0+5 = 5, then 29*5+7 = 152, while
         * adding 7 then 5 gives 7, then 29*7+5 = 208. int arithmetic wraps silently on overflow.
         */
        private void addValue(int newValue, HashHolder data) {
            int oldVal = data.getValue();
            data.setValue((SHIFT * oldVal) + newValue);
        }
        
        /**
         * An allocation contributes only its type, through the IRType visit below.
         */
        public Object visit(IRAllocation node, HashHolder data) {
            node.getNSTType().accept(this, data);
            return null;
        }

        /**
         * Array accesses add nothing, so two accesses differing only in array or index get the
         * same contribution here; telling them apart is left to equality.
         */
        public Object visit(IRArrayAccess node, HashHolder data) {
            return null;
        }

        /**
         * Left side, then "=", then right side, so a = b and b = a fold to different values.
         */
        public Object visit(IRAssignmentStmt node, HashHolder data) {
            node.getLhs().accept(this, data);
            addValue("=".hashCode(), data);
            node.getRhs().accept(this, data);
            return null;
        }

        /**
         * The operator is folded in by enum ordinal, so reordering the operator constants changes
         * every hash that includes one.
         */
        public Object visit(IRBinaryOpExp node, HashHolder data) {
            node.getLhs().accept(this, data);
            addValue(node.getOperator().ordinal(), data);
            node.getRhs().accept(this, data);
            return null;
        }

        /**
         * Any tree containing a block makes hashNode throw.
         */
        public Object visit(IRBlock node, HashHolder data) {
            throw new UnsupportedOperationException();
        }

        public Object visit(IRCallStmt node, HashHolder data) {
            node.getCall().accept(this, data);
            return null;
        }

        /**
         * A catch-all (ellipsis) catch has no exception variable, so only the "catch" marker is
         * added. Otherwise the variable is passed to visit directly, not through accept, so the
         * overload is picked from its declared type.
         */
        public Object visit(IRCatchBlock node, HashHolder data) {
            if (!node.isEllipsis()) {
                visit(node.getExceptionVar(), data);
            }
            addValue("catch".hashCode(), data);
            return null;
        }

        public Object visit(IRClassDecl node, HashHolder data) {
            throw new UnsupportedOperationException();
        }

        public Object visit(IRCompilationUnit node, HashHolder data) {
            throw new UnsupportedOperationException();
        }

        /**
         * This and the other bare base-type overloads add nothing and do not recurse.
         */
        public Object visit(IRConditional node, HashHolder data) {
            return null;
        }

        public Object visit(IRDecl node, HashHolder data) {
            return null;
        }

        public Object visit(IRDeclStatement node, HashHolder data) {
            node.getDecl().accept(this, data);
            return null;
        }

        /**
         * The "*" marker is added before the base, giving prefix order.
         */
        public Object visit(IRDereference node, HashHolder data) {
            addValue("*".hashCode(), data);
            node.getBase().accept(this, data);
            return null;
        }

        public Object visit(IRExpression node, HashHolder data) {
            return null;
        }

        public Object visit(IRFieldAccess node, HashHolder data) {
            addValue(node.getName().hashCode(), data);
            return null;
        }

        public Object visit(IRFieldDecl node, HashHolder data) {
            throw new UnsupportedOperationException();
        }

        /**
         * Calls with no unique name all share the "anoncall" contribution. Each alternative call
         * is then dispatched through accept, which reaches the IRAlternativeFunCall overload and
         * comes back here, folding the alternatives' names in after the primary's.
         */
        public Object visit(IRFunCall node, HashHolder data) {
            if (node.getUniqueName() != null) {
                addValue(node.getUniqueName().hashCode(), data);
            } else {
                // Deal with anonymous functions (function ptr call)
                addValue("anoncall".hashCode(), data);
            }
            
            for (IRAlternativeFunCall altcall : node.getAltCalls()) {
                altcall.accept(this, data);
            }
            
            return null;
        }

        /**
         * The cast makes the compiler pick the IRFunCall overload; without it this method would
         * call itself forever. The same pattern is used by the other subtype overloads below.
         */
        public Object visit(IRAlternativeFunCall node, HashHolder data) {
            return visit((IRFunCall) node, data);
        }

        public Object visit(IRFunctionPointerCall node, HashHolder data) {
            return visit((IRFunCall) node, data);
        }

        public Object visit(IRLateBoundFunCall node, HashHolder data) {
            return visit((IRFunCall) node, data);
        }
        
        public Object visit(IRFunDecl node, HashHolder data) {
            throw new UnsupportedOperationException();
        }

        public Object visit(IRFunIdentifier node, HashHolder data) {
            addValue(node.getName().hashCode(), data);
            return null;
        }

        public Object visit(IRGoto node, HashHolder data) {
            addValue(node.getTargetLabel().hashCode(), data);
            return null;
        }

        /**
         * Only the predicate is hashed, not the branches; IRIfThenElse reuses this method, so an
         * if and an if-else with the same predicate fold identically.
         */
        public Object visit(IRIfThen node, HashHolder data) {
            addValue("if".hashCode(), data);
            node.getPredicate().accept(this, data);
            return null;
        }

        public Object visit(IRIfThenElse node, HashHolder data) {
            return visit((IRIfThen) node, data);
        }

        /**
         * Base then index with no separator between them.
         */
        public Object visit(IRIndexedAccess node, HashHolder data) {
            node.getBase().accept(this, data);
            node.getIndex().accept(this, data);
            return null;
        }

        /**
         * Numbers are folded by intValue, so 2.5 and 2 both add 2, and a long outside int range
         * keeps only its low bits. Literals without a number fall back to the hash of their
         * literal string.
         */
        public Object visit(IRLiteralExp node, HashHolder data) {
            Number number = node.getNumber();
            if (number != null) {
                addValue(number.intValue(), data);
            } else {
                addValue(node.literalString().hashCode(), data);
            }
            return null;
        }

        public Object visit(IRLocation node, HashHolder data) {
            return null;
        }

        public Object visit(IRMapAccess node, HashHolder data) {
            node.getBase().accept(this, data);
            node.getIndex().accept(this, data);
            return null;
        }

        public Object visit(IRNode node, HashHolder data) {
            return null;
        }

        /**
         * The instance is hashed before the field name.
         */
        public Object visit(IRNonstaticFieldAccess node, HashHolder data) {
            node.getInstance().accept(this, data);
            return visit((IRFieldAccess) node, data);
        }

        public Object visit(IRNoOpStmt node, HashHolder data) {
            throw new UnsupportedOperationException();
        }

        public Object visit(IROpExp node, HashHolder data) {
            return null;
        }

        /**
         * Any returned value is not hashed; IRValueReturn routes here, so every return adds the
         * same "return" marker.
         */
        public Object visit(IRReturnStmt node, HashHolder data) {
            addValue("return".hashCode(), data);
            return null;
        }

        public Object visit(IRStatement node, HashHolder data) {
            return null;
        }

        public Object visit(IRStaticFieldAccess node, HashHolder data) {
            return visit((IRFieldAccess) node, data);
        }

        public Object visit(IRThrowStmt node, HashHolder data) {
            addValue("throw".hashCode(), data);
            node.getThrown().accept(this, data);
            return null;
        }

        /**
         * Only the catch blocks, in order, and whether a finally block exists are folded in; the
         * try body and the finally body are not.
         */
        public Object visit(IRTryCatchFinally node, HashHolder data) {
            addValue("try".hashCode(), data);
            for (IRCatchBlock catchBlock : node.getCatchBlocks()) {
                visit(catchBlock, data);
            }
            if (node.hasFinallyBlock()) {
                addValue("finally".hashCode(), data);
            }
            return null;
        }

        /**
         * Types are distinguished only by their toString text.
         */
        public Object visit(IRType node, HashHolder data) {
            addValue(node.toString().hashCode(), data);
            return null;
        }

        /**
         * Operand first, then the operator ordinal, matching the binary case.
         */
        public Object visit(IRUnaryOpExp node, HashHolder data) {
            node.getLhs().accept(this, data);
            addValue(node.getOperator().ordinal(), data);
            return null;
        }

        public Object visit(IRValueReturn node, HashHolder data) {
            return visit((IRReturnStmt) node, data);
        }

        public Object visit(IRVarAccess node, HashHolder data) {
            addValue(node.getName().hashCode(), data);
            return null;
        }

        public Object visit(IRVarDecl node, HashHolder data) {
            addValue(node.getName().hashCode(), data);
            return null;
        }

        /**
         * As with if, only the loop predicate is hashed, not the body.
         */
        public Object visit(IRWhileStmt node, HashHolder data) {
            addValue("while".hashCode(), data);
            node.getPredicate().accept(this, data);
            return null;
        }

    }
    
    /**
     * A fresh holder per call keeps concurrent or nested hashNode calls from sharing an
     * accumulator.
     */
    public static int hashNode(IRNode node) {
        HashHolder holder = new HashHolder();
        node.accept(VISITOR, holder);

        return holder.getValue();
    }
    
    private static final NSTHashVisitor VISITOR = new NSTHashVisitor();
    
    /**
     * Mutable int box, needed because the visit methods' return values are ignored and the running
     * hash must survive across calls.
     */
    private static class HashHolder {
        private int value;

        public HashHolder() {
            value = 0;
        }

        public int getValue() {
            return value;
        }

        public void setValue(int value) {
            this.value = value;
        }
        
    }
}
