package cn.com.solbevel.scan.util;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Class containing convenience methods to convert and cast between classes.
 *
 */
public class Converters {

    /**
     * Turns the var-args <code>arr</code> into a (java.util)-List.
     */
    public static <T> List<T> list(final T ... arr) {
        // The list is fixed-size and backed by the array, so add and remove throw.
        return Arrays.asList(arr);
    }

    /**
     * Unchecked cast: a wrong target type fails later, where the result is used, not here.
     */
    @Nullable
    @SuppressWarnings("unchecked")
    public static <T, F> T as(final F o) {return (T) o;}

}
