package cn.com.solbevel.scan.util;

import cn.com.solbevel.util.Util;

import java.io.Serializable;

/**
 * Represents a pair of elements that have the same type.  This can be used,
 * for instance, to build an ordered pair of IR Expressions, or a pair of
 * substitutions (as in the case of propagating constants).
 */
public final class Twin<T> implements Serializable {
  /**
   * Shorthand for creating a twin value.
   */
  public static <T> Twin<T> mk(T left, T right) {
    // Shorthand that infers T from its arguments.
    return new Twin<T>(left, right);
  }
  
  public Twin(T left, T right) {
    this.left = left;
    this.right = right;
  }
  
  @Override
  public String toString() {
    return "("+left+", "+right+")";
  }
  
  @Override
  @SuppressWarnings("unchecked")
  public boolean equals(Object o) {
    // Any Twin compares by its elements whatever its type argument, because generics are erased.
    if (o instanceof Twin<?> && this.equals((Twin<T>)o))
      return true;
    return false;
  }
  
  public boolean equals(Twin<T> o) {
    if (Util.eq(this.left, o.left) &&
        Util.eq(this.right, o.right)) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    // XOR is symmetric, so (a,b) and (b,a) share a hash code while equals keeps order. (x,x)
    // hashes to 0, and a null element adds nothing.
    int hashCode = 0;
    if (left != null) hashCode ^= left.hashCode();
    if (right != null) hashCode ^= right.hashCode();

    return hashCode;
  }

  /** The first element in the pair. */
  public final T left;
  
  /** The second element in the pair. */
  public final T right;

}
