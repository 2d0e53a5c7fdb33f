package cn.com.solbevel.scan.ir.nodes;

import cn.com.solbevel.parse.ir.SourceInfoProducer;
import cn.com.solbevel.scan.analyzer.callgraph.ReachingTypeResolver;
import cn.com.solbevel.scan.analyzer.callgraph.TypeRange;
import cn.com.solbevel.scan.analyzer.constants.ConstantValue;
import cn.com.solbevel.scan.analyzer.constants.ConstantValueResolver;
import cn.com.solbevel.scan.ir.util.AnnotationKey;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.model.AccessPath;
import cn.com.solbevel.scan.util.collections.ThreadSafe;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Common base class for IR tree nodes which represent expressions.
 *
 */
public abstract class IRExpression extends IRNode {

  public IRExpression() {}

  public IRExpression(final SourceInfoProducer sip) {
    super(sip);
  }

  public final Type getTypeAsWritten() {
    return getTypeAsWritten(false);
  }

  public abstract Type getTypeAsWritten(final boolean ignoreCasts);

  /**
   * Check for a typecast annotation on this expression.
   *
   * @see #getTypeCast()
   */
  @ThreadSafe
  public boolean hasTypeCast() {
    if (getAnnotation(ANN_TYPECAST) != null) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Get the type cast annotation for this expression.  The cast indicated
   * by the annotation should be applied to the expression type before the
   * expression is used in its context.
   */
  @Nullable
  public IRType getTypeCast() {
    return getAnnotation(ANN_TYPECAST);
  }

  public void removeTypeCast() {
    removeAnnotation(ANN_TYPECAST);
  }

  public void setTypeCast(final IRType typeCast) {
    // The cast node becomes owned by this expression. Passing the same IRType to a second
    // expression leaves its parent pointing at the last one.
    typeCast.setParent(this);
    annotate(ANN_TYPECAST, typeCast);
  }

  public boolean hasGeneratedTypeCast() {
    // Generated casts use their own key, so they are stored, queried and removed independently of
    // a cast written in the source.
    if (getAnnotation(ANN_GEN_TYPECAST) != null) {
      return true;
    } else {
      return false;
    }
  }

  public IRType getGeneratedTypeCast() {
    return getAnnotation(ANN_GEN_TYPECAST);
  }

  public void removeGeneratedTypeCast() {
    removeAnnotation(ANN_GEN_TYPECAST);
  }

  public void setGeneratedTypeCast(final IRType typeCast) {
    typeCast.setParent(this);
    annotate(ANN_GEN_TYPECAST, typeCast);
  }

  @Override
  public abstract IRExpression clone();

  @Override
  protected void cloneAnnotations(final IRNode clone) {
    super.cloneAnnotations(clone);
    final IRExpression cloneExpression = (IRExpression) clone;
    // These are the casts already on the clone after the superclass copy. Each one is replaced by
    // its own clone, so the clone never shares the original's IRType nodes and never reparents
    // them.
    final IRType typeCast = cloneExpression.getTypeCast();
    final IRType genTypeCast = cloneExpression.getGeneratedTypeCast();
    if (typeCast != null) {
      cloneExpression.setTypeCast(typeCast.clone());
    }
    if (genTypeCast != null) {
      cloneExpression.setGeneratedTypeCast(genTypeCast.clone());
    }
    // no cloning for other annotation types.
  }

  /**
   * Convenience method to get a constant value for this location expression
   * using the simple constant resolution facility.
   *
   * @return the constant associated with this expression in this control flow
   * graph, or {@code null} if there is not one.
   */
  public ConstantValue getConstantValue() {
    return ConstantValueResolver.getSingleValue(this);
  }

  /**
   * Convenience method to get a constant value for this location expression.
   *
   * @param extraction A field to extract.
   * @return the constant associated with this expression in this control flow
   * graph, or {@code null} if there is not one.
   */
  public ConstantValue getConstantValue(AccessPath extraction) {
    return ConstantValueResolver.getSingleValue(this, extraction);
  }

  public Set<ConstantValue> getConstantValues(boolean requireComplete) {
    Set<ConstantValue> result = ConstantValueResolver.getAllValues(
        this,
        requireComplete
    );
    if (!requireComplete) {
      // When completeness is not required, failed resolutions are dropped. When it is required,
      // they are kept, and a null in the set marks at least one value that could not be resolved.
      result.remove(null); // remove failed resolutions
    }
    return result;
  }

  public Set<ConstantValue> getConstantValues(
      AccessPath extraction,
      boolean requireComplete
  ) {
    Set<ConstantValue> result = ConstantValueResolver.getAllValues(
        this,
        extraction,
        requireComplete
    );
    if (!requireComplete) {
      result.remove(null); // remove failed resolutions
    }
    return result;
  }

  public Set<Type> getReachingTypes(boolean requireComplete) {
    Set<Type> result = null;
    Set<TypeRange> reachingTypeRanges = ReachingTypeResolver.getAllValues(
        this,
        requireComplete
    );
    if (!requireComplete) {
      reachingTypeRanges.remove(null);
    }
    if (reachingTypeRanges != null) {
      result = new HashSet<>();
      // A null range maps to a null type, so the result keeps the same incomplete marker that the
      // ranges had.
      for (TypeRange reachingTypeRange : reachingTypeRanges) {
        if (reachingTypeRange == null) {
          result.add(null);
        } else {
          result.add(reachingTypeRange.getType());
        }
      }
      return result;
    } else {
      return result;
    }
  }

  public Set<TypeRange> getReachingTypeRanges(boolean requireComplete) {
    Set<TypeRange> result = ReachingTypeResolver.getAllValues(
        this,
        requireComplete
    );
    if (!requireComplete) {
      result.remove(null); // remove failed resolutions
    }
    return result;
  }


  public Set<ConstantValue> getConstantValues() {
    // This requires completeness, so the returned set may contain null.
    return getConstantValues(true);
  }

  /**
   * Whether this expression is an <tt>instanceof</tt> operator.
   */
  public boolean isInstanceofOp() {
    // This is the default for expression nodes. Only an instanceof node is expected to report
    // true.
    return false;
  }

  /**
   * Get the instanceof type.  Only valid on instances of IRInstanceof.
   */
  public Type getInstanceofType() {
    return null;
  }


  /**
   * Both keys are persistent annotation keys, one for casts written in the source and one for
   * generated casts.
   */
  private static final AnnotationKey.PersistentAnnotationKey<IRType>
    ANN_TYPECAST = new AnnotationKey.PersistentAnnotationKey<IRType>(
    AnnotationKey.Identifier.TYPE_CAST
  ),
    ANN_GEN_TYPECAST = new AnnotationKey.PersistentAnnotationKey<IRType>(
      AnnotationKey.Identifier.GENERATED_TYPE_CAST
    );
}
