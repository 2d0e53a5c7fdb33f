/*
 * Stands in for a location known only by name until a later pass resolves it to a field access or
 * variable access. Each resolve overload records the target, copies over annotations the target
 * lacks, puts the target in this node's place under its parent and passes on any type cast. Until
 * then, getSTType falls back to STType.UNKNOWN_TYPE unless the superclass supplies a type.
 */
package cn.com.solbevel.parse.translator.nodes;

import cn.com.solbevel.parse.ir.STVisitor;
import cn.com.solbevel.parse.ir.SourceInfoProducer;
import cn.com.solbevel.parse.ir.util.AnnotationKey;
import cn.com.solbevel.parse.metadata.FrontEndNameTable;

import java.util.Map;

/**
 * Refers to a location by name that has not been resolved yet.
 */
public class STUnresolvedLocation extends STLocation {
  private String name = null;

  /**
   * Null until a resolve overload runs; isResolved and getSTType both test it.
   */
  STLocation resolution;

  public STUnresolvedLocation(int i) {
    this();
  }

  public STUnresolvedLocation() {
    super((SourceInfoProducer) null);
  }

  /**
   * Copy constructor.
   */
  protected STUnresolvedLocation(STUnresolvedLocation from) {
    // Name and resolution are not copied here; cloneStart assigns them afterwards.
    super(from);
  }

  public STUnresolvedLocation(String name, SourceInfoProducer sip) {
    super(sip);
    setName(name);
  }

  public STUnresolvedLocation(String name) {
    this(name, null);
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void addChild(STNode child) {
    // Every child is rejected, so this node is always a leaf.
    throw new RuntimeException("Invalid child node" + child.getClass().getName());
  }

  protected STNode cloneStart(STNode cloneRoot) {
    STUnresolvedLocation dest = new STUnresolvedLocation(this);
    dest.name = name;
    // The clone refers to the same resolution node rather than a copy of it.
    dest.resolution = resolution;
    nodeCloneStart(cloneRoot, dest);
    return dest;
  }

  protected void cloneFinish(STNode cloneRoot) {
    nodeCloneFinish(cloneRoot);
  }

  public Object accept(STVisitor visitor, Object data) {
    return visitor.visit(this, data);
  }

  public String toString() {
    return super.toString() +
        "[UnresolvedLocation: " + name + "]: " +
        isResolved() +
        "; resolution: " +
        resolution;
  }

  public void resolve(STFieldAccess fa) {
    resolution = fa;
    mergeAnnotations(fa);
    if (getParent() != null) {
      // Swaps the resolved node into the tree; a detached node only records the resolution.
      getParent().replaceChild(this, fa);
    }
    if (getTypeCast() != null) {
      fa.setTypeCast(getTypeCast());
    }
  }

  public void resolve(STVarAccess va) {
    resolution = va;
    mergeAnnotations(va);
    if (getParent() != null) {
      getParent().replaceChild(this, va);
    }
    if (getTypeCast() != null) {
      va.setTypeCast(getTypeCast());
    }
  }

  private void mergeAnnotations(STNode node) {
    Map<AnnotationKey, Object> anns = getAnnotations();
    if (anns == null) // nothing to merge in.
    return;
    for (AnnotationKey k : anns.keySet()) {
      // Existing annotations on the target win: if both carry a label, the target keeps its own.
      if (node.getAnnotation(k) == null) {
        node.annotate(k, anns.get(k));
      }
    }
  }

  public STLocation getResolution() {
    return resolution;
  }

  public boolean isResolved() {
    if (resolution != null) { return true; }
    return false;
  }

  /**
   * Returns the type from the superclass if there is one, else the type of the
   * resolution if resolved, else {@link STType#UNKNOWN_TYPE}.
   */
  public STType getSTType(FrontEndNameTable nt) {
    // A type from the superclass takes precedence over the resolution's type.
    STType type = super.getSTType(nt);
    if (type != null) { return type; }
    if (resolution != null) { return resolution.getSTType(nt); }
    return STType.UNKNOWN_TYPE;
  }
}
