package cn.com.solbevel.parse.translator.nodes;

/**
 * A node that refers to a name.
 */
public interface STReferenceNode {
  /**
   * The name of the entity referenced.
   */
  public String getName();
}
