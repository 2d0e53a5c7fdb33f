package cn.com.solbevel.scan.util;

/**
 * A raw {@link Comparable} that also offers a typed comparison
 * against values of type <code>T</code>.
 */
public interface ReachableComparable<T> extends Comparable {
	
	/**
	 * Typed counterpart of the raw compareTo, taking a T instead of Object.
	 */
	int reachableCompareTo(final T o);
	
}
