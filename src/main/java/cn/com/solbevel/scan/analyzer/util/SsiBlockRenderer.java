/*
 * Adds Ssi join and fork lines to a CfgRenderer graph dump. Joins are printed above a block's code
 * and forks below it, one Graphviz left-aligned line (\l) per record.
 */
package cn.com.solbevel.scan.analyzer.util;

import cn.com.solbevel.scan.analyzer.preproc.BasicBlock;

import java.util.Map;

public class SsiBlockRenderer<L extends Ssi.LocB> extends CfgRenderer.BlockRenderer {

  public SsiBlockRenderer(Ssi<L> ssi) {
    this.joinMap = ssi.joinMap;
    this.forkMap = ssi.forkMap;
  }

  @Override
  public String renderBeforeCode(BasicBlock bb) {
    StringBuilder buf = new StringBuilder();
    // joinMap must have an entry for every rendered block; unlike forkMap, it is not checked for
    // null.
    for(Ssi.Join join : joinMap.get(bb).values()) {
      String s = renderJoin(join);

      buf.append(CfgRenderer.dotEscape(s) + "\\l");
    }

    return buf.toString();
  }

  /**
   * Prints the output's friendly name and the inputs by index only, for example x:3 = JOIN(1,2).
   * The trailing comma is trimmed, and a join with no inputs prints x:3 = JOIN().
   */
  public String renderJoin(Ssi.Join join) {
    StringBuilder buf = new StringBuilder();

    buf.append(join.output);
    buf.append(" = JOIN(");
    if (join.getNumInputs() > 0) {
      for(Ssi.Var input : join.getInputVars()) {
        // Original variables are renumbered in SSI form.
        buf.append(input.index);
        buf.append(",");
      }
      buf.setLength(buf.length() - 1);
    }

    buf.append(")");
    return buf.toString();
  }

  @Override
  public String renderAfterCode(BasicBlock bb) {
    if (forkMap == null)
      return null;

    StringBuilder buf = new StringBuilder();
    for(Ssi.Fork fork : forkMap.get(bb).values()) {
      String s = renderFork(fork);

      buf.append(CfgRenderer.dotEscape(s) + "\\l");
    }

    return buf.toString();
  }

  /**
   * Missing branch outputs print as underscores, for example (4,_) = FORK(x:2).
   */
  public String renderFork(Ssi.Fork fork) {
    StringBuilder buf = new StringBuilder();
    
    buf.append("(");
    if(fork.trueOutput != null)
      buf.append(fork.trueOutput.index);
    else
      buf.append("_");
    buf.append(",");
    if(fork.falseOutput != null)
      buf.append(fork.falseOutput.index);
    else
      buf.append("_");
    buf.append(")");
    
    buf.append(" = FORK(");
    buf.append(fork.input);
    buf.append(")");

    return buf.toString();
  }

  private final Map<BasicBlock, Map<L, Ssi.Join>> joinMap;
  private final Map<BasicBlock, Map<L, Ssi.Fork>> forkMap;
}
