package cn.com.solbevel.scan.util;

import cn.com.solbevel.util.Util;

import java.util.Collections;
import java.util.List;

/**
 * Produces results which represent either a complete failure or partial success. If an error occurs, the error
 * is a string to be displayed to the user but there is no result object. Otherwise, the result object exists
 * but there may still be some errors which were identified and recovered from.
 * <p>
 * This class provides a structure that allows condition information to be easily attached to some result so
 * that it can be displayed in the final scan output.
 */
public class PartialResult<T> {

	/**
	 * Null for error results.
	 */
	public final T result;

	private final List<String> errors;
	// errors must be nonnull if result is nonnull


	private PartialResult(final T result, final List<String> errors) {
		// Only checked when assertions are enabled; the factories below check their arguments in
		// every case.
		assert (errors != null);
		this.result = result;
		this.errors = errors;
	}


	/**
	 * Success with recovered errors. The list is stored as given, so later changes to it show
	 * through getErrors.
	 */
	public static <T> PartialResult<T> mk(final T result, final List<String> errors) {
		Util.ensureNotNull(result, "result");
		Util.ensureNotNull(errors, "errors");
		return new PartialResult<T>(result, errors);
	}


	public static <T> PartialResult<T> mk(final T result) {
		Util.ensureNotNull(result, "result");
		return new PartialResult<T>(result, Collections.<String>emptyList());
	}


	public static <T> PartialResult<T> error(final String error) {
		Util.ensureNotNull(error, "error");
		return new PartialResult<T>(null, Collections.singletonList(error));
	}


	/**
	 * An empty list gives a result that is null yet reports no errors from hasErrors.
	 */
	public static <T> PartialResult<T> error(final List<String> errors) {
		Util.ensureNotNull(errors, "errors");
		return new PartialResult<T>(null, errors);
	}


	public boolean hasErrors() {
		return !errors.isEmpty();
	}


	/**
	 * Never actually null.
	 */
	public Iterable<String> getErrors() {
		return errors;
	}


	/**
	 * Wraps each error in prefix and suffix. For example, "- " and "\n" with errors a and b gives
	 * "- a\n- b\n". Gives an empty string when there are no errors.
	 */
	public String getErrorLines(final String prefix, final String suffix) {
		final StringBuilder b = new StringBuilder();
		for (final String error : errors) {
			b.append(prefix);
			b.append(error);
			b.append(suffix);
		}
		return b.toString();
	}

}
