/*
 * Wraps one optional value, with null meaning absent, and applies the package's own Iterable
 * operations to that zero-or-one element. Map, filter, take, drop and flatten each return a new
 * Box and leave this one unchanged.
 */
package cn.com.solbevel.scan.util.langext;

import cn.com.solbevel.util.Util;

/**
 * Holds at most one element; an empty box holds null.
 */

public class Box<T> implements cn.com.solbevel.scan.util.langext.Iterable<T>{

	protected T obj;
	
	public Box(T o){
		this.obj=o;
	}

	
	public boolean isEmpty(){
		if(this.obj==null){
			return true;
		}
		return false;
	}
	
	/**
	 * Throws instead of returning null, so call isEmpty first when the box may be empty.
	 */
	public T get(){
		if(this.obj==null){
			throw new IllegalArgumentException("Box is empty.");
		}
		else{
			return this.obj;
		}
	}
	public Object getWithFallBack(Object altValue){
		if(this.obj==null){
			return altValue;
		}
		else
			return this.obj;
	}
	
	@Override
	public Iterable<T> map(Function.Function1<? extends T, T> func) {
		if(this.obj!=null){
			return new Box(func.apply(this.obj));
		}
		else
			return new Box(null);
	}

	@Override
	public void foreach(Function.Function1<?, T> func) {
		if(this.obj!=null){
			func.apply(this.obj);
		}
	}
	
	@Override
	public T foldLeft(Function.Function2<? extends T, T, T> func, T initialValue) {
		
		// Calls func exactly once with initialValue and the held value, which is null when the box
		// is empty.
		return func.apply(initialValue, this.obj);
	}

	@Override
	public Box<T> filter (Function.Function1<Boolean, T> shouldBeReturned) {
		Boolean bo=shouldBeReturned.apply(this.obj);
		if(bo){
			return new Box(this.obj);
		}
		else
			return new Box(null);
	}

	@Override
	public Box<T> take(int num) {
		// Any positive count keeps the single element; zero or less gives an empty box.
		if(num>0){
			return new Box(this.obj);
		}
		else 
			return new Box(null);
	}

	@Override
	public Box<T> drop(int num) {
		if(num>0){
			return new Box(null);
		}
		else
			return new Box(this.obj);
	}


	@Override
	public Box<T> flatten() {
		// Unwraps recursively, so Box(Box(7)) becomes Box(7).
		if(this.obj instanceof Box){
			Box box= Util.cast(this.obj);
			return box.flatten();
		}
		else return new Box(this.obj);
	}
	
	
	@Override
	public T reduceLeft(Function.Function2<? extends T, T, T> func) {
		
		return this.obj;
	}
	
	public static <T> Box storeInNewBox(T o){
		return new Box( o);
	}
	
	
	public static final Box<Object> EMPTY_BOX = new Box(null);


	
}
