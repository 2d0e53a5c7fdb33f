/*
 * Keeps separate state sets for the true and false successors of a conditional's basic block. The
 * false side keeps the passed-in set, and the true side gets a copy. `getStateFor` picks a set by
 * block identity, and `registerEdges` tags each set with its successor index. `merge` folds
 * another split map's sets in branch by branch and returns the blocks whose state grew so they can
 * be visited again.
 */
package cn.com.solbevel.scan.analyzer.stateful;

import cn.com.solbevel.scan.analyzer.preproc.BasicBlock;
import cn.com.solbevel.scan.ir.nodes.IRConditional;
import cn.com.solbevel.scan.util.Timer;

import java.util.ArrayList;
import java.util.Collection;

import org.jetbrains.annotations.Nullable;

/**
 * Represents the mapping from a set of machines to a conditional expression's
 * true and false blocks. We know that these are fixed for a given machine.
 *
 */
class SplitStateMap implements BasicBlockVisitor.StateMap {

    private final @Nullable
    BasicBlock splitBlock;
    private final @Nullable
    BasicBlock thenBlock;
    private final @Nullable
    BasicBlock elseBlock;
    /**
     * The state after taking the true path, if it exists.
     */
    private final StateSet thenState;
    /**
     * The state after taking the false path, if it exists. One of thenState
     * and elseState must be attached to a BasicBlock
     */
    private final StateSet elseState;

    public SplitStateMap(IRConditional split, StateSet state) {
        this.thenBlock = split.getTrueBlock();
        this.elseBlock = split.getFalseBlock();
        this.elseState = state;
        // `copyState` builds a new list without useless binding maps, so the two branches can
        // change independently from here on.
        this.thenState = state.copyState();
        this.splitBlock = split.getBasicBlock();
        // Checked only when assertions are on; otherwise a missing block fails later in
        // `registerEdges`.
        assert(this.splitBlock != null) : "No basic block for conditional " + split;
    }

    public void registerEdges() {
        // `indexOf` gives -1 when the branch block is null or not a successor, and that branch is
        // then left untagged.
        int trueIndex = this.splitBlock.getSuccs().indexOf(this.thenBlock);
        int falseIndex = this.splitBlock.getSuccs().indexOf(this.elseBlock);

        if (trueIndex != -1)
            this.thenState.registerEdge(this.splitBlock, trueIndex);
        if (falseIndex != -1)
            this.elseState.registerEdge(this.splitBlock, falseIndex);
    }

    @Override
    public StateSet getStateFor(BasicBlock blk) {
        // Compares by identity, so any block other than the true block, including null, gets the
        // false state.
        if (this.thenBlock == blk)
            return this.thenState;
        else
            return this.elseState;
    }

    public StateSet getTrueState() {
        return this.thenState;
    }

    public StateSet getFalseState() {
        return this.elseState;
    }

    @Override
    public Collection<BasicBlock> merge(BasicBlockVisitor.StateMap with,
            BasicBlock pred) {
        if (Profiler.isEnableFineGrainedMergingProfiling()) {
            Timer.incrementCounter("ControlFlow.Merge.SplitStateMap");
            // Paired with the `pop` in the finally block so the timer stack stays balanced even if
            // merging throws.
            Timer.push("ControlFlow.Merge.SplitStateMap");
        }
        try {
            // Assumes the other map is also a `SplitStateMap` for the same split; any other kind
            // throws `ClassCastException`.
            SplitStateMap ssm = (SplitStateMap) with;
            ArrayList<BasicBlock> result = new ArrayList<>();
            if (this.thenBlock != null) {
                // `mergeState` returns true only if new or changed binding maps were added, and
                // only then is the successor queued again.
                if (this.thenState.mergeState(ssm.thenState, this.thenBlock)) {
                    result.add(this.thenBlock);
                    assert (pred.getSuccs().contains(this.thenBlock));
                }
            }
            if (this.elseBlock != null)
                if (this.elseState.mergeState(ssm.elseState, this.elseBlock)) {
                    result.add(this.elseBlock);
                    assert (pred.getSuccs().contains(this.elseBlock));
                }
            // An empty list means neither branch gained state, so the successors need no revisit.
            return result;
        } finally {
            if (Profiler.isEnableFineGrainedMergingProfiling())
                Timer.pop();
        }
    }
}
