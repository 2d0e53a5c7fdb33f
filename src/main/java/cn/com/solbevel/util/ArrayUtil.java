/*
 * Holder of a shared constant array.
 */
package cn.com.solbevel.util;

public final class ArrayUtil {

    /**
     * Has zero length, so no write to it can succeed and one instance serves every caller.
     */
    public static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];

    private ArrayUtil() {
    }
}
