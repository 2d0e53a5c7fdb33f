/*
 * Models a taint-path step that passes through a function call. It records the call-graph edge,
 * the call site's IR reference, the rule reason and a flag transformation, and wraps a sub-path
 * from getSubPath() that describes what happens inside the callee. The constructors resolve these
 * from a CallTarget and an IRFunCall; flag, depth and confidence queries then combine this node's
 * own values with the sub-path's. Two identities coexist: the full equals/hashCode/compareTo,
 * which include context, sub-path and flags, and the inner IDImpl, which compares only callee,
 * reason and call site. Subclasses supply the concrete node kind and may override
 * checkConditional.
 */
package cn.com.solbevel.scan.analyzer.taint.model.taintpath;

import cn.com.solbevel.java.rules.SKYRule;
import cn.com.solbevel.java.rules.flags.TaintFlagSet;
import cn.com.solbevel.java.rules.flags.TaintFlagTransformation;
import cn.com.solbevel.java.rules.flags.TaintFlagTransformer;
import cn.com.solbevel.parse.ir.SourceLocation;
import cn.com.solbevel.scan.analyzer.callgraph.AlternativeCallTarget;
import cn.com.solbevel.scan.analyzer.callgraph.CallTarget;
import cn.com.solbevel.scan.analyzer.taint.model.ConditionalNotMetException;
import cn.com.solbevel.scan.analyzer.taint.model.Reason;
import cn.com.solbevel.scan.analyzer.taint.model.TaintPath;
import cn.com.solbevel.scan.analyzer.taint.model.TaintPathNode;
import cn.com.solbevel.scan.analyzer.taint.vector.FormatUtil2;
import cn.com.solbevel.scan.analyzer.vuln.ConfidenceFactor;
import cn.com.solbevel.scan.analyzer.vuln.PathReadableWriter;
import cn.com.solbevel.scan.ir.nodes.IRAlternativeFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;
import cn.com.solbevel.scan.ir.util.memory.IRRef;
import cn.com.solbevel.scan.metadata.CallGraphEdge;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.InternalFunMeta;
import cn.com.solbevel.scan.model.AccessPath;
import cn.com.solbevel.scan.model.Parameter;
import cn.com.solbevel.scan.model.ParameterLocation;
import cn.com.solbevel.util.Util;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public abstract class CallTPN extends TaintPathNode implements Serializable {

  /**
   * Call-graph edge of the resolved target; null when the constructor got no CallTarget, and then
   * every callee-based check treats the callee as null.
   */
  public final CallGraphEdge call;
  /**
   * Auxiliary source location of the call site, canonicalized through the factory.
   */
  public final SourceLocation secondaryLocation;

  /**
   * The name of the call as it appears at the call site.
   */
  public final String callName;
  /**
   * IR reference to the call site; for an alternative call with a resolved target it points at the
   * target's call site rather than the written one.
   */
  public final IRRef<IRFunCall> nst;

  private final Reason<? extends SKYRule> reason;
  private final boolean visible;
  /**
   * Confidence of the CallTarget, or UNITY when there is none; getNodeConfidence reports it only
   * while the node is visible.
   */
  private final ConfidenceFactor callConfidence;
  /**
   * Null when no node flags were given, so getTaintFlagSource falls back to the reason's rule.
   */
  private final TaintFlagTransformation flags;

  protected String inDescirption;
  protected String outDescirption;

  /**
   * Context-insensitive identity: it ignores context, sub-path and flags and matches calls by
   * callee, reason and call site, so the same call reached from different contexts yields equal
   * IDs.
   */
  protected abstract class IDImpl implements ID {

    public CallTPN forTPN() {
      return CallTPN.this;
    }

    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (!(obj instanceof CallTPN.IDImpl)) {
        return false;
      }
      IDImpl that = Util.cast(obj);

      // IDs created for the same node are equal even when they are different IDImpl instances.
      if (that.forTPN() == CallTPN.this) {
        return true;
      }

      FunMeta thisCallee = call == null ? null : call.getCallee();
      FunMeta thatCallee = that.forTPN().call == null ?
              null : that.forTPN().call.getCallee();
      if (!Util.eq(thisCallee, thatCallee)) {
        return false;
      }

      if (reason != null ?
              !reason.equals(that.forTPN().reason) : that.forTPN().reason != null) {
        return false;
      }
      // The call-site reference decides when present; without one the source locations are
      // compared.
      if (nst != null) {
        return Util.eq(nst, that.forTPN().getNSTRef());
      } else {
        return getSourceLocation().equals(that.forTPN().getSourceLocation());
      }
    }

    public int hashCode() {
      // Uses the same fields as equals: callee, then nst or source location, then reason; a null
      // call starts the hash at 1.
      int result = call == null ? 1 : call.getCallee().hashCode();
      result = 31 * result
              + (nst == null ? getSourceLocation().hashCode() : nst.hashCode());
      result = 31 * result + (reason != null ? reason.hashCode() : 0);
      return result;
    }

    public int compareTo(@NotNull TaintPathNode.ID o) {
      if (this == o) {
        return 0;
      }

      int cmp;
      // IDs of different classes are ordered by class name, so the cast below is reached only when
      // both share a class name.
      if ((cmp = Util.compare(getClass().getName(), o.getClass().getName(), 1)) != 0) {
        return cmp;
      }
      IDImpl io = (IDImpl)o;
      if (CallTPN.this == io.forTPN()) {
        return 0;
      }

      // Ties are broken in this order: call-site reference, source location, callee, then reason.
      if ((cmp = Util.compare(nst, io.forTPN().getNSTRef(), 1)) != 0) {
        return cmp;
      }
      if ((cmp = Util.compare(getSourceLocation(), io.forTPN().getSourceLocation(), 1)) != 0) {
        return cmp;
      }

      FunMeta thisCallee = call == null ? null : call.getCallee();
      FunMeta thatCallee = io.forTPN().call == null ?
          null : io.forTPN().call.getCallee();
      if ((cmp = Util.compare(thisCallee, thatCallee, 1)) != 0) {
        return cmp;
      }
      if ((cmp = Util.compare(reason, io.forTPN().reason, 1)) != 0) {
        return cmp;
      }

      return 0;
    }
  }

  /**
   * Shorthand with no node flags and visibility on, so visibility then depends only on whether the
   * callee is internal.
   */
  public CallTPN(
      TPNFactory fact,
      CallTarget target, FunMeta context, IRFunCall callSite,
      Reason<? extends SKYRule> reason, boolean cacheIIDString
  ) {
    this(fact, target, context, callSite, reason, null, true, cacheIIDString);
  }

  public CallTPN(
          TPNFactory fact,
          CallTarget target, FunMeta context, IRFunCall callSite,
          Reason<? extends SKYRule> reason, TaintFlagTransformation nodeFlags,
          boolean defaultVisibility, boolean cacheIIDString
    ) {
    // Source and auxiliary locations come from the call site as passed in, before any
    // alternative-target substitution below.
    super(context, fact.getCanonicalSourceInfo(callSite.getSourceInfo()));
    call = target == null ? null : target.getCallGraphEdge();
    callConfidence = target == null ? ConfidenceFactor.UNITY : target.getConfidence();
    secondaryLocation =
        fact.getCanonicalSourceInfo(callSite.getAuxiliarySourceInfo());
    String name = callSite.getAltNameOrSimpleName();
    callName = name == null ? null : name;
    // For an alternative call, nst is built from the target's call site when a target exists,
    // while the locations and callName stay those of the written call.
    if (callSite instanceof IRAlternativeFunCall) {
      AlternativeCallTarget tgt = ((IRAlternativeFunCall) callSite).getTarget();
      if (tgt != null) {
        callSite = tgt.getCallSite();
      }
    }
    nst = IRNode.getRefWithIID(callSite, cacheIIDString);
    this.reason = reason;
    // Calls into InternalFunMeta callees are hidden regardless of defaultVisibility; a null call
    // counts as not internal.
    this.visible = (call == null || !(call.getCallee() instanceof InternalFunMeta)) && defaultVisibility;
    if (nodeFlags == null) {
      this.flags = null;
    } else if (reason != null && reason.getRule() instanceof TaintFlagTransformer) {
      TaintFlagTransformer tr = (TaintFlagTransformer)reason.getRule();
      this.flags = TaintFlagTransformation.mk(
              tr.getPlusFlags(), nodeFlags, tr.getMinusFlags()
      );
    } else {
      this.flags = nodeFlags;
    }
  }

  /**
   * Builds a label that starts with FormatUtil2's text for the parameter. For positional
   * parameters it appends the readable form of the matching argument of a call, or of the
   * parameter declaration of a function. Blank text and text containing the temporary-variable
   * marker are skipped, and a NoSuchArgumentException leaves only the position text.
   */
  public static String getParameterDescription(IRNode node, Parameter parameter) {
    StringBuilder sb = new StringBuilder();
    String positionText = FormatUtil2.format(parameter);
    sb.append(positionText);
    try {
      if (parameter instanceof Parameter.Positional) {
        String variableText = null;
        if (node instanceof  IRFunCall) {
          IRFunCall funCall = (IRFunCall) node;
          IRLocation location = Parameter.getArgument(funCall, parameter);
          variableText = new PathReadableWriter(location).getString();
        } else if (node instanceof IRFunDecl) {
          IRFunDecl funDecl = (IRFunDecl) node;
          IRVarDecl varDecl = Parameter.getParamDecl(funDecl, parameter);
          variableText = new PathReadableWriter(varDecl).getString();
        }
        if (StringUtils.isNotBlank(variableText)
                && !variableText.contains(PathReadableWriter.TEMP_VAR_REPLACEMENT)) {
          sb.append(variableText);
        }
      }
    } catch (Parameter.NoSuchArgumentException e) {
    }
    return sb.toString();
  }

  /**
   * Picks the flag source in order: the flags built by the constructor, then the reason's rule if
   * it is a transformer, else NULL_TRANSFORMER, so the result is never null.
   */
  protected TaintFlagTransformer getTaintFlagSource() {
    return (TaintFlagTransformer) (flags != null ? flags :
            reason != null && reason.getRule() instanceof TaintFlagTransformer
                    ? reason.getRule()
                    : NULL_TRANSFORMER);
  }

  @Override
  public Reason<? extends SKYRule> getReason() {
    return reason;
  }

  @Override
  public SourceLocation getSecondaryLocation() {
    return secondaryLocation;
  }

  @Override
  public IRRef getNSTRef() {
    return nst;
  }

  @Override
  public int getDepth() {
    // Each nested call adds one; a call whose sub-path has depth 2 has depth 3.
    return 1 + getSubPath().getDepth();
  }

  @Override
  public boolean isVisible() {
    return visible;
  }

  /**
   * Hook for subclasses to reject a node by throwing ConditionalNotMetException for the given
   * flags; the base class accepts every flag set.
   */
  public void checkConditional(TaintFlagSet taintFlags) throws ConditionalNotMetException {
    // No condition to check by default.
  }

  @Override
  public float getConfidence() {
    // Multiplies along the nesting: a sub-path confidence of 0.8 and a visible call factor of 0.5
    // give 0.4.
    return getSubPath().getConfidence() * getNodeConfidence().getValue();
  }

  @Override
  public ConfidenceFactor getNodeConfidence() {
    // Hidden calls report UNITY instead of the target's confidence.
    return isVisible() ? callConfidence : ConfidenceFactor.UNITY;
  }

  @Override
  public void transformFlags(TaintFlagSet flags) {
    // Order matters: plus flags go in first and minus flags come out last. With plus {A} and minus
    // {B}, a B added inside the sub-path is still removed, while A survives unless the sub-path
    // removes it.
    flags.addAll(getTaintFlagSource().getPlusFlags());
    // Apply the subpath's flags between this node's plus and minus flags.
    TaintPath subpath = getSubPath();
    if (subpath != null) {
      subpath.transformFlags(flags);
    }
    flags.removeAll(getTaintFlagSource().getMinusFlags());
  }

  @Override
  public TaintFlagTransformation getFlagOps() {
    return TaintFlagTransformation.mk(
        getTaintFlagSource().getPlusFlags(),
        getSubPath().getFlagOps(),
        getTaintFlagSource().getMinusFlags()
    );
  }

  @Override
  public TaintFlagSet getPlusFlags() {
    TaintPath subpath = getSubPath();
    if (!subpath.isEmpty()) {
      // Copies this node's plus flags before the sub-path adds its own, so the transformer's own
      // set is left unchanged; with an empty sub-path that set is returned directly.
      TaintFlagSet result = new TaintFlagSet(getTaintFlagSource().getPlusFlags());
      subpath.getPlusFlags(result);
      return result;
    } else {
      return getTaintFlagSource().getPlusFlags();
    }
  }

  @Override
  public TaintFlagSet getMinusFlags() {
    TaintPath subpath = getSubPath();
    if (!subpath.isEmpty()) {
      // Same copy-then-merge as getPlusFlags, applied to the minus flags.
      TaintFlagSet result = new TaintFlagSet(getTaintFlagSource().getMinusFlags());
      subpath.getMinusFlags(result);
      return result;
    } else {
      return getTaintFlagSource().getMinusFlags();
    }
  }

  @Override
  public boolean hasRecursiveCycle(FunMeta owner) {
    // Checked by identity: the call targets owner directly, or the base class finds a cycle
    // further along.
    if ((call != null && call.getCallee() == owner) || super.hasRecursiveCycle(owner)) {
      return true;
    }
    return false;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    CallTPN callTPN = (CallTPN)o;

    // Unlike IDImpl, full equality also compares visibility, context, sub-path and the effective
    // plus and minus flags.
    if (visible != callTPN.visible) {
      return false;
    }
    if (!Util.eq(call, callTPN.call)) {
      return false;
    }
    if (!getContext().equals(callTPN.getContext())) {
      return false;
    }
    if (!nst.equals(callTPN.nst)) {
      return false;
    }
    if (reason != null ? !reason.equals(callTPN.reason) : callTPN.reason != null) {
      return false;
    }
    if (!getSourceLocation().equals(callTPN.getSourceLocation())) {
      return false;
    }
    if (!getSubPath().equals(callTPN.getSubPath())) {
      return false;
    }
    if (!getTaintFlagSource().getPlusFlags()
            .equals(callTPN.getTaintFlagSource().getPlusFlags())) {
      return false;
    }
    return getTaintFlagSource().getMinusFlags()
            .equals(callTPN.getTaintFlagSource().getMinusFlags());
  }

  @Override
  public int hashCode() {
    int result = call == null ? 1 : call.hashCode();
    result = 31 * result + getContext().hashCode();
    result = 31 * result + getSourceLocation().hashCode();
    result = 31 * result + nst.hashCode();
    result = 31 * result + (reason != null ? reason.hashCode() : 0);
    result = 31 * result + getSubPath().hashCode();
    result = 31 * result + getTaintFlagSource().getPlusFlags().hashCode();
    result = 31 * result + getTaintFlagSource().getMinusFlags().hashCode();
    // Folds visibility into the hash, matching its use in equals.
    if (visible) {
      result *= 31;
    }
    return result;
  }

  @Override
  public int compareTo(TaintPathNode o) {
    // Ties from the base comparison are broken by callee unique name, then by reason.
    int result = super.compareTo(o);
    if (result != 0) {
      return result;
    }

    CallTPN c = (CallTPN) o;

    String thisName = call == null ? null : call.getCallee().getUniqueName();
    String thatName = c.call == null ? null : c.call.getCallee().getUniqueName();
    if ((result = Util.compare(thisName, thatName, -1)) != 0) {
      return result;
    }

    Reason<? extends SKYRule> r = this.getReason();
    Reason<? extends SKYRule> otherReason = c.getReason();

    // A null reason sorts after any non-null one; two non-null reasons compare by rule ID.
    if (r == null && otherReason == null) {
      return 0;
    } else if (r == null) {
      return 1;
    } else if (otherReason == null) {
      return -1;
    } else {
      return r.getRule().getRuleID().compareTo(otherReason.getRule().getRuleID());
    }
  }

  /**
   * Rejects GLOBALS locations whose access path is too short: a DEREFERENCE head needs at least
   * two elements and any other head at least one, so GLOBALS with path [DEREFERENCE] gives false.
   * Locations of other parameters always pass.
   */
  public static boolean checkValidProfileLocation(ParameterLocation pl) {
    return !(pl.getParameter() == Parameter.GLOBALS
            && (pl.getAccessPath().getHead() != AccessPath.DEREFERENCE
            ? pl.getAccessPath().size() <= 0 : pl.getAccessPath().size() <= 1));
  }
}
