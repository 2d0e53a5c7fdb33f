package cn.com.solbevel.scan.util.langext;

/**
 * This type is not java.lang.Iterable. Inside this package the simple name refers to it, and
 * for-each loops cannot use it.
 */
public interface Iterable<T> {

	
	/**
	 * Applies func to each element of this iterable.
	 * @param func
	 */
	public abstract void foreach(Function.Function1<?, T> func);

	
	/**
	 * map keeps the element type T.
	 */
	public abstract Iterable<T> map(Function.Function1<? extends T, T> func);
	

	
	/**
	 * Reduces the list into a single value of one of the element
	 * types.
	 * 
	 * @param func
	 * @return
	 */
	public abstract T reduceLeft(Function.Function2<? extends T, T, T> func);

	
	/**
	 * Extracts a single value out of current elements, using a given
	 * start value
	 * 
	 * @param func
	 * @param initialValue
	 * @return
	 */
	public abstract T foldLeft(Function.Function2<? extends T, T, T> func, T initialValue);
	
	
	
	/**
	 * Keeps the elements for which the predicate returns true.
	 */
	public abstract Iterable<T> filter(Function.Function1<Boolean, T> shouldBeReturned);
	
	/**
	 * Returns a leading part of the iterable.
	 * 
	 * @param num
	 * @return a collection containing a part/all of the iterable
	 */
	public abstract Iterable<T> take(int num);
	
	/**
	 * Removes a leading part, counterpart of take.
	 */
	public abstract Iterable<T> drop(int num);
	
	public abstract Iterable<T> flatten();
	


}
