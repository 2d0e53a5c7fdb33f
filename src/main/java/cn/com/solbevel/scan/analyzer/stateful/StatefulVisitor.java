/*
 * Feeds the statements of each basic block, as machine inputs, to the shared StateSet of
 * state-machine states, while the enclosing block visitor drives the control flow. At construction
 * it computes liveness for the function and pre-scans it, pairing each call-result assignment with
 * a throw-if that directly follows it. setIncoming must supply the states before beginBasicBlock
 * uses them. Statements then process inputs in order, and a conditional splits the states into
 * true and false copies held in splitMap. getOutgoing hands on either that split or the single
 * state set, and it clears splitMap for the next block.
 */
package cn.com.solbevel.scan.analyzer.stateful;

import cn.com.solbevel.parse.ir.IRModifiers;
import cn.com.solbevel.scan.analyzer.AnalysisUtils;
import cn.com.solbevel.scan.analyzer.preproc.BasicBlock;
import cn.com.solbevel.scan.analyzer.util.LivenessAnalyzer;
import cn.com.solbevel.scan.analyzer.util.NstSpliceSsi;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRAssignmentStmt;
import cn.com.solbevel.scan.ir.nodes.IRBlock;
import cn.com.solbevel.scan.ir.nodes.IRCallStmt;
import cn.com.solbevel.scan.ir.nodes.IRConditional;
import cn.com.solbevel.scan.ir.nodes.IRDeclStatement;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRGoto;
import cn.com.solbevel.scan.ir.nodes.IRIfThen;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.nodes.IRReturnStmt;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;
import cn.com.solbevel.scan.ir.nodes.IRWhileStmt;
import cn.com.solbevel.scan.ir.util.Tools;
import cn.com.solbevel.scan.util.collections.IdentityHashSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * State machine algorithm visitor.  All of the control flow logic is handled by {@link BasicBlockVisitor}. Logic cares
 * only with a single {@link BasicBlock}.
 */
class StatefulVisitor extends BasicBlockVisitor {
    /**
     * Records each assignment whose right side is a function call and whose next statement is a
     * throw-if: it adds the assignment to a set and maps the if to it. Both collections compare by
     * identity, so structurally equal nodes stay distinct.
     */
    private static class ThrowingAssignVisitor extends IRVisitorAdapter<Void, Void> {
        private final Set<IRAssignmentStmt> throwingAssigns = new IdentityHashSet<>();
        private final Map<IRIfThen, IRAssignmentStmt> throwSource = new IdentityHashMap<>();

        public boolean isThrowingAssign(@NotNull IRAssignmentStmt assn) {
            return throwingAssigns.contains(assn);
        }

        @Nullable
        public IRAssignmentStmt getThrowingAssign(@NotNull IRIfThen throwIf) {
            return throwSource.get(throwIf);
        }

        @Override public Void visit(IRAssignmentStmt assn, Void data) {
            IRExpression rhs = assn.getRhs();
            if (rhs instanceof IRFunCall) {
                IRIfThen throwIf = trailingThrowIf(assn);
                if (throwIf != null) {
                    throwingAssigns.add(assn);
                    throwSource.put(throwIf, assn);
                }
            }
            return super.visit(assn, data);
        }

        /**
         * Descends into the first statement of each leading nested block after the assignment, so
         * that for "x = f(); { { if-throw } }" it returns that if. An empty block or any node
         * other than a throw-if yields null.
         */
        @Nullable private IRIfThen trailingThrowIf(IRAssignmentStmt stmt) {
            IRNode next = stmt.getEnclosingBlock().getNextChild(stmt);
            while (next instanceof IRBlock) {
                IRBlock block = (IRBlock) next;
                if (block.getNumStatements() > 0) {
                    next = block.getStatement(0);
                } else {
                    return null;
                }
            }
            if (next instanceof IRIfThen) {
                IRIfThen ifThen = (IRIfThen) next;
                return ifThen.isThrowIf() ? ifThen : null;
            } else {
                return null;
            }
        }
    }

    private final StatefulAnalyzerThread statefulAnalyzer;
    private final LivenessAnalyzer liveness;
    private final ThrowingAssignVisitor throwingAssigns;
    /**
     * The states for the block being visited, replaced by setIncoming; after a conditional, the
     * branch copies live in splitMap instead.
     */
    private StateSet states;
    private BasicBlock currentBlock;
    /**
     * Non-null only between visiting a conditional and the next getOutgoing call; the assert in
     * visitConditional allows at most one conditional per block.
     */
    private SplitStateMap splitMap = null;

    public StatefulVisitor(StatefulAnalyzerThread statefulAnalyzer, IRFunDecl funDecl) {
        this.statefulAnalyzer = statefulAnalyzer;
        this.liveness = new LivenessAnalyzer(funDecl);
        this.throwingAssigns = new ThrowingAssignVisitor();
        // The whole function is scanned once up front, so lookups work whatever order the blocks
        // are later visited in.
        throwingAssigns.visit(funDecl, null);
    }

    @Override public void beginBasicBlock(BasicBlock bb) {
        statefulAnalyzer.checkTimeExpired();
        this.currentBlock = bb;
        states.beginBasicBlock(bb);
    }

