/*
 * Abstract base for taint-transformation nodes: it reports the TAINT_CHANGE action type and an
 * empty path string. It extends TaintNode's hashing, equality and ordering with the transformer's
 * plus and minus flags and the list of rule reasons. Subclasses add their own fields by calling
 * these super methods first and going on only on a match or tie.
 */
package cn.com.solbevel.scan.analyzer.taint.vector;

import cn.com.solbevel.java.rules.SKYRule;
import cn.com.solbevel.java.rules.flags.TaintFlagTransformer;
import cn.com.solbevel.parse.ir.SourceLocation;
import cn.com.solbevel.scan.analyzer.taint.model.Reason;
import cn.com.solbevel.scan.ir.util.memory.IRRef;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.util.ResultUtils;
import cn.com.solbevel.util.Util;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base class for nodes representing taint transformations.
 *
 * No specific logic here.
 */
public abstract class TxNode extends TaintNode
{
  /**
   * May be null, since debug nodes pass no reasons; a null list adds nothing to the hash.
   */
  @Nullable
  private List<Reason<? extends SKYRule>> reasons;            // The rules that caused the taint change

  public TxNode(IRRef nstNode, FunMeta context, SourceLocation source,
                TaintFlagTransformer tx, List<Reason<? extends SKYRule>> reasons,
                TypeMeta thisTypeMeta)
  {
    super(nstNode, context, source, null, tx, null, thisTypeMeta);
    this.reasons = reasons;
  }

  @Override
  public ResultUtils.UnifiedActionType getActionType()
  {
    return ResultUtils.UnifiedActionType.TAINT_CHANGE;
  }

  @Override
  public String getPathString(boolean isSink, boolean isSource)
  {
    // Taint changes contribute no path text, whatever the sink and source flags are.
    return "";
  }

  @Override
  public int hashCode()
  {
    int hc = super.hashCode();
    // Requires tx to be non-null, since both flag sets are read unconditionally.
    hc = hc * 13 + tx.getPlusFlags().hashCode();
    hc = hc * 23 + tx.getMinusFlags().hashCode();
    if (reasons != null)
      hc = hc + 7 + reasons.hashCode();
    return hc;
  }

  @Override
  public boolean equals(@NotNull Object o)
  {
    if (this == o)
      return true;
    if (!(o instanceof TxNode))
      return false;
    if (!super.equals(o))
      return false;
    TxNode other = (TxNode)o;
    // Nodes are equal only when the plus flags, minus flags and reasons all match, on top of the
    // base fields.
    if (Util.eq(tx.getPlusFlags(), other.tx.getPlusFlags()) && 
        Util.eq(tx.getMinusFlags(), other.tx.getMinusFlags()) && 
        Util.eq(reasons, other.reasons))
      return true;
    return false;
  }

  @Override
  public int compareTo(TaintNode o)
  {
    if (this == o)
      return 0;
    int cmp;
    if ((cmp = super.compareTo(o)) != 0)
      return cmp;
    // The cast assumes a tie from the base comparison means o is also a TxNode. Ordering then goes
    // plus flags, minus flags, reasons.
    TxNode tno = (TxNode)o;
    if ((cmp = Util.compare(tx.getPlusFlags(), tno.tx.getPlusFlags(), 1)) != 0)
      return cmp;
    if ((cmp = Util.compare(tx.getMinusFlags(), tno.tx.getMinusFlags(), 1)) != 0)
      return cmp;
    if ((cmp = Util.compare(reasons, tno.reasons, 1, true)) != 0)
      return cmp;
    return 0;
  }
}
