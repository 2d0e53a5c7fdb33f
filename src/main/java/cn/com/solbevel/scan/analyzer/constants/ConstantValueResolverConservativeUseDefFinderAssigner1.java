/*
 * Implements the SsiGen variable-assigner callback for KillDef nodes as a no-op: setVar ignores
 * the node and variable it receives, and getName always reports "Unknown". The constructor's
 * finder is kept in a field.
 */
package cn.com.solbevel.scan.analyzer.constants;

import cn.com.solbevel.scan.analyzer.util.Ssi;
import cn.com.solbevel.scan.analyzer.util.SsiGen;

class ConstantValueResolverConservativeUseDefFinderAssigner1
        implements SsiGen.Builder.VarAssigner<ConstantValueResolver.KillDef> {
    final ConstantValueResolver.ConservativeUseDefFinder finder;
    ConstantValueResolverConservativeUseDefFinderAssigner1(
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
