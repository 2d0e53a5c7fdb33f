package cn.com.solbevel.scan.analyzer.constants;

import cn.com.solbevel.scan.analyzer.dataflow.DefinitionResolver;

/**
 * Builds a KillField node when the partial's path overlaps the composition
 * of the previous chain node; otherwise the previous node is kept.
 */
class ConstantValueResolverElementPartialKillFieldBuilder
  extends DefinitionResolver.ChainNodeBuilder {
  
  final ConstantValueResolver.ElementFunctionDef.Partial partial;
  private final ConstantValueResolver constantValueResolver;
  ConstantValueResolverElementPartialKillFieldBuilder(
      ConstantValueResolver.ElementFunctionDef.Partial partial,
      ConstantValueResolver resolver) {
    this.partial = partial;
    this.constantValueResolver = resolver;
  }

  /**
   * Returns prev unchanged when the partial path and the previous composition are unrelated. A
   * path equal to, inside, or enclosing that composition invalidates it, so a KillField is added.
   */
  @Override
  public DefinitionResolver.DefChainNode build(
      DefinitionResolver.DefChainNode prev) throws DefinitionResolver.NoFlowException {
    if ((! partial.path.isChildOf(prev.getComposition())) 
        && (! partial.path.equals(prev.getComposition()))
        && (! partial.path.isParentOf(prev.getComposition()))
        ) {
      return prev;
    } else {
      return constantValueResolver.new KillField(prev, partial.path);
    }
  }

}
