/*
 * Keeps two NullnessMaps for the true and false successors of a conditional, so a null comparison
 * can record different facts on each branch. The incoming map becomes the true side itself and a
 * copy becomes the false side. merge joins each side with its counterpart from another split map,
 * passing the successor block so its phi definitions are built, and returns the successors whose
 * state changed so they are visited again. registerOutgoingEdges adds the branch edge to every
 * tracked path on each side.
 */
package cn.com.solbevel.scan.analyzer.stateful.nullptr;

import cn.com.solbevel.scan.analyzer.preproc.BasicBlock;
import cn.com.solbevel.scan.analyzer.stateful.BasicBlockVisitor;
import cn.com.solbevel.scan.analyzer.stateful.Profiler;
import cn.com.solbevel.scan.ir.nodes.IRConditional;
import cn.com.solbevel.scan.util.Timer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SplitStateMap implements BasicBlockVisitor.StateMap {

    private final BasicBlock trueBlock;
    private final BasicBlock falseBlock;

    private final NullnessMap trueState;
    private final NullnessMap falseState;

    public SplitStateMap(IRConditional cond, NullnessMap state) {
        this.trueBlock = cond.getTrueBlock();
        this.falseBlock = cond.getFalseBlock();

        // The true side is the caller's map itself, not a copy, so later changes through either
        // reference affect both.
        this.trueState = state;
        this.falseState = state.copyState();
    }

    @Override
    public BasicBlockVisitor.State getStateFor(BasicBlock blk) {
        if (blk == this.trueBlock) {
            return trueState;
        } else {
            // Any block other than the true block gets the false state; the assertion checks this
            // only when assertions are enabled.
            assert blk == this.falseBlock;
            return falseState;
        }
    }

    @Override
    public Collection<BasicBlock> merge(BasicBlockVisitor.StateMap with, BasicBlock pred) {
        if (Profiler.isEnableFineGrainedMergingProfiling()) {
            Timer.incrementCounter("NullPtr.Merge.SplitStateMap");
            Timer.push("NullPtr.Merge.SplitStateMap");
        }

        try {
            // At most the two successors can need another visit.
            List<BasicBlock> revisit = new ArrayList<BasicBlock>(2);

            // The other map must also be a SplitStateMap; any other kind fails this cast.
            SplitStateMap other = (SplitStateMap) with;
            // A missing successor is skipped, so neither its state nor its revisit is considered.
            if (this.trueBlock != null) {
                if (this.trueState.mergeState(other.trueState, this.trueBlock)) {
                    revisit.add(this.trueBlock);
                }
            }

            if (this.falseBlock != null) {
                if (this.falseState.mergeState(other.falseState, this.falseBlock)) {
                    revisit.add(this.falseBlock);
                }
            }

            return revisit;
        } finally {
            // The pop in finally pairs with the push above, so the timer stack stays balanced even
            // if a merge throws.
            if (Profiler.isEnableFineGrainedMergingProfiling()) {
                Timer.pop();
            }
        }
    }

    public NullnessMap getStateForBranch(boolean branch) {
        return branch? this.trueState : this.falseState;
    }

    public void registerOutgoingEdges(BasicBlock fromBlock) {
        if (this.trueBlock != null) {
            this.trueState.registerSingleEdge(fromBlock, this.trueBlock);
        }

        if (this.falseBlock != null) {
            this.falseState.registerSingleEdge(fromBlock, this.falseBlock);
        }
    }

}
