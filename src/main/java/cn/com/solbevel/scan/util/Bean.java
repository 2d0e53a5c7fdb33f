/*
 * Adds getValue and setValue around Box's get and set, so the same value is reached either way.
 */
package cn.com.solbevel.scan.util;

/**
 * A Box read and written as a bean property, used to hand a second result out of a method.
 */
public class Bean<T> extends Box<T> {

    /**
     * Starts out holding null.
     */
    public Bean() {
        super(null);
    }

    public Bean(T value) {
        super(value);
    }

    public T getValue() {
        return get();
    }

    public void setValue(T value) {
        set(value);
    }
}
