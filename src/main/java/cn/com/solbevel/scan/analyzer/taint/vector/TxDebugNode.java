/*
 * Node for a taint change recorded only for debugging. It carries no IR reference, reasons or type
 * metadata, and relies on the base node for hashing and equality.
 */
package cn.com.solbevel.scan.analyzer.taint.vector;

import cn.com.solbevel.java.rules.flags.TaintFlagTransformer;
import cn.com.solbevel.parse.ir.SourceLocation;
import cn.com.solbevel.scan.metadata.FunMeta;

import org.jetbrains.annotations.NotNull;

/**
 * Used to represent debugged taint changes.
 *
 * No specific logic here.
 */
public class TxDebugNode extends TxNode {

  public TxDebugNode(FunMeta context, SourceLocation sourceLoc, TaintFlagTransformer tx) {
    super(null, context, sourceLoc, tx, null, null);
  }

  @Override
  public int hashCode()
  {
    return super.hashCode();
  }

  @Override
  public boolean equals(@NotNull Object o)
  {
    if (this == o)
      return true;
    // Keeps a debug node from being equal to another TxNode subclass whose base fields happen to
    // match.
    if (!(o instanceof TxDebugNode))
      return false;
    return super.equals(o);
  }

  @Override
  public String renderActionString()
  {
    return "Taint change";
  }
}
