/*
 * Supplies a chain-node builder for a list partial: build wraps the previous DefChainNode in a new
 * Compose carrying the partial's path. Compose is an inner class of ConstantValueResolver, so the
 * builder keeps the resolver instance to create it.
 */
package cn.com.solbevel.scan.analyzer.constants;

import cn.com.solbevel.scan.analyzer.dataflow.DefinitionResolver;

/**
 * Builds a Compose node over the previous chain node for the partial's path.
 */
class ConstantValueResolverListPartialComposeBuilder
  extends DefinitionResolver.ChainNodeBuilder {
  
  final ConstantValueResolver.ListFunctionDef.Partial partial;
  private final ConstantValueResolver constantValueResolver;
  ConstantValueResolverListPartialComposeBuilder(
      ConstantValueResolver.ListFunctionDef.Partial partial,
      ConstantValueResolver resolver) {
    this.partial = partial;
    this.constantValueResolver = resolver;
  }

  @Override
  public DefinitionResolver.DefChainNode build(
      DefinitionResolver.DefChainNode prev) throws DefinitionResolver.NoFlowException {
    return constantValueResolver.new Compose(prev, partial.path);
  }

}
