/*
 * Models a try statement as an IR node whose children are ordered as the try block at index 0,
 * then the catch blocks at 1..n, then the optional finally block at n+1. The setters and
 * replaceChild clear the parent of the child they drop, set this node as parent of the new child,
 * and call dirty(). The catch list lives in the node data, and only the source-info constructor
 * fills it with a new list.
 */
package cn.com.solbevel.scan.ir.nodes;

import cn.com.solbevel.parse.ir.SourceInfoProducer;
import cn.com.solbevel.scan.ir.nodes.data.IRTryData;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * A try statement with its try block, catch blocks and optional finally block.
 */
public class IRTryCatchFinally extends IRStatement {

  @Override
  protected void initNodeData() {
    nodeData = new IRTryData();
  }

  private IRTryData nodeData;

  @Override
  public IRTryData getNodeData() {
    return nodeData;
  }

  public void setNodeData(IRTryData nodeData) {
    this.nodeData = nodeData;
  }

  public IRTryCatchFinally(SourceInfoProducer sip) {
    super(sip);
    // addCatchBlock appends to this list in place, so it has to be a mutable list.
    nodeData.setCatchBlocks(Lists.<IRCatchBlock> newArrayList());
  }

  /**
   * Default constructor.
   */
  public IRTryCatchFinally() {
    super();
  }

  @Override
  public IRTryCatchFinally clone() {

    // The blocks are added through the setters, so each cloned block gets the copy as its parent.
    IRTryCatchFinally retval = new IRTryCatchFinally(this);

    retval.setTryBlock(getTryBlock().clone());
    for (IRCatchBlock catchBlock : getCatchBlocks()) {
      retval.addCatchBlock(catchBlock.clone());
    }
    if (getFinallyBlock() != null) {
      retval.setFinallyBlock(getFinallyBlock().clone());
    }

    cloneAnnotations(retval);

    return retval;
  }

  public IRBlock getTryBlock() {
    IRBlock tryBlock = nodeData.getTryBlock();
    if (tryBlock == null) {
      // A try statement without a try block is treated as invalid, so callers fail here rather
      // than working with a null child.
      throw new NullPointerException();
    }
    return tryBlock;
  }

  public List<IRCatchBlock> getCatchBlocks() {
    return nodeData.getCatchBlocks();
  }

  public IRBlock getFinallyBlock() {
    return nodeData.getFinallyBlock();
  }

  public boolean hasFinallyBlock() {
    if (getFinallyBlock() != null) {
      return true;
    }

    return false;
  }

  public void setTryBlock(IRBlock tryBlock) {
    IRBlock oldTryBlock = nodeData.getTryBlock();
    if (oldTryBlock != null) {
      oldTryBlock.setParent(null);
    }
    nodeData.setTryBlock(tryBlock);
    tryBlock.setParent(this);
    dirty();
  }

  public void addCatchBlock(IRCatchBlock catchBlock) {
    if (catchBlock != null) {
      // A null catch block is skipped, but dirty() still runs.
      getCatchBlocks().add(catchBlock);
      catchBlock.setParent(this);
    }
    dirty();
  }

  public void setFinallyBlock(IRBlock finallyBlock) {
    if (getFinallyBlock() != null) {
      getFinallyBlock().setParent(null);
    }
    nodeData.setFinallyBlock(finallyBlock);
    finallyBlock.setParent(this);
    dirty();
  }

  @Override
  public int getChildCount() {
    // Adds one for the try block. For example, two catch blocks and a finally block give 2 + 1 + 1
    // = 4.
    int count = getCatchBlocks().size() + 1;
    if (getFinallyBlock() != null) {
      count++;
    }
    return count;
  }

  @Override
  public int indexOf(IRNode child) {
    if (child == getTryBlock()) {
      return 0;
    }

    List<IRCatchBlock> catchBlocks = getCatchBlocks();
    if (child == getFinallyBlock()) {
      // With two catch blocks, the finally block sits at index 2 + 1 = 3.
      return catchBlocks.size() + 1;
    }

    for (int i = 0; i < catchBlocks.size(); ++i) {
      if (child == catchBlocks.get(i)) {
        return i + 1;
      }
    }
    return -1;
  }

  @Override
  public IRNode getChild(int index) {
    if (index == 0) {
      return getTryBlock();
    }

    List<IRCatchBlock> catchBlocks = getCatchBlocks();
    // Any index past the last catch block maps to the finally block, which is null when there is
    // none.
    if (index > catchBlocks.size()) {
      return getFinallyBlock();
    }

    return catchBlocks.get(index - 1);
  }

  @Override
  public void replaceChild(IRNode oldChild, IRNode newChild) {
    if (oldChild == getTryBlock() && newChild instanceof IRBlock) {
      setTryBlock((IRBlock) newChild);
    } else if (oldChild == getFinallyBlock() && newChild instanceof IRBlock) {
      setFinallyBlock((IRBlock) newChild);
    } else if (newChild instanceof IRCatchBlock) {
      List<IRCatchBlock> catchBlocks = getCatchBlocks();
      int idx = catchBlocks.indexOf(oldChild);
      if (idx != -1) {
        oldChild.setParent(null);
        catchBlocks.set(idx, (IRCatchBlock) newChild);
        newChild.setParent(this);
      }
    }
    dirty();
  }

  public void removeCatchBlocks() {
    List<IRCatchBlock> catchBlocks = getCatchBlocks();
    for (IRCatchBlock cb : catchBlocks) {
      cb.setParent(null);
    }
    // Each old block is detached first, so none of them still points back at this node.
    nodeData.setCatchBlocks(Lists.<IRCatchBlock> newArrayList());
    dirty();
  }
}
