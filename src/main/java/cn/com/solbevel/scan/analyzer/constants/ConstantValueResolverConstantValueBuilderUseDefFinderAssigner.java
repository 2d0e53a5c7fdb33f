/*
 * Acts as an SsiGen VarAssigner for KillDef nodes, paired with a ConstantValueBuilder UseDefFinder
 * held in a field. setVar leaves the node and variable untouched, and getName always returns
 * "Unknown".
 */
package cn.com.solbevel.scan.analyzer.constants;

import cn.com.solbevel.scan.analyzer.util.Ssi;
import cn.com.solbevel.scan.analyzer.util.SsiGen;

class ConstantValueResolverConstantValueBuilderUseDefFinderAssigner
    implements SsiGen.Builder.VarAssigner<ConstantValueResolver.KillDef> {
  final ConstantValueResolver.ConstantValueBuilder.UseDefFinder finder;
  ConstantValueResolverConstantValueBuilderUseDefFinderAssigner(
      ConstantValueResolver.ConstantValueBuilder.UseDefFinder finder) {
    this.finder = finder;
  }
  @Override
  public void setVar(ConstantValueResolver.KillDef node, Ssi.Var vr) { }
  @Override
  public String getName() {
    return "Unknown";
  }
}
