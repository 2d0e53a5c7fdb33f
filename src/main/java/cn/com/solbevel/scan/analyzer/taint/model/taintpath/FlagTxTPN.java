/*
 * A path node that only applies a taint-flag transformation, tx, at a source location. It is
 * invisible, has depth 0 and confidence 1.0, and produces no TaintNode, IR reference, reason or
 * ID. Every flag query is forwarded to tx, and equality and hashing use only context, source
 * location and tx.
 */
package cn.com.solbevel.scan.analyzer.taint.model.taintpath;

import cn.com.solbevel.java.rules.SKYRule;
import cn.com.solbevel.java.rules.flags.TaintFlagSet;
import cn.com.solbevel.java.rules.flags.TaintFlagTransformation;
import cn.com.solbevel.parse.ir.SourceLocation;
import cn.com.solbevel.scan.analyzer.taint.model.Reason;
import cn.com.solbevel.scan.analyzer.taint.model.TaintPathNode;
import cn.com.solbevel.scan.analyzer.taint.vector.TaintNode;
import cn.com.solbevel.scan.analyzer.vuln.ConfidenceFactor;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.util.memory.IRRef;
import cn.com.solbevel.scan.metadata.FunMeta;

public class FlagTxTPN extends TaintPathNode {

  private static final long serialVersionUID = 253054366459444037L;

  public TaintFlagTransformation getTx() {
    return tx;
  }

  /**
   * transformFlags applies it as is, and getFlagOps, getPlusFlags and getMinusFlags return it or
   * its parts.
   */
  private TaintFlagTransformation tx;

  public FlagTxTPN(
      FunMeta context, SourceLocation sourceLocation, TaintFlagTransformation tx) {
    super(context, sourceLocation);
    this.tx = tx;
  }

  @Override
  public TaintNode getTaintNode() {
    // Returns null, so callers that build taint nodes get none for this step.
    return null;
  }

  @Override
  public float getConfidence() {
    // Constant, since there is no sub-path or call target to draw confidence from.
    return 1.0f;
  }

  @Override
  public ConfidenceFactor getNodeConfidence() {
    return ConfidenceFactor.UNITY;
  }

  @Override
  public Reason<? extends SKYRule> getReason() {
    return null;
  }

  @Override
  public SourceLocation getSecondaryLocation() {
    return null;
  }

  @Override
  public IRRef<? extends IRNode> getNSTRef() {
    return null;
  }

  @Override
  public TaintFlagTransformation getFlagOps() {
    return tx;
  }

  @Override
  public boolean isVisible() {
    return false;
  }

  @Override
  public int getDepth() {
    // Depth 0 means this step does not count toward call nesting, unlike a CallTPN, which adds
    // one.
    return 0;
  }

  @Override
  public ID getContextInsensitiveId() {
    // Because this identifies nothing. It's just a kind of a nop.
    return null;
  }

  @Override
  public void transformFlags(TaintFlagSet flags) {
    // Delegates entirely to tx, since there is no sub-path to apply.
    tx.transformFlags(flags);
  }

  @Override
  public TaintFlagSet getPlusFlags() {
    return tx.getPlusFlags();
  }

  @Override
  public TaintFlagSet getMinusFlags() {
    return tx.getMinusFlags();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    FlagTxTPN flagTxTPN = (FlagTxTPN)o;
    if (!this.getContext().equals(flagTxTPN.getContext())) {
      return false;
    }
    if (!this.getSourceLocation().equals(flagTxTPN.getSourceLocation())) {
      return false;
    }
    return tx.equals(flagTxTPN.tx);
  }

  @Override
  public int hashCode() {
    int result = this.getContext().hashCode();
    result = 31 * result + tx.hashCode();
    result = 31 * result + this.getSourceLocation().hashCode();
    return result;
  }

  @Override
  public String toString() {
    // Produces text of the form FlagTx (tx) @ short location.
    return new StringBuilder()
        .append("FlagTx (")
        .append(tx)
        .append(") @ ")
        .append(this.getSourceLocation().toShortString())
        .toString();
  }

  public void setTx(TaintFlagTransformation tx) {
    this.tx = tx;
  }
}
