package cn.com.solbevel.scan.analyzer.stateful.report.path;

import cn.com.solbevel.scan.analyzer.preproc.BasicBlock;
import cn.com.solbevel.scan.ir.nodes.IRConditional;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRStatement;

import java.util.Objects;

/**
 * Represents a node in an execution path within a method.
 * <p>
 * The predicate and branch direction are taken from the source block's
 * conditional when the source block has more than one successor; otherwise
 * the predicate is null and the node counts as a true branch.
 */
public class PathNode {
  /**
   * Blocks are kept for reporting only; equals and hashCode ignore them.
   */
  private final BasicBlock srcBlock;
  private final BasicBlock destBlock;

  private final IRExpression predicate;
  private final boolean isTrueBranch;

  /**
   * @pre srcBlock != null
   * @pre destBlock != null
   */
  public PathNode(BasicBlock srcBlock, BasicBlock destBlock) {
    assert srcBlock != null;
    assert destBlock != null;
    this.srcBlock = srcBlock;
    this.destBlock = destBlock;
    if( srcBlock.getSuccs().size() > 1 ) {
      IRStatement lastStmt = srcBlock.getEndStmt();
      assert lastStmt instanceof IRConditional: srcBlock+" ends with non-conditional "+lastStmt;
      IRConditional cond = (IRConditional)lastStmt;
      this.predicate = cond.getPredicate();
      // Any successor other than the conditional's true block counts as the false branch.
      this.isTrueBranch = destBlock == cond.getTrueBlock();
    } else {
      this.predicate = null;
      this.isTrueBranch = true;
    }
  }

  public BasicBlock getSrcBlock() { return srcBlock; }

  public BasicBlock getDestBlock() { return destBlock; }

  public IRExpression getPredicate() { return predicate; }

  public boolean isTrueBranch() { return isTrueBranch; }

  @Override
  public boolean equals(Object o) {
    if( this == o ) return true;
    if( o == null || getClass() != o.getClass() ) return false;

    PathNode other = (PathNode)o;
    // Nodes leaving different blocks are equal when predicate and direction match.
    return isTrueBranch == other.isTrueBranch && Objects.equals(predicate, other.predicate);
  }

  @Override
  public int hashCode() {
    // The low bit carries the direction, so a predicate hashing to 5 gives 11 on the true branch
    // and 10 on the false one.
    return (Objects.hashCode(predicate) << 1) | (isTrueBranch ? 1 : 0);
  }

  @Override
  public String toString() {
    return srcBlock.id()+" -> "+destBlock.id();
  }
}
