/*
 * A machine input tied to a conditional node and the branch side taken under its predicate, so the
 * then and else paths feed a machine distinct inputs. Equality and hashing add the side to the
 * superclass's check, and getKind maps the side to BRANCH_THEN or BRANCH_ELSE.
 */
package cn.com.solbevel.scan.analyzer.stateful;

import cn.com.solbevel.scan.ir.nodes.IRConditional;
import cn.com.solbevel.scan.ir.nodes.IRExpression;

/**
 * An input to a {@link Machine} given at a branch under a predicate, so
 * we can model different paths.
 */
public class BranchMachineInput extends MachineInput.Normal {

  public enum Branch {
    THEN(true),
    ELSE(false);
    private boolean booleanValue;

    Branch(boolean booleanValue) {
      this.booleanValue = booleanValue;
    }

    public boolean getBooleanValue() {
      return booleanValue;
    }

    public String toString() {
      return String.valueOf(booleanValue);
    }
  }

  private final Branch side;

  public BranchMachineInput(IRConditional conditions, boolean side) {
    super(conditions);
    // A true flag selects THEN and a false flag selects ELSE.
    this.side = side ? Branch.THEN : Branch.ELSE;
  }

  public Branch getSide() {
    return side;
  }

  public IRExpression getPredicate() {
    // The cast expects nst() to return the conditional node passed to the constructor.
    return ((IRConditional) nst()).getPredicate();
  }

  @Override
  public String toString() {
    return "branch(" + getPredicate().toString() + ") " + side;
  }

  @Override
  public boolean equals(Object object) {
    if (object instanceof BranchMachineInput) {
      // Two inputs on the same conditional but opposite sides compare unequal.
      if (side == ((BranchMachineInput)object).side
              && super.equals(object)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = super.hashCode();
    result = prime * result + ((side ==  null) ? 0 : side.hashCode());
    return result;
  }

  @Override
  public MachInputKind getKind() {
    if (side.booleanValue) return MachInputKind.BRANCH_THEN;
    else return MachInputKind.BRANCH_ELSE;
  }
}
