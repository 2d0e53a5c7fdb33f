package cn.com.solbevel.scan.util.collections;

/**
 * This annotation indicates that a class can safely be used in multi-threaded analyses.
 * Immutable classes satisfy this property, but these need not be annotated.
 */
public @interface ThreadSafe {
}
