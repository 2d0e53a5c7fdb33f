/*
 * Marks where taint enters a function at a parameter location, as either an entry point or a
 * parameter input, chosen by isParameterInput. The constructor records the function declaration's
 * IR reference and precomputes a readable parameter description with
 * CallTPN.getParameterDescription. getTaintNode then builds an EntryPointInNode or a
 * ParameterInNode from that state. The hash code is cached in a transient field and reset after
 * deserialization.
 */
package cn.com.solbevel.scan.analyzer.taint.model.taintpath;

import cn.com.solbevel.java.rules.SKYRule;
import cn.com.solbevel.java.rules.flags.TaintFlagTransformation;
import cn.com.solbevel.parse.ir.SourceLocation;
import cn.com.solbevel.scan.analyzer.taint.model.Reason;
import cn.com.solbevel.scan.analyzer.taint.vector.EntryPointInNode;
import cn.com.solbevel.scan.analyzer.taint.vector.ParameterInNode;
import cn.com.solbevel.scan.analyzer.taint.vector.TaintNode;
import cn.com.solbevel.scan.analyzer.vuln.ConfidenceFactor;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.util.memory.IRRef;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.model.ParameterLocation;

import java.io.IOException;
import java.io.ObjectInputStream;

public class EntryPointTPN extends AbstractTPN {

  private static final long serialVersionUID = -3588449830054978045L;
  private IRRef<IRFunDecl> nst;
  private ParameterLocation in;
  /**
   * Cached hash code; -1 means it has not been computed yet.
   */
  private transient int hc = -1;
  /**
   * Selects which node kind getTaintNode creates, and is part of equality.
   */
  private boolean isParameterInput;
  private String inDescirption;

  EntryPointTPN(
      TPNFactory fact,
      Reason<? extends SKYRule> reason,
      FunMeta function,
      SourceLocation sourceLocation,
      IRFunDecl funDecl,
      ParameterLocation in,
      TaintFlagTransformation flags
  ) {
    // Defaults to an entry-point node rather than a parameter input.
    this(fact, reason, function, sourceLocation, funDecl, in, flags, false);
  }

  EntryPointTPN(
          TPNFactory fact,
          Reason<? extends SKYRule> reason,
          FunMeta function,
          SourceLocation sourceLocation,
          IRFunDecl funDecl,
          ParameterLocation in,
          TaintFlagTransformation flags,
          boolean isParameterInput
  ) {
    // Entry points carry no auxiliary location, are visible and start at UNITY confidence.
    super(
            fact,
            reason,
            function,
            sourceLocation,
            null,
            flags,
            true,
            ConfidenceFactor.UNITY
    );
    nst = IRNode.getRefWithIID(funDecl, true);
    this.in = in;
    // With no parameter location the description stays null.
    if (this.in != null) {
      this.inDescirption = CallTPN.getParameterDescription(funDecl, this.in.getParameter());
    }
    this.isParameterInput = isParameterInput;
  }

  @Override
  public IRRef<IRFunDecl> getNSTRef() {
    return nst;
  }

  public boolean isTaintModifier() {
    return false;
  }

  @Override
  public TaintNode getTaintNode() {
    // Both branches pass the same arguments; only the class of the created node differs.
    if (isParameterInput) {
      ParameterInNode parameterInNode = new ParameterInNode(
              nst,
              getContext(),
              null,
              null,
              getContext(),
              getReason(),
              in,
              getSourceLocation(),
              getSecondaryLocation(),
              getFlagOps(),
              null,
              inDescirption
      );
      parameterInNode.setConfidence(getNodeConfidence());
      return parameterInNode;
    } else {
      EntryPointInNode entryPointInNode = new EntryPointInNode(
              nst,
              getContext(),
              null,
              null,
              getContext(),
              getReason(),
              in,
              getSourceLocation(),
              getSecondaryLocation(),
              getFlagOps(),
              null,
              inDescirption
      );
      entryPointInNode.setConfidence(getNodeConfidence());
      return entryPointInNode;
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    if (!super.equals(o)) {
      return false;
    }

    EntryPointTPN that = (EntryPointTPN)o;

    // Adds the parameter location, the declaration reference and the node kind to the base
    // comparison.
    return this.in.equals(that.in)
            && this.nst.equals(that.nst)
            && isParameterInput == that.isParameterInput;
  }

  @Override
  public int hashCode() {
    // After the first computation the cached value is returned.
    if (hc != -1) {
      return hc;
    }
    int result = super.hashCode();
    result = 31 * result + nst.hashCode();
    result = 31 * result + in.hashCode();
    result = 31 * result + Boolean.hashCode(isParameterInput);
    this.hc = result;
    return result;
  }

  @Override
  public String toString() {
    // Renders the function's canonical name with the input location, in the form name(location)
    // ->.
    return new StringBuilder()
        .append(getContext().getCanonicalName())
        .append("(")
        .append(in)
        .append(") ->")
        .toString();
  }

  private void readObject(ObjectInputStream stream)
      throws IOException, ClassNotFoundException {
    stream.defaultReadObject();
    // Without this reset the transient field would come back as 0 rather than -1, because field
    // initializers do not run on deserialization, and hashCode would then return 0 for every
    // deserialized instance.
    this.hc = -1; // std serialization does not preserve the hash code.
  }

  public IRRef<IRFunDecl> getNst() {
    return nst;
  }

  public void setNst(IRRef<IRFunDecl> nst) {
    this.nst = nst;
  }

  public ParameterLocation getIn() {
    return in;
  }

  public void setIn(ParameterLocation in) {
    this.in = in;
  }

  private int getHc() {
    return hc;
  }

  private void setHc(int hc) {
    this.hc = hc;
  }
}