    @Override public void endBasicBlock(BasicBlock bb) {
        // On leaving a scope, every NST block is closed from the innermost outward until the next
        // scope's block is reached, so the variables of each exited block get end-of-scope inputs.
        if (bb.isEndOfScope()) {
            IRBlock nstblock = bb.getNSTBlock();
            while (nstblock != bb.getNextScope()) {
                endScope(nstblock, bb);
                nstblock = nstblock.getEnclosingBlock();
            }
        } else {
            Set<IRVarDecl> alive = new HashSet<>();
            for (NstSpliceSsi.BaseLoc bl : liveness.getBasesLiveAtExit(bb)) {
                if (bl instanceof NstSpliceSsi.VarLoc) {
                    NstSpliceSsi.VarLoc var = (NstSpliceSsi.VarLoc) bl;
                    alive.add(var.decl);
                }
            }
            for (IRVarDecl decl : states.getBoundVarDecls()) {
                // Only temporaries are ended early: named variables wait for their real scope end,
                // static ones are never ended, and variables still live at the block's exit are
                // needed by its successors.
                if (!Tools.isTempVarName(decl.getName()) ||
                    decl.checkModifiers(IRModifiers.STATIC) ||
                    alive.contains(decl)) continue;
                states.process(MachineInput.endScope(decl, bb));
            }
        }
    }

    /**
     * The right side is fed before the assignment itself. For a throwing assignment the assignment
     * input is held back here and fed only to the false-branch states when its throw-if is
     * visited.
     */
    @Override public Void visit(IRAssignmentStmt stmt, Void data) {
        IRExpression rhs = stmt.getRhs();
        states.process(new MachineInput.Normal(rhs));

        if (!throwingAssigns.isThrowingAssign(stmt)) {
            states.process(new MachineInput.Normal(stmt));
        }

        return null;
    }

    private boolean isTmpDecl(IRDeclStatement stmt) {
        IRVarDecl varDecl = stmt.getDecl();
        return varDecl.isTempVar();
    }

	/**
	 * Temporary declarations produce no machine input.
	 */
	@Override public Void visit(IRDeclStatement stmt, Void data) {
        if (!isTmpDecl(stmt)) {
            states.process(new MachineInput.Normal(stmt));
        }

	    return null;
    }
    
    @Override
    public Void visit(IRBlock block, Void data) {
        // Nested blocks are not expected to reach this visitor; with assertions enabled, one that
        // does fails here.
        assert false;
        return null;
    }

    @Override public Void visit(IRCallStmt stmt, Void data) {
        states.process(new MachineInput.Normal(stmt));

        // A call to a non-returning function also ends the function for the machines, as a return
        // does.
        if (AnalysisUtils.isNonReturningFunction(stmt.getCall())) {
            states.process(MachineInput.endFunction(stmt));
        }

        return null;
    }

    @Override public Void visit(IRGoto stmt, Void data) {
        states.process(new MachineInput.Normal(stmt));
        return null;
    }

    @Override public Void visit(IRReturnStmt stmt, Void data) {
        states.process(new MachineInput.Normal(stmt));
        // The end-function input follows the return's own input, so machines see the returned
        // value before the function ends. In interprocedural mode, the resulting states then
        // update the function summary for this return.
        states.process(MachineInput.endFunction(stmt));

        if (statefulAnalyzer.isInterprocedural()) {
            states.updateFunctionSummary(statefulAnalyzer.getFunMeta(), stmt);
        }

        return null;
    }

    /**
     * Splits the current states into two copies and tells each copy which branch it is on through
     * a BranchMachineInput.
     */
    private void visitConditional(IRConditional cond) {
        assert splitMap == null;
        splitMap = new SplitStateMap(cond, states);
        splitMap.getTrueState().process(new BranchMachineInput(cond, true));
        splitMap.getFalseState().process(new BranchMachineInput(cond, false));
    }

    @Override public Void visit(IRIfThen ifElse, Void data) {
        visitConditional(ifElse);

        IRAssignmentStmt throwingAssign = throwingAssigns.getThrowingAssign(ifElse);
        if (throwingAssign != null) {
            splitMap.getFalseState().process(new MachineInput.Normal(throwingAssign));
        }

        return null;
    }

    @Override public Void visit(IRWhileStmt whle, Void data) {
        visitConditional(whle);
        return null;
    }

    @Override public void setIncoming(State state) {
        this.states = (StateSet) state;
    }

    @Override public StateMap getOutgoing() {
        // A split is handed out once and then cleared. Without one, a block may have at most one
        // successor, and its edge is registered as index 0.
        if (splitMap != null) {
            SplitStateMap result = splitMap;
            splitMap = null;
            result.registerEdges();
            return result;
        } else {
            if (!currentBlock.getSuccs().isEmpty()) {
                assert currentBlock.getSuccs().size() == 1;
                states.registerEdge(currentBlock, 0);
            }
            return new SingleStateMap(states, "ControlFlow");
        }
    }

    /**
     * Ends every non-static variable stored in the block, with temporaries first and each group in
     * ascending id order. For example, temporaries with ids 7 and 3 and a named variable with id 2
     * end in the order 3, 7, 2. The comparator never returns 0, and the asserts require every id
     * to be set.
     */
    private void endScope(IRBlock block, BasicBlock where) {
        List<IRVarDecl> vars = new ArrayList<>();
        Iterator<IRVarDecl> i = block.getStorageIterator();
        while (i.hasNext()) {
            vars.add(i.next());
        }
        Collections.sort(vars, (o1, o2) -> {
            if (o1.isTempVar() != o2.isTempVar()) {
                return o1.isTempVar() ? -1 : 1;
            }
            assert o1.getId() != -1 : o1.getName();
            assert o2.getId() != -1 : o2.getName();
            return (o1.getId() < o2.getId()) ? -1 : 1;
        });
        for (IRVarDecl decl : vars) {
            if (!decl.checkModifiers(IRModifiers.STATIC)) {
                states.process(MachineInput.endScope(decl, where));
            }
        }
    }
}
