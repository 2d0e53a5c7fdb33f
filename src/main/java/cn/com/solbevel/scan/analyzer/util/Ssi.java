/*
 * Holds the per-block join and fork records of a renamed-variable form of a control-flow graph.
 * Each location L is split into numbered Var versions. A Join merges versions arriving from
 * several predecessors into one output, and a Fork splits one input version into true and false
 * branch outputs. Def and Use subclasses link each Var to the Join or Fork that creates or
 * consumes it. The output and input fields are package-private, so only classes in this package
 * can set them.
 */
package cn.com.solbevel.scan.analyzer.util;

import cn.com.solbevel.scan.analyzer.preproc.BasicBlock;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.util.StringUtil;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Ssi<L extends Ssi.LocB> {

  /**
   * equals and hashCode are abstract so every location defines them, because locations key the
   * inner maps of joinMap and forkMap. toString is final so printing always shows the friendly
   * name.
   */
  public abstract static class LocB {

    public abstract boolean equals(Object o);

    public abstract int hashCode();

    public abstract String getFriendlyName();

    public abstract String getUniqueName();

    public final String toString() {
      return getFriendlyName();
    }

    public abstract Type getType();

  }

  public Ssi(Map<BasicBlock, Map<L, Join>> joinMap,
      Map<BasicBlock, Map<L, Fork>> forkMap) {
    this.joinMap = joinMap;
    this.forkMap = forkMap;
  }

  public static final class Var {

    public static final String INDEX_SEP = ":";

    public final LocB loc;
    public final Def def;  // may be null for uninitialized variable
    public final int index;

    private List<Use> uses = new ArrayList<>(2);

    public Var(LocB loc, Def def, int index) {
      this.loc = loc;
      this.def = def;
      this.index = index;
    }

    public void addUse(Use use) {
      uses.add(use);
    }

    public List<Use> getUses() {
      return uses;
    }

    /**
     * Version names join the location name and index, so location x at index 2 prints as x:2.
     */
    public String getFriendlyName()
    {
      return loc.getFriendlyName() + INDEX_SEP + index;
    }
    
    public String getUniqueName()
    {
      return loc.getUniqueName() + INDEX_SEP + index;
    }

    @Override
    public String toString() {
        return getFriendlyName();
    }
  }

  public abstract static class Use {}

  public abstract static class UseC extends Use {}

  public static final class ForkUse extends Use {

    public final Fork fork;

    public ForkUse(Fork fork) {
      this.fork = fork;
    }

  }

  public static final class JoinUse extends Use {

    public final Join join;
    public final int paramIndex;

    public JoinUse(Join join, int paramIndex) {
      this.join = join;
      this.paramIndex = paramIndex;
    }
  }

  public abstract static class Def {}

  public abstract static class DefC extends Def {}

  public static final class JoinDef extends Def {

    public final Join join;

    public JoinDef(Join join) {
      this.join = join;
    }

    @Override
    public String toString() {
      return "Join(" + StringUtil.join(join.getInputVars(), ", ") + ")";
    }
  }

  public static final class ForkDef extends Def {

    public final Fork fork;
    public final boolean branchResult;  // true, for first branch; false, for second branch.

    public ForkDef(Fork fork, boolean branchResult) {
      this.fork = fork;
      this.branchResult = branchResult;
    }
  }

  public static final class Join {

    public final BasicBlock block;
    Var output;
    /**
     * For each incoming Var, the bit set marks which predecessors, by position in
     * block.getPreds(), deliver it. The linked map keeps first-arrival order for rendering.
     */
    private final Map<Var, BitSet> inputs = new LinkedHashMap<Var, BitSet>(3);

    public Join(BasicBlock bb) {
      this.block = bb;
    }

    /**
     * Returns true only the first time var is recorded, which tells a new input apart from another
     * predecessor of an existing one. predIndex must be a valid predecessor position, checked by
     * assertion. Example: with three predecessors, adding v at 0 then at 2 returns true then false
     * and leaves bits {0, 2}.
     */
    boolean addInput(Var var, int predIndex) {
      int nPreds = block.getPreds().size();
      assert predIndex >= 0 && predIndex < nPreds : predIndex + ", " + nPreds;

      BitSet predSet = inputs.get(var);
      if (predSet == null) {
        // First predecessor seen for this variable.
        predSet = new BitSet(nPreds);
        predSet.set(predIndex);
        inputs.put(var, predSet);
        return true;
      } else {
        // Variable already arrives from another predecessor.
        predSet.set(predIndex);
        return false;
      }
    }

    /**
     * incoming must already be an input of this join. The set bits map back to predecessor blocks
     * in index order, so bits {0, 2} give the first and third predecessors.
     */
    public List<BasicBlock> getIncomingBlocks(Var incoming) {
      BitSet data = inputs.get(incoming);
      List<BasicBlock> result = new ArrayList<BasicBlock>();
      for (int i = data.nextSetBit(0); i >= 0; i = data.nextSetBit(i + 1)) {
        result.add(block.getPreds().get(i));
      }

      return result;
    }

    public Collection<Map.Entry<Var, BitSet>> getInputs() {
      return inputs.entrySet();
    }

    public int getNumInputs() {
      return inputs.size();
    }
    
    public Collection<Var> getInputVars() {
      return inputs.keySet();
    }

    public Var getOutput() {
      return output;
    }
  }

  public static final class Fork {

    public final BasicBlock block;
    Var input;
    Var trueOutput;
    Var falseOutput;

    public Fork(BasicBlock bb) {
      this.block = bb;
    }

    public Var getInput() {
      return input;
    }

    public Var getTrueOutput() {
      return trueOutput;
    }

    public Var getFalseOutput() {
      return falseOutput;
    }

    public Var getOutput(boolean which) {
      return which ? trueOutput : falseOutput;
    }
  }

  public final Map<BasicBlock, Map<L, Join>> joinMap;
  public final Map<BasicBlock, Map<L, Fork>> forkMap;

}
