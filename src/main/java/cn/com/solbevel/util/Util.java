package cn.com.solbevel.util;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * Misc utility functions
 */
public final class Util {

    private Util() {
        // uninstantiable
    }

    /**
     * Simplified SAX Parser factory method
     *
     * @return a new SAXParser with default options, ready to parse
     */
    public static SAXParser createSaxParser() throws ParserConfigurationException, SAXException {
        // Every call builds a fresh factory, so the features set below apply only to this parser
        // and never leak into parsers made elsewhere.
        SAXParserFactory spFactory = SAXParserFactory.newInstance();
        // configure default options
        saxSetFeature(spFactory, "http://xml.org/sax/features/resolve-dtd-uris", false);
        saxSetFeature(spFactory, "http://xml.org/sax/features/validation", false);
        // disable external entities and external DTD loading to prevent XXE
        saxSetFeature(spFactory, "http://xml.org/sax/features/external-general-entities", false);
        saxSetFeature(spFactory, "http://xml.org/sax/features/external-parameter-entities", false);
        // These two feature names are only recognised by Xerces-based parsers; other
        // implementations reject them and saxSetFeature skips them.
        saxSetFeature(spFactory, "http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
        saxSetFeature(spFactory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        // Validation is also switched off through the dedicated setter, so it stays off even if
        // the factory rejected the validation feature name above.
        spFactory.setValidating(false);

        return spFactory.newSAXParser();
    }

    /**
     * A parser implementation that does not know a feature throws here; swallowing that lets
     * parser creation go ahead with that feature left at its default.
     */
    private static void saxSetFeature(SAXParserFactory factory, String feature, boolean value) {
        try {
            factory.setFeature(feature, value);
        }
        catch (ParserConfigurationException | SAXNotRecognizedException | SAXNotSupportedException ignored) {
            // unsupported features are skipped
        }
    }

    /**
     * Overload of equals, but it works on generics and null
     *
     * @param left  th left value for comparison
     * @param right the right value for comparison
     * @param <T>   the type
     * @return true if the objects are equal, or false if not.
     */
    public static <T> boolean eq(T left, T right) {
        // Null equals only null, so eq(null, null) is true and eq(null, x) is false.
        if (left == null) {
            return right == null;
        }
        if (right == null) {
            return false;
        }

        // Object arrays compare element by element, one level deep. An int[] is not an Object[],
        // so primitive arrays fall through to equals and compare by identity.
        if (left instanceof Object[]) {
            return right instanceof Object[] && Arrays.equals((Object[]) left, (Object[]) right);
        }
        return left.equals(right);
    }

    /**
     * Two-argument function returning an int.
     */
    public interface IntFunc<T, U> {

        /**
         * Used as the tie-breaker in compare, called only when the first comparison returns 0.
         */
        int apply(T t, U u);
    }

    /**
     * Convenience wrapper for comparison of two objects, with fallbacks for null values.
     * <p/>
     * Uses a bias of {@code 1}: a null {@code left} sorts after a non-null {@code right}.
     *
     * @param left the left object
     * @param right the right object
     * @return the order of the values
     */
    @SuppressWarnings("unchecked")
    public static <T, K extends T> int compare(final Comparable<T> left, final K right) {
        // With bias 1, compare(null, "a") is 1 and compare("a", null) is -1, so nulls sort last.
        return compare(left, right, 1);
    }

    /**
     * Convoluted, but slightly flexible convenience for comparisons...
     *
     * @see Util#compare(Comparable, Object)
     * @param left left value for comparison
     * @param right right value for comparison
     * @param cont continuation for equality in ordering
     * @param <T> left type
     * @param <K> right type
     * @return the order of the values
     */
    public static <T, K extends T> int compare(final Comparable<T> left, final K right, final IntFunc<Comparable<T>, K> cont) {
        // A result of 0 includes the case where both values are null, so cont must accept two
        // nulls.
        final int res = compare(left, right, 1);
        if (res != 0) {
            return res;
        }
        return cont.apply(left, right);
    }

    /**
     * Compares two objects with defined fallbacks and behaviour on null.
     *
     * The {@code bias} is returned when only {@code left} is null, and {@code -bias} when only
     * {@code right} is null.
     *
     * See {@link Util#compare(Comparable, Object)} for more information.
     *
     * @param left  the left value
     * @param right the right value
     * @param bias  the value returned when {@code left} is null
     * @return The order of the values
     */
    public static <T, K extends T> int compare(final Comparable<T> left, final K right, final int bias) {
        // Identity short-circuits compareTo, and two nulls count as equal without reaching the
        // bias.
        if (left == right) {
            // either we're equal or both are null
            return 0;
        }

        // A bias of -1 puts nulls first instead.
        if (left == null) {
            return bias;
        }
        if (right == null) {
            return -bias;
        }

        // the compareTo function is guaranteed to work if both are not null.
        return left.compareTo(right);
    }


    /**
     * Compare two lists of Comparables. By default, the shortest list will be considered the smallest,
     * unless the bias parameter or values of individual elements differ.
     *
     * @see Util#compare(Comparable, Object, int)
     */
    public static <S, T extends Comparable<S>, K extends S> int compare(final List<T> left, final List<K> right,
                                                                        final int bias, final boolean preferShorter) {
        if (left == null && right == null) {
            return 0;
        }
        if (left == null) {
            return bias;
        }
        if (right == null) {
            return -bias;
        }

        // The raw size difference is returned, whatever the bias: sizes 5 and 2 yield 3, and sizes
        // 2 and 5 yield -3.
        if (preferShorter) {
            // differing sizes decide the order
            final int sizDif = left.size() - right.size();
            if (sizDif != 0) {
                return sizDif;
            }
        }

        final Iterator<T> aIterator = left.iterator();
        final Iterator<K> bIterator = right.iterator();

        // Elements are compared pairwise in iteration order. The first difference decides, and
        // null elements use the same bias.
        while (aIterator.hasNext() && bIterator.hasNext()) {
            final int elemComp = compare(aIterator.next(), bIterator.next(), bias);
            if (elemComp != 0) {
                return elemComp;
            }
        }

        // Without preferShorter, a list whose elements all match the other's prefix yields the
        // bias. With bias 1, [a, b] against [a] gives 1, so the longer list sorts later.
        if (aIterator.hasNext()) {
            // left is larger than right
            return bias;
        }
        if (bIterator.hasNext()) {
            // right is larger than left
            return -bias;
        }

        return 0;
    }

    /**
     * Compare two arrays of Comparables. By default, the shortest array will be considered the smallest,
     * unless the bias parameter or values of individual elements differ.
     *
     * @see Util#compare(Comparable, Object, int)
     */
    @Deprecated
    public static <S, A extends Comparable<S>, B extends S> int compare(final A[] left, final B[] right, final int bias,
                                                                      final boolean preferShorter) {
        // Identity covers two nulls and two references to the same array before any element is
        // read.
        if (left == right) {
            // this also checks for two nulls, or two references to the same array
            return 0;
        }
        if (left == null) {
            return bias;
        }
        if (right == null) {
            return -bias;
        }

        if (preferShorter) {
            // differing sizes decide the order
            final int sizDif = left.length - right.length;
            if (sizDif != 0) {
                return sizDif;
            }
        }

        // The index is kept outside the loop so the checks below know which array ran out first.
        int i;
        for (i = 0; i < left.length && i < right.length; i++) {
            final int elemCmp = compare(left[i], right[i], bias);
            if (elemCmp != 0) {
                return elemCmp;
            }
        }
        if (i < left.length) {
            return bias;
        }
        if (i < right.length) {
            return -bias;
        }
        return 0;
    }

    @SuppressWarnings("unchecked")
    public static <Base, A extends Comparable<Base>, B extends Base> int compare(final LinkedHashSet<A> left,
                                                                                 final LinkedHashSet<B> right,
                                                                                 final int bias,
                                                                                 final boolean preferShorter) {
        if (left == null && right == null) {
            return 0;
        }
        if (left == null) {
            return bias;
        }
        if (right == null) {
            return -bias;
        }

        if (preferShorter) {
            // differing sizes decide the order
            final int sizDif = left.size() - right.size();
            if (sizDif != 0) {
                return sizDif;
            }
        }

        // Raw iterators are used because the two sets have unrelated element types. Comparison
        // follows insertion order, so sets holding the same elements added in a different order
        // can differ.
        final Iterator aIterator = left.iterator();
        final Iterator bIterator = right.iterator();

        while (aIterator.hasNext() && bIterator.hasNext()) {
            final int elemComp = compare((Comparable) aIterator.next(), bIterator.next(), bias);
            if (elemComp != 0) {
                return elemComp;
            }
        }

        if (aIterator.hasNext()) {
            // left is larger than right
            return bias;
        }
        if (bIterator.hasNext()) {
            // right is larger than left
            return -bias;
        }

        return 0;
    }

    /**
     * Compare two LinkedHashMaps of Comparables with comparable values. By default, the shortest list
     * will be considered the smallest, unless the bias parameter or values of individual elements differ.
     *
     * @see Util#compare(Comparable, Object, int)
     */
    @SuppressWarnings("unchecked")
    public static <KeyBase, KeyA extends Comparable<KeyBase>, KeyB extends KeyBase,
            ValBase, ValA extends Comparable<ValBase>, ValB extends ValBase> int compare(final LinkedHashMap<KeyA, ValA> left,
                                                                                         final LinkedHashMap<KeyB, ValB> right,
                                                                                         final int bias,
                                                                                         final boolean preferShorter) {

        if (left == null && right == null) {
            return 0;
        }
        if (left == null) {
            return bias;
        }
        if (right == null) {
            return -bias;
        }

        if (preferShorter) {
            // differing sizes decide the order
            final int sizDif = left.size() - right.size();
            if (sizDif != 0) {
                return sizDif;
            }
        }

        // Entries are walked in insertion order. Each key is compared before its value, so a key
        // difference decides before any value is looked at.
        final Iterator<Map.Entry<KeyA, ValA>> aIterator = left.entrySet().iterator();
        final Iterator<Map.Entry<KeyB, ValB>> bIterator = right.entrySet().iterator();

        while (aIterator.hasNext() && bIterator.hasNext()) {
            final Map.Entry<KeyA, ValA> elemA = aIterator.next();
            final Map.Entry<KeyB, ValB> elemB = bIterator.next();

            final int keyCmp = compare(elemA.getKey(), elemB.getKey(), bias);
            if (keyCmp != 0) {
                return keyCmp;
            }
            final int valCmp = compare(elemA.getValue(), elemB.getValue(), bias);
            if (valCmp != 0) {
                return valCmp;
            }
        }

        if (aIterator.hasNext()) {
            // left is larger than right
            return bias;
        }
        if (bIterator.hasNext()) {
            // right is larger than left
            return -bias;
        }

        return 0;
    }

    /**
     * Casting wrapper to suppress unchecked warnings. This is really only a
     * utility function, so we just suppress anyway.
     *
     * @param value A value to cast
     * @param <R>   type parameter for desired result
     * @return {@code value}, but casted to {@code <R>}
     */
    @SuppressWarnings("unchecked")
    public static <R> R cast(final Object value) {
        // No check happens here. Through erasure, a wrong type surfaces as ClassCastException only
        // where the caller uses the result as R.
        return (R) value;
    }

    /**
     * Creates an AssertionError in-place.
     *
     * @param o The object which results in an invalid type
     * @return An AssertionError with a detail string denoting {@code o}'s type
     */
    public static AssertionError badType(Object o) {
        // The error is returned rather than thrown, so callers can write "throw badType(o)" and
        // the compiler sees that branch end.
        return new AssertionError("Unhandled type: " + getTypeString(o));
    }

    /**
     * Performs a runtime check.
     *
     * @param o The object which results in an invalid type
     *
     * @see Util#badType(Object)
     */
    public static void assertBadType(Object o) {
        // This fails only when assertions are enabled with -ea; otherwise the call does nothing.
        assert false : "Unhandled type: " + getTypeString(o);
    }

    private static String getTypeString(Object o) {
        if (o == null) {
            return "<null>";
        }
        else {
            return o.getClass().getName();
        }
    }

    /**
     * Creates a regular expression which will terminally match the given
     * string literal.
     *
     * @param s the string literal which needs to be quoted
     * @return a regular expression which would match the appropriate strings
     * containing, but not otherwise specifying a regex under the default
     * java regex language.
     */
    public static Pattern literalRegex(String s) {
        // Pattern.quote escapes every metacharacter, so "a.b" matches only the three characters a,
        // dot, b.
        return Pattern.compile(Pattern.quote(s));
    }

    /**
     * Create an AssertionError with a relayed cause
     *
     * @param msg   the message for the error
     * @param cause the root cause for thr error, as seen by the rest of the world.
     * @return A new AssertionError initialized with the given parameters.
     */
    public static AssertionError assertRelay(final String msg, Throwable cause) {
        final AssertionError error = new AssertionError(msg);
        // A cause can be set only once. The error was just created without one, so this call
        // cannot fail on that account.
        error.initCause(cause);
        return error;
    }

    /**
     * Just checks that {@code ref} is not null, and throws in NullPointerException if so.
     *
     * @param ref ref to not be null
     */
    public static void ensureNotNull(final Object ref) {
        if (ref == null) {
            throw new NullPointerException();
        }
    }

    /**
     * Just checks that {@code ref} is not null, and throws in NullPointerException if so.
     *
     * @param ref ref to not be null
     * @param details the details of the null pointer exception
     */
    public static void ensureNotNull(final Object ref, final String details) {
        if (ref == null) {
            throw new NullPointerException(details);
        }
    }

    /**
     * Just checks that {@code value} is not negative, and throws an IAE if so.
     *
     * @param value the value to test
     */
    public static void ensureNotNegative(final int value) {
        if (value < 0) {
            throw new IllegalArgumentException("value must be positive");
        }
    }

    /**
     * Just checks that {@code value} is not negative, and throws an IAE if so.
     *
     * @param value the value to check
     * @param name the name of the value
     */
    public static void ensureNotNegative(final int value, final String name) {
        if (value < 0) {
            throw new IllegalArgumentException("'" + name + "' must not be negative");
        }
    }

    /**
     * Just checks that {@code value} is positive, and throws an IAE if not.
     *
     * @param value the value to test
     */
    public static void ensurePositive(final int value) {
        // Zero is rejected here, whereas ensureNotNegative accepts it.
        if (value <= 0) {
            throw new IllegalArgumentException("value must be positive");
        }
    }

    /**
     * Just checks that {@code value} is positive, and throws an IAE if not.
     *
     * @param value the value to check
     * @param name the name of the value
     */
    public static void ensurePositive(final int value, final String name) {
        if (value <= 0) {
            throw new IllegalArgumentException("'" + name + "' must be positive");
        }
    }

    /**
     * Concatenates the array arguments.
     *
     * @param <T> the type of the values
     * @param left elements to appear in the head of the output array
     * @param right elements to appear in the tail of the output array
     * @return an array with the same component type as {@code left}
     */
    @SuppressWarnings("unchecked")
    public static <T> T[] concat(final T[] left, final T[] right) {
        // The result takes the component type of left alone, so an element of right that is not
        // assignable to it makes arraycopy throw ArrayStoreException. For example, left String[]
        // and right Object[] holding an Integer fails this way.
        final Object[] copy = (Object[]) Array.newInstance(left.getClass().getComponentType(), left.length + right.length);
        System.arraycopy(left, 0, copy, 0, left.length);
        System.arraycopy(right, 0, copy, left.length, right.length);
        return cast(copy);
    }

    /**
     * Copies the subarray from the given array.
     *
     * If the range covers the whole array, {@code a} itself is returned.
     *
     * @param a the array to copy
     * @param start start (inclusive) of the subarray
     * @param end end (exclusive) of the subarray
     * @return an array with the same component type as {@code a} containing values {@code [start..end)}.
     * @throws IllegalArgumentException for values of {@code start} or {@code end} not in the valid range
     */
    @SuppressWarnings("unchecked")
    public static <T> T[] subArray(T[] a, int start, int end) {
        final int length = end - start;
        // A start past end gives a negative length: start 3 and end 1 give -2. This also covers a
        // start beyond a.length.
        if (end < 0 || start < 0 || end > a.length || length < 0) {
            throw new IllegalArgumentException("start = " + start + ", end = " + end);
        }

        // Equal length implies start 0 and end a.length, so the same array comes back and writes
        // to it affect the caller's array.
        if (length == a.length) {
            return a;
        }

        final Object[] copy = (Object[]) Array.newInstance(a.getClass().getComponentType(), length);
        System.arraycopy(a, start, copy, 0, length);
        return cast(copy);
    }

    /**
     * Returns a copy of the array {@code a} but with {@code size} elements.
     *
     * If length of {@code a} is exactly {@code size}, {@code a} will simply be returned.
     *
     * @param a An array.
     * @param size The size of the shrunk array
     * @return a copy of {@code a} but with length {@code size}.
     *
     * @throws IllegalArgumentException if {@code size > a.length}.
     */
    public static <T> T[] shrinkArray(final T[] a, final int size) {
        assert a != null;
        // The same instance is returned when no shrinking is needed, not a copy.
        if (a.length == size) {
            return a;
        }

        // A negative size passes this check and then fails in Array.newInstance with
        // NegativeArraySizeException.
        if (a.length < size) {
            throw new IllegalArgumentException("a.length < size, a.length = " + a.length + ", size = " + size);
        }

        final Object[] copy = cast(Array.newInstance(a.getClass().getComponentType(), size));
        System.arraycopy(a, 0, copy, 0, size);
        return cast(copy);
    }

    /**
     * Transforms the given array into a map.
     *
     * @see Util#mapify(Object[], Map)
     */
    public static <T> Map<T, T> mapify(final T[] list) {
        return mapify(list, new HashMap<T, T>());
    }

    /**
     * Transforms the given array of key/value pairs into a map.
     *
     * @param <T> the type
     * @param list alternating keys and values
     * @param map the map into which {@code list} should be added.
     * @return {@code map}
     */
    public static <T> Map<T, T> mapify(final T[] list, final Map<T, T> map) {
        // The low bit tests oddness: a length of 5 gives 5 & 1 = 1 and is rejected.
        if ((list.length & 0x01) == 1) {
            throw new IllegalArgumentException("Must pass even-size array (" + list.length + ")");
        }
        for (int i = 0; i < list.length; i += 2) {
            // A key that repeats overwrites its earlier value, and the last pair wins.
            map.put(list[i], list[i + 1]);
        }
        return map;
    }

    /**
     * Lift the arguments into an array
     */
    public static <T> T[] l(T... list) {
        // The varargs array is returned as is. If a caller passes an array directly, that same
        // array comes back.
        return list;
    }

    /**
     * Convenience to test String for null or empty.
     *
     * @param str the string to test
     * @return {@code true} if {@code str} is either null ot empty, {@code false} otherwise
     */
    public static boolean isNullOrEmpty(final String str) {
        return str == null || str.isEmpty();
    }

    /**
     * Convenience to test Collection for null or empty.
     *
     * @param col the collection to test
     * @return {@code true} if {@code col} is either null ot empty, {@code false} otherwise
     */
    public static <T> boolean isNullOrEmpty(final Collection<T> col) {
        return col == null || col.isEmpty();
    }
}
