/*
 * Base for metadata that points back to its declaration node: the node is held weakly, its source
 * info is captured at construction so it outlives the node, and an enclosing type may be attached.
 * getDeclNode returns null when no node was given or it has been collected.
 */
package cn.com.solbevel.parse.metadata;

import cn.com.solbevel.parse.ir.SourceInfo;
import cn.com.solbevel.parse.translator.nodes.STDecl;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public class Symbol<T extends STDecl> {  
  // Held weakly so the declaration node can be collected
  protected Reference<T>    declNode;  
  protected TypeMeta                  enclosingType;  
  protected SourceInfo sourceInfo;
  
  Symbol(T declNode) {
    this(declNode, null);
  }
  
  Symbol(T declNode, TypeMeta enclosingType) {
    if (declNode!=null) {
      this.declNode    = new WeakReference<T>(declNode);
      sourceInfo = declNode.getSourceInfo();      
    }
    setEnclosingType(enclosingType);
  }  
  
  public T getDeclNode() {
    if (declNode==null) {
      return null;
    }
    return declNode.get();
  }
  
  public SourceInfo getSourceInfo() {
    return sourceInfo;
  }
  
  public void setEnclosingType(TypeMeta enclosingType) {
    this.enclosingType = enclosingType;
  }
  
  public TypeMeta getEnclosingType() {
    return enclosingType;
  }
}
