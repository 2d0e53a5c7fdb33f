package cn.com.solbevel.scan.ir.nodes;

import cn.com.solbevel.parse.ir.Modifiable;
import cn.com.solbevel.parse.ir.SourceInfoProducer;
import cn.com.solbevel.scan.meta.Symbol;

import java.util.Collections;
import java.util.List;

/**
 * Common base class for tree nodes that represent declarations.
 *
 */
public abstract class IRDecl extends IRNode implements Modifiable {

  public IRDecl() {}

  public IRDecl(final SourceInfoProducer sip) {
    super(sip);
  }

  /**
   * Get this declaration's symbol.
   *
   * @return the symbol for which this node is a declaration.
   */
  public abstract String getSymbol();

  /**
   * Get this declaration's corresponding symbol metadata.
   *
   * @return the declared symbol's metadata
   */
  public abstract Symbol getMetaData();

  /**
   * Get this declaration's type parameter nodes.
   *
   * @return the type parameter nodes for this declaration, or an empty list if
   * there are none to be had.
   */
  public List<IRTypeParameter> getTypeParameters() {
    // This returns the shared immutable empty list, so callers must not add to it. A declaration
    // that has type parameters must override this method.
    return Collections.emptyList();
  }

}
