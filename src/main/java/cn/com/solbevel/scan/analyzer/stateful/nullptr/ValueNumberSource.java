/*
 * Assigns integer value numbers to the SSA variables of one function so that variables known to
 * hold the same reference share a number. Parameters are numbered first, then a breadth-first walk
 * from the body's entry block gives each phi definition a new number and visits every statement
 * with NumberingVisitor, which gives the target of a simple variable copy its source's number and
 * every other first read a new one. Only variables with a non-static declaration, and fields whose
 * instance is numberable, get numbers. maxValueNumber is the count handed out, so numbers run from
 * 0 to max minus one.
 */
package cn.com.solbevel.scan.analyzer.stateful.nullptr;

import cn.com.solbevel.scan.analyzer.preproc.BasicBlock;
import cn.com.solbevel.scan.analyzer.preproc.BlockSet;
import cn.com.solbevel.scan.analyzer.preproc.SSAPhi;
import cn.com.solbevel.scan.analyzer.preproc.SSAUtil;
import cn.com.solbevel.scan.analyzer.preproc.SSAVar;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRAssignmentStmt;
import cn.com.solbevel.scan.ir.nodes.IRBlock;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.ir.nodes.IRStatement;
import cn.com.solbevel.scan.ir.nodes.IRVarAccess;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;

import java.util.Formatter;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

class ValueNumberSource {

    private static class NumberingVisitor extends IRVisitorAdapter<IntWrapper, Void> {

        private final Map<SSAVar, Integer> values;

        NumberingVisitor(Map<SSAVar, Integer> values) {
            this.values = values;
        }

        @Override
        public Void visit(IRBlock node, IntWrapper data) {
            // Does not descend into nested blocks.
            return null;    // nested blocks are reached through the basic block walk
        }

        @Override
        public Void visit(IRVarAccess node, IntWrapper data) {
            // The first read of a numberable variable gets a new number; later reads keep it.
            SSAVar ssa = SSAUtil.getSSAVar(node);
            if (isNumberable(ssa)) {
                if (!this.values.containsKey(ssa)) {
                    this.values.put(ssa, data.incrValue());
                }
            }
            return super.visit(node, data);
        }
        
        @Override
        public Void visit(IRAssignmentStmt node, IntWrapper data) {
            final SSAVar lhs = getSSAVarForExpr(node.getLhs());
            if (lhs == null) {
                return super.visit(node, data);
            }
            // The right side is visited first so its reads are numbered before the target takes a
            // number.
            node.getRhs().accept(this, data);
            final SSAVar rhs = getSSAVarForExpr(node.getRhs());
            Integer value;
            // Example: if b has number 3, a = b gives a number 3; a = call() gives a a new number.
            if (rhs == null) {
                // Not a pure simple assign; new instance, not shared
                value = data.incrValue();
            } else {
                value = this.values.get(rhs);
                if (value == null) {
                    // Hasn't happened yet; create shared ref
                    value = data.incrValue();
                    this.values.put(rhs, value);
                }
            }
            // Replaces any number the target already had, and the return below skips visiting the
            // left side so it gets no separate number.
            this.values.put(lhs, value);
            return null;
        }

        private static SSAVar getSSAVarForExpr(IRExpression expr) {
            if (expr instanceof IRLocation) {
                SSAVar ssa = SSAUtil.getSSAVar((IRLocation) expr);
                return isNumberable(ssa) ? ssa : null;
            } else {
                return null;
            }
        }

    }

    private final Map<SSAVar, Integer> values = new HashMap<SSAVar, Integer>();

    private final int maxValueNumber;

    ValueNumberSource(IRFunDecl decl) {
        this.maxValueNumber = computeValueNumbers(decl);
    }

    public int getMaxValueNumber() {
        return this.maxValueNumber;
    }

    public Integer getValueNumber(IRExpression expr) {
        if (expr instanceof IRLocation) {
            IRLocation loc = (IRLocation) expr;
            return getValueNumber(loc);
        } else {
            // Expressions that are not locations have no SSA variable and get no number.
            return null; // must be an r-value
        }
    }

    public Integer getValueNumber(SSAVar ssa) {
        return this.values.get(ssa);
    }

    private Integer getValueNumber(IRLocation loc) {
        SSAVar ssa = SSAUtil.getSSAVar(loc);
        return ssa != null? getValueNumber(ssa) : null;
    }

    @Override
    public String toString() {
        // Inverts the map for printing; when several variables share a number only the last one
        // put is listed.
        final SortedMap<Integer, SSAVar> sm = new TreeMap<Integer, SSAVar>();
        for (Map.Entry<SSAVar, Integer> entry : this.values.entrySet()) {
            sm.put(entry.getValue(), entry.getKey());
        }

        StringBuilder sb = new StringBuilder();
        Formatter f = new Formatter(sb);
        for (Map.Entry<Integer, SSAVar> entry : sm.entrySet()) {
            f.format("%3d: %s\n", entry.getKey(), entry.getValue());
        }
        f.close();
        return sb.toString();
    }

    private int computeValueNumbers(IRFunDecl decl) {

        final ValueNumberSource.IntWrapper nextValue = new ValueNumberSource.IntWrapper();

        // Add the arguments first, allows consistent mapping
        for (IRVarDecl arg : decl.getParamList()) {
            SSAVar argVar = SSAUtil.getSSAVarForArgDecl(arg);
            assert isNumberable(argVar);
            this.values.put(argVar, nextValue.incrValue());
        }

        final NumberingVisitor nv = new NumberingVisitor(this.values);

        final LinkedList<BasicBlock> queue = new LinkedList<BasicBlock>();
        final Set<BasicBlock> visited = new BlockSet(decl.getBasicBlockGraph());

        queue.add(decl.getBody().getBasicBlock());

        while (!queue.isEmpty()) {
            BasicBlock bb = queue.removeFirst();

            // BlockSet.add returns false for a block already seen, so each block is numbered once
            // even though successors are queued repeatedly.
            if (!visited.add(bb)) {
                continue;
            }

            for (SSAPhi phi : bb.getPhiList()) {
                SSAVar def = phi.getDef();
                if (!isNumberable(def)) {
                    continue;
                }
                // A phi definition should not already have a number; with assertions disabled the
                // existing number is kept.
                assert !this.values.containsKey(def);
                if (this.values.containsKey(def)) continue;
                this.values.put(def, nextValue.incrValue());
            }

            for (IRStatement stmt : bb) {
                stmt.accept(nv, nextValue);
            }

            queue.addAll(bb.getSuccs());
        }

        return nextValue.getValue();
    }

    /**
     * Null is never numberable; a field depends on its instance recursively, and a variable needs
     * a non-static declaration.
     */
    private static boolean isNumberable(SSAVar def) {
        if (def == null) {
            return false;
        } else if (def.getFieldMeta() != null) {
            /* A field is numberable if its instance is */
            return isNumberable(def.getFieldInstance());
        } else if (def.getDeclaration() != null && !def.getDeclaration().isStatic()) {
            /* Static declarations are not tracked */
            return true;
        } else {
            return false;
        }
    }

    private static class IntWrapper {

        private int value;

        public int getValue() {
            return this.value;
        }

        public int incrValue() {
            int tmp = this.value;
            this.value++; // returns the value before incrementing, so numbering starts at 0
            return tmp;
        }

    }

}
