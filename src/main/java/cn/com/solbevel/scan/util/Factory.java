package cn.com.solbevel.scan.util;

/**
 * Factory interface to create object instances of type <code>T</code>.
 *
 */

public interface Factory<T> {

    /**
     * Create an object instance for the generic type.
     * @return The object instance
     */
    T create();

}
