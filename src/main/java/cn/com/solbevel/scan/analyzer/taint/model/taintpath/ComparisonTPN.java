/*
 * Represents a comparison predicate on a taint path. It keeps the two compared locations and the
 * operator of an IROpExp and turns them into a ComparisonNode when getTaintNode is called.
 * Location, flag and confidence handling come from AbstractTPN; this class adds the operands and
 * the operator to equality and hashing.
 */
package cn.com.solbevel.scan.analyzer.taint.model.taintpath;

import cn.com.solbevel.java.rules.flags.TaintFlagTransformation;
import cn.com.solbevel.parse.ir.IROperators;
import cn.com.solbevel.scan.analyzer.taint.vector.ComparisonNode;
import cn.com.solbevel.scan.analyzer.taint.vector.TaintNode;
import cn.com.solbevel.scan.analyzer.vuln.ConfidenceFactor;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.nodes.IROpExp;
import cn.com.solbevel.scan.ir.util.memory.IRRef;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.model.LocationInfo;
import cn.com.solbevel.scan.util.Twin;

public class ComparisonTPN extends AbstractTPN {

  private static final long serialVersionUID = 4253481427808820499L;
  private Twin<LocationInfo> vars;
  private IROperators operator;

  /**
   * Built with no reason; the predicate's own source and auxiliary locations become the node's
   * locations.
   */
  ComparisonTPN(
          TPNFactory fact, FunMeta context, IROpExp predicate, Twin<LocationInfo> vars) {
    super(fact, null, context, predicate.getSourceInfo(), predicate.getAuxiliarySourceInfo());
    this.vars = vars;
    this.operator = predicate.getOperator();
  }

  /**
   * Variant that passes explicit flags and confidence, with visibility set to true.
   */
  ComparisonTPN(
          TPNFactory fact, FunMeta context, IROpExp predicate, Twin<LocationInfo> vars,
          TaintFlagTransformation flags, ConfidenceFactor confidence) {
    super(
            fact, null, context, predicate.getSourceInfo(), predicate.getAuxiliarySourceInfo(),
            flags, true, confidence);
    this.vars = vars;
    this.operator = predicate.getOperator();
  }

  @Override
  public TaintNode getTaintNode() {
    // The node receives a null IR reference, because getNSTRef returns null for comparisons.
    ComparisonNode node = new ComparisonNode(
        getNSTRef(), getContext(), getSourceLocation(), getSecondaryLocation(),
            getFlagOps(), getReason(), vars, operator
    );
    node.setConfidence(getNodeConfidence());
    return node;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    // Base equality is checked first, then the operator and both operand locations.
    if (!super.equals(o)) {
      return false;
    }

    ComparisonTPN that = (ComparisonTPN) o;

    return this.operator == that.operator
        && vars.equals(that.vars);
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + vars.hashCode();
    result = 31 * result + operator.hashCode();
    return result;
  }

  @Override
  public IRRef<? extends IRNode> getNSTRef() {
    return null;
  }
}
