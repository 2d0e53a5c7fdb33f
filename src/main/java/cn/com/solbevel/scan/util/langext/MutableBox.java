/*
 * A Box whose value mutate can replace after construction, for example as a fold accumulator.
 */
package cn.com.solbevel.scan.util.langext;

public class MutableBox<T> extends Box<T> {

	public MutableBox(T o) {
		super(o);
	}
	
	
	public static <T> MutableBox<T> newMutableBox(T value) {
		return new MutableBox<T>(value);
	}
	
	public void mutate(T newObject) {
		obj = newObject;
	}

}
