/*
 * Adapts a java.util List to the package's functional operations. Map, filter and flatten copy
 * into new ArrayLists, take, drop and reduceLeft build on subList views of the wrapped list, and
 * both folds go through CollectionWrapper.foldLeft.
 */
package cn.com.solbevel.scan.util.langext;

import cn.com.solbevel.util.Util;

import java.util.ArrayList;
import java.util.List;

public class ListWrapper<T> extends CollectionWrapper<T> {

	
	private List<T> wrappedList;
	
	
	public ListWrapper (List<T> l){
		this.wrappedList=l;
		
	}

	@Override
	public void foreach(Function.Function1<?, T> func) {
		for(T elem: this.wrappedList){
			func.apply(elem);
		}
	}

	@Override
	public  ListWrapper<T> map(final Function.Function1<? extends T, T> func) {
		List<T> ret = new ArrayList<T>(wrappedList.size());
		for(T elem: this.wrappedList){
			ret.add(func.apply(elem));
		}
		return new ListWrapper(ret);
	}


	@Override
	public T reduceLeft(final Function.Function2<? extends T, T, T> func) {
		// Uses the first element as the start value and folds the rest; an empty list makes get(0)
		// throw IndexOutOfBoundsException.
		T initialValue = wrappedList.get(0);
		ListWrapper<T> elements = new ListWrapper<T>(wrappedList.subList(1, wrappedList.size()));
		
		return foldLeft(func, initialValue, elements);
	}
	
	
	@Override
	public T foldLeft(Function.Function2<? extends T, T, T> func, T initialValue) {
		return foldLeft(func, initialValue, this);
	}


	@Override
	public CollectionWrapper<T> filter(Function.Function1<Boolean, T> shouldBeIncluded) {
		List<T> result = new ArrayList<T>();
		for(T elem: wrappedList) {
			if(shouldBeIncluded.apply(elem))
				result.add(elem);
		}
		return new ListWrapper<T>(result);
	}


	@Override
	public CollectionWrapper<T> take(int num) {
		// subList gives a view, so the result follows later changes to the wrapped list; a num
		// past its size throws IndexOutOfBoundsException.
		return new ListWrapper(this.wrappedList.subList(0, num));
	}


	@Override
	public CollectionWrapper<T> drop(int num) {
		return new ListWrapper(this.wrappedList.subList(num, this.wrappedList.size()));
	}
	
	
	@Override
	public CollectionWrapper<T> flatten() {
		final List<T> result = new ArrayList<T>();
		foreach(new Function.Function1<Void, T>() {
			@Override
			public Void apply(T elem) {
				// Nested package Iterables are flattened first and then fed back through this same
				// function, so [1, [2, [3]]] becomes [1, 2, 3].
				if(!(elem instanceof Iterable)) {
					result.add(elem);
				}
				else{
					Iterable<T> collection = Util.cast(elem);
					Iterable<T> flattenedCollection = collection.flatten();
					flattenedCollection.foreach(this);
				}
				return null;
			}
		});
		return new ListWrapper<T>(result);
	}

}
