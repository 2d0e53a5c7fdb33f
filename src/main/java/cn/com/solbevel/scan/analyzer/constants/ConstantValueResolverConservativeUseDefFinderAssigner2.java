/*
 * Supplies a VarAssigner for KillDef nodes whose setVar does nothing with its arguments and whose
 * getName always answers "Unknown". It holds the ConservativeUseDefFinder passed at construction.
 */
package cn.com.solbevel.scan.analyzer.constants;

import cn.com.solbevel.scan.analyzer.util.Ssi;
import cn.com.solbevel.scan.analyzer.util.SsiGen;

class ConstantValueResolverConservativeUseDefFinderAssigner2
        implements SsiGen.Builder.VarAssigner<ConstantValueResolver.KillDef> {
  final ConstantValueResolver.ConservativeUseDefFinder finder;
  ConstantValueResolverConservativeUseDefFinderAssigner2(
          ConstantValueResolver.ConservativeUseDefFinder finder) {
    this.finder = finder;
  }
  @Override
  public void setVar(ConstantValueResolver.KillDef node, Ssi.Var vr) { }
  @Override
  public String getName() {
    return "Unknown";
  }
}
