package cn.com.solbevel.util;

import cn.com.solbevel.messaging.MessageManager;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public abstract class Func<P, R> {
	private static final Func<Object, Object> IDENTITY_FUNC = new Func<Object, Object>() {
		@Override
		public Object apply(Object param) {
			return param;
		}
	};

	public abstract R apply(P param);

	@SuppressWarnings("unchecked")
	public static <T> Func<T, T> identity() {
		// One shared instance serves all types, because it returns its argument unchanged.
		return (Func<T, T>) IDENTITY_FUNC;
	}

	public static <P, R> Func<P, R> constant(final R ret) {
		return new Func<P, R>() {
			@Override
			public R apply(P param) {
				return ret;
			}
		};
	}

	public static <T, R, C extends Collection<? super R>> C map2(
			Collection<? extends T> source, Func<T, R> func) {
		return func.map2(source);
	}

	@SuppressWarnings("unchecked")
	public <C extends Collection<? super R>> C map2(
			Collection<? extends P> source) {
		assert source != null;
		Collection<? super R> dest;
		try {
			// The result takes the source's runtime class, which needs an accessible no-argument
			// constructor. Otherwise this throws; it has no fallback.
			dest = source.getClass().newInstance();
		} catch (Exception ex) {
			throw new RuntimeException("Unable to instantiate "
					+ source.getClass().getName()
					+ " with a zero-argument constructor", ex);
		}
		return (C) map(source, dest);
	}

	/**
	 * Applies 'func' to each element of 'source', adding the results to 'dest'.
	 * 
	 * @return 'dest'
	 */
	public static <T, R, C extends Collection<? super R>> C map(
			Iterable<? extends T> source, C dest, Func<? super T, R> func) {
		return func.map(source, dest);
	}

	/**
	 * Applies this function to each element of 'source', adding the results to
	 * 'dest'.
	 * 
	 * @return 'dest'
	 */
	public <C extends Collection<? super R>> C map(Iterable<? extends P> source,
			C dest) {
		assert source != null;
		assert dest != null;
		for (P element : source) {
			dest.add(apply(element));
		}
		return dest;
	}

	/**
	 * Applies 'func' to each element in 'list', adding produced values to a new
	 * collection. The new collection has the type of 'list' if that type is an
	 * ArrayList that can be instantiated with a constructor that takes no
	 * arguments; otherwise a plain ArrayList is used.
	 * 
	 * @param list
	 *            The collection on which to operate
	 * @param func
	 *            Function to apply on each element of 'list'
	 */
	public static <T, R> Collection<R> map(Collection<T> list, Func<T, R> func) {
		return func.map(list);
	}

	@SuppressWarnings("unchecked")
	public Collection<R> map(Collection<P> list) {
		ArrayList<R> result;
		try {
			// Any failure, including a ClassCastException when the source is not an ArrayList,
			// falls back to a plain ArrayList with a warning.
			result = (ArrayList<R>) list.getClass().newInstance();
		} catch (Exception e) {
			MessageManager.warnInternal(
					"Unable to create new instance of collection, using ArrayList",
					e);
			result = new ArrayList<R>();
		}
		for (P element : list) {
			result.add(apply(element));
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	public static <T> T[] map(T[] list, Func<T, T> func) {
		// The new array keeps the input's runtime component type, so a result that cannot be
		// stored in it throws ArrayStoreException.
		Object result[] = (Object[]) Array.newInstance(list.getClass()
				.getComponentType(), list.length);
		for (int i = 0; i < list.length; i++)
			result[i] = func.apply(list[i]);
		return (T[])result;
	}

	public static <P, R> R[] map(P[] list, Func<P, R> func, Class<R> returnType) {
		return func.map(list, returnType);
	}

	@SuppressWarnings({ "unchecked" })
	public R[] map(P[] list, Class<R> returnType) {
		// The component type comes from returnType, because R is erased at run time.
		R result[] = (R[]) Array.newInstance(returnType, list.length);
		for (int i = 0; i < list.length; i++)
			result[i] = apply(list[i]);
		return result;
	}

	/**
	 * Applies 'func' to each element in 'list', modifying 'list' in place with
	 * the result. Application of this function to an unmodifiable list will
	 * throw an UnsupportedOperationException.
	 * 
	 * @param list
	 *            The List on which to operate
	 * @param func
	 *            Function to apply on each element of 'list'
	 */
	public static <T> void mapInPlace(List<T> list, Func<T, T> func) {
		mapInPlace(list.listIterator(), func);
	}

	/**
	 * Replaces each element through the iterator, so the size never changes. An unmodifiable list
	 * throws on set.
	 */
	public static <T> void mapInPlace(ListIterator<T> li, Func<T, T> func) {
		while (li.hasNext()) {
			li.set(func.apply(li.next()));
		}
	}

	public static <T> void mapInPlace(T[] list, Func<T, T> func) {
		for (int i = 0; i < list.length; i++) {
			list[i] = func.apply(list[i]);
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> Collection<T> filter(Collection<T> list, Func<T, Boolean> func) {
		ArrayList<T> result;
		try {
			// As in map, a source that is not an ArrayList falls back to a plain ArrayList with a
			// warning.
			result = (ArrayList<T>) list.getClass().newInstance();
		} catch (Exception e) {
			MessageManager.warnInternal(
					"Unable to create new instance of collection, using ArrayList",
					e);
			result = new ArrayList<T>();
		}

		for (T element : list) {
			Boolean doAdd = func.apply(element);
			// A null answer fails the assertion when assertions are enabled and otherwise drops
			// the element.
			assert doAdd != null;
			if (doAdd != null && doAdd) {
				result.add(element);
			}
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	public static <T> T[] filter(T[] list, Func<T, Boolean> func) {
		ArrayList<T> resultList = new ArrayList<T>(list.length);
		for (T element : list) {
			Boolean doAdd = func.apply(element);
			assert doAdd != null;
			if (doAdd != null && doAdd) {
				resultList.add(element);
			}
		}
		// The array has the input's component type and exactly as many slots as kept elements.
		T[] result = (T[]) Array.newInstance(list.getClass().getComponentType(), resultList.size());
		resultList.toArray(result);

		return result;
	}

	public static <T> void filterInPlace(Iterable<T> list, Func<T, Boolean> func) {
		Iterator<T> it = list.iterator();
		while (it.hasNext()) {
			T element = it.next();
			Boolean keep = func.apply(element);
			// Here null means remove, and the iterator must support remove.
			if (keep == null || !keep) {
				it.remove();
			}
		}
	}
}
