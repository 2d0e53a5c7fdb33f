package cn.com.solbevel.scan.analyzer.stateful;

import cn.com.solbevel.scan.analyzer.preproc.BasicBlock;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.util.Timer;

import java.util.Collection;

/**
 * Base for visitors that carry a State from block to block, with the state handed in by
 * setIncoming and read back through getOutgoing.
 */
public abstract class BasicBlockVisitor extends IRVisitorAdapter<Void,Void> {

  /**
   * A state is the stuff that flows between basic blocks.
   */
  public interface State {
    /**
     * Merges {@code with} into this state. Returns whether anything
     * was merged.
     */
    boolean mergeState(State with, BasicBlock succ);

    State copyState();
  }

  /**
   * A map of {@link State}s.
   */
  public interface StateMap {
    State getStateFor(BasicBlock blk);

    /**
     * Merges {@code that} into this map and returns the blocks that need
     * further visiting, or <code>null</code> if a fixpoint has been reached.
     */
    public Collection<BasicBlock> merge(StateMap that, BasicBlock current);
  }

  /**
   * Uses one State for every block, so merging only needs the successor list of the block just
   * left.
   */
  public static class SingleStateMap implements StateMap {
    private final State singleState;
    private final String name;

    public SingleStateMap(State fin, String name) {
      this.singleState = fin;
      this.name = name;
    }

    @Override
    public State getStateFor(BasicBlock blk) {
      return singleState;
    }

    @Override
    public Collection<BasicBlock> merge(StateMap with, BasicBlock predecessor) {
      if (Profiler.isEnableFineGrainedMergingProfiling()) {
        Timer.incrementCounter(name + "Merge.SingleStateMap");
        Timer.push(name + ".Merge.SingleStateMap");
      }
      try {
        // Both maps must be SingleStateMaps; any other StateMap throws ClassCastException here.
        SingleStateMap ssm = (SingleStateMap) with;
        // A successor is passed only when it is the sole one; with zero or several successors
        // mergeState gets null.
        BasicBlock singleSuccBlock = predecessor.getSuccs().size() == 1 ? predecessor.getSuccs().get(0) : null;
        // If nothing changed, this edge is at a fixpoint and no successor is queued again.
        if (!singleState.mergeState(ssm.singleState, singleSuccBlock)) {
          return null;
        }
        // After a change, every successor must be revisited, since they all share the one state.
        return predecessor.getSuccs();
      }
      finally {
        // This pop matches the push above, and both test the same flag.
        if (Profiler.isEnableFineGrainedMergingProfiling()) {
          Timer.pop();
        }
      }
    }
  }

  public abstract void setIncoming(State incoming);

  public abstract StateMap getOutgoing();

  /**
   * Signal that a basic block specified by {@code BasicBlock}
   * is about to be visited.
   */
  public abstract void beginBasicBlock(BasicBlock blk);

  /**
   * Signal that a basic block has been visited.
   */
  public abstract void endBasicBlock(BasicBlock blk);

}
