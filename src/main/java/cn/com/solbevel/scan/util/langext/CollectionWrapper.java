/*
 * Base for wrappers that give java.util collections the package's functional operations; wrap puts
 * a List in a ListWrapper inside a Box and returns the empty box for any other collection.
 */
package cn.com.solbevel.scan.util.langext;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public abstract class CollectionWrapper<T> implements Iterable<T> {
	
	public Box<CollectionWrapper> wrap(Collection<T> c) {
		if(c instanceof List) {
			return new Box(new ListWrapper((List) c));
		} else if(c instanceof Set) {
			return EMPTY_BOX;
		} else {
			
			return EMPTY_BOX;
		}
	}
	
	public static final Box<CollectionWrapper> EMPTY_BOX = new Box(null);
	
	
	/**
	 * The running result sits in a MutableBox because the anonymous function cannot reassign a
	 * local; each element replaces it with func(result, elem).
	 */
	public static <T> T foldLeft(Function.Function2<? extends T, T, T> func, T initialValue, CollectionWrapper<T> elements) {
		final MutableBox<T> currentResult = new MutableBox<T>(initialValue);
		elements.foreach(new Function.Function1<Void, T>() {
			@Override
			public Void apply(T elem) {
				currentResult.mutate(func.apply(currentResult.get(), elem));
				return null;
			}	
		});
		return currentResult.get();
	}
	
}
