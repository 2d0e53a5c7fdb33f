package cn.com.solbevel.scan.ir.nodes;

import cn.com.solbevel.parse.ir.SourceInfoProducer;
import cn.com.solbevel.scan.analyzer.preproc.BasicBlock;
import cn.com.solbevel.scan.ir.IRVisitor;

import java.util.List;

/**
 * Common base class for tree nodes that control branching via predicated
 * conditionals.
 */
public abstract class IRConditional extends IRStatement {

  public IRConditional() {}

  public IRConditional(SourceInfoProducer sip) {
    super(sip);
  }

  public abstract IRExpression getPredicate();

  public abstract BasicBlock getTrueBlock();

  /**
   * Attempt to get the false branch target.
   *
   * @return the basic block that control flow is expected to reach when the
   * predicate evaluates to false, or null if it is uncertain.
   */
  public BasicBlock getFalseBlock() {
    // Successors come from the enclosing basic block. A conditional is expected to have at least
    // one, and the assert flags it when it has none.
    final List<BasicBlock> succ = getBasicBlock().getSuccs();
    if (succ.size() < 1) {
      assert false;
      return null;
    }
    // With no true block known, the first successor is taken as the false target. Otherwise the
    // false target is whichever of the first two successors is not the true block: successors [B2,
    // B3] with true block B3 give B2.
    final BasicBlock trueBlock = getTrueBlock();
    if (trueBlock == null) {
      return succ.get(0);
    } else {
      // A single successor cannot be split into separate true and false targets.
      if (succ.size() < 2) {
        return null;
      }
      return trueBlock.equals(succ.get(0)) ? succ.get(1) : succ.get(0);
    }
  }

  /**
   * Indicate whether this conditional is a short-circuit conditional, i.e., its
   * predicate uses an operator whose evaluation is short-circuit in the
   * implementing language.
   */
  public abstract boolean isConditionShortCircuit();

  @Override
  public <P, R> R accept(final IRVisitor<P, R> visitor, final P data) {
    return visitor.visit(this, data);
  }

}
