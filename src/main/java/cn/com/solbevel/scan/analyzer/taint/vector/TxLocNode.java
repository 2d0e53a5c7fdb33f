/*
 * Taint-change node that can name the location it affects. The location is shown in the action
 * string and is checked after the base TxNode fields in equality, hashing and ordering.
 */
package cn.com.solbevel.scan.analyzer.taint.vector;

import cn.com.solbevel.java.rules.SKYRule;
import cn.com.solbevel.java.rules.flags.TaintFlagTransformer;
import cn.com.solbevel.parse.ir.SourceLocation;
import cn.com.solbevel.scan.analyzer.taint.model.Reason;
import cn.com.solbevel.scan.ir.util.memory.IRRef;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.model.LocationInfo;
import cn.com.solbevel.util.Util;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents a taint transformation, optionally on a specific location.
 *
 * No specific logic here.
 */
public class TxLocNode extends TxNode
{
  /**
   * Null means the change is not tied to a location, and rendering then falls back to the bare
   * label.
   */
  @Nullable
  private final LocationInfo location;   // Location where the taint change takes place

  public TxLocNode(IRRef nstNode, FunMeta context, SourceLocation source,
                   @Nullable LocationInfo location, TaintFlagTransformer tx,
                   List<Reason<? extends SKYRule>> reasons, TypeMeta thisTypeMeta)
  {
    super(nstNode, context, source, tx, reasons, thisTypeMeta);
    this.location = location;
  }

  @Override
  public String renderActionString()
  {
    StringBuilder sb = new StringBuilder();
    if (location == null) {
      sb.append("Taint change");
    } else {
      sb.append("Taint change on ").append(location.render());
    }
    return sb.toString();
  }

  @Override
  public int hashCode()
  {
    int hc = super.hashCode();
    // A null location leaves the base hash unchanged, so location-less nodes hash exactly like
    // their base parts.
    if (location != null)
      hc = hc * 23 + location.hashCode();
    return hc;
  }

  @Override
  public boolean equals(@NotNull Object o)
  {
    if (this == o)
      return true;
    if (!(o instanceof TxLocNode))
      return false;
    if (!super.equals(o))
      return false;
    // Reached only when every base field matches; the location then decides the result.
    return Util.eq(location, ((TxLocNode)o).location);
  }

  @Override
  public int compareTo(TaintNode o)
  {
    if (this == o)
      return 0;
    int cmp;
    if ((cmp = super.compareTo(o)) != 0)
      return cmp;
    // The cast requires that o be a TxLocNode once the base comparison ties; any other node type
    // would throw ClassCastException here.
    TxLocNode tlno = (TxLocNode)o;
    if ((cmp = Util.compare(location, tlno.location, 1)) != 0)
      return cmp;
    return 0;
  }
}
