/*
 * Makes definition resolution treat each operator expression and each function call as a terminal
 * node. Each such node wraps the expression itself, instead of a chain of further definitions.
 */
package cn.com.solbevel.scan.analyzer.callgraph;

import cn.com.solbevel.scan.analyzer.dataflow.DefinitionResolver;
import cn.com.solbevel.scan.analyzer.util.NstSpliceSsi;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IROpExp;

import java.util.Collections;
import java.util.List;

class AsRHSDefinitionResolver extends DefinitionResolver {

  public AsRHSDefinitionResolver(NstSpliceSsi ssi, IRFunDecl func) {
    super(ssi, func);
  }

  protected List<DefChainNode> resolve(IROpExp e) {
    DefChainNode n = new AsRHSNode<IROpExp>(e);
    return Collections.singletonList(n);
  }
  
  protected List<DefChainNode> resolve(IRFunCall c) { 
    DefChainNode n = new AsRHSNode<IRFunCall>(c);
    return Collections.singletonList(n);
  }
  
  /**
   * Both generic uses share one runtime class. For that reason equality and hashing depend only on
   * the wrapped value, and an operator node and a call node are equal only if their values are.
   */
  protected class AsRHSNode<T> extends DefinitionResolver.DefChainTerminalNode{
    public final T value;
    
    private AsRHSNode(T v) {
      value = v;
    }

    @Override public String toString() {return value.toString();}
    @Override public int hashCode() {return value.hashCode();}
    
    @SuppressWarnings("unchecked")
    @Override public boolean equals(Object obj) {
      if (this == obj) return true;
      if (obj == null || getClass() != obj.getClass()) return false;
      AsRHSNode<T> that = (AsRHSNode) obj;
      return value.equals(that.value);
    }
  }

}
