package cn.com.solbevel.scan.util.collections;

import cn.com.solbevel.util.Util;

import java.util.AbstractCollection;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Specialized implementation of Map for which the key object can be transformed
 * directly into an integral index in the conventional range 0..n-1. We say
 * that n is the <dfn>key range</dfn>. Typically the key object will be a wrapper
 * for the index; for example, it might store a reference to the array whose
 * index is represented. 建议：使用keyRange时，尽量多使用integers
 * 
 */
@SuppressWarnings("unchecked")
public abstract class DirectIndexMap<K, V> implements Map<K, V> {
	/**
	 * A null slot means no mapping. put asserts non-null values, which is why null can mark
	 * absence. size counts the non-null slots.
	 */
	protected V[] data;
	private int size;

	// ~ Constructors
	// ---------------------------------------------------------

	/**
	 * Creates a direct index map of the given keyRange. All keys that will be
	 * stored in this map must lie in the range
	 * <code> F => [0, keyRange - 1]
	 * </code>(F:getIndex).
	 * The keyRange must be nonnegative.
	 */
	protected DirectIndexMap(int keyRange) {
		// keyRange fixes the array length for good. A getIndex result outside 0..keyRange-1 throws
		// ArrayIndexOutOfBoundsException.
		assert keyRange >= 0 : keyRange;
		data = Util.cast(new Object[keyRange]);
		size = 0;
	}

	// ~ Methods
	// ----------------------------------------------------------------

	protected abstract int getIndex(K key);

	/**
	 * 返回 数组（名目叫为列表）中的第 getIndex(key)位置元素
	 */
	@Override
	public V get(Object keyObject) {
		K key = Util.cast(keyObject);
		return data[getIndex(key)];
	}

	/**
	 * @return old value or null
	 */
	@Override
	public V put(K key, V value) {
		assert value != null;
		int index = getIndex(key);
		V old = data[index];
		data[index] = value; // 即使 old == value，也是没关系的
		// size grows only when an empty slot is filled. Replacing a value leaves it unchanged.
		if (old == null) {
			this.size++;
		}
		return old;
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> other) {
		// Other maps are copied entry by entry through put, so any null value there trips put's
		// assertion.
		if (!(other instanceof DirectIndexMap<?, ?>)) {
			for (Entry<? extends K, ? extends V> e : other.entrySet()) {
				put(e.getKey(), e.getValue());
			}
			return;
		}
		// The cast makes overload resolution pick the DirectIndexMap version rather than recursing
		// into this method.
		DirectIndexMap<? extends K, ? extends V> otherDim = Util.cast(other);
		putAll(otherDim);
	}

	/**
	 * Specialized version of putAll that takes a DirectIndexMap parameter,
	 * adding certain checks that we are unioning between two DIMs of the same
	 * key range, and are thus more confident that the user knows what he is
	 * doing. Whenever a value is null, the mapping is ignored.
	 * 
	 * Requires that the key range of this map is identical to the key range of
	 * the other map.
	 */
	public void putAll(DirectIndexMap<? extends K, ? extends V> other) {
		// Slots are matched by index, not by key, which is why the key ranges must agree.
		assert data.length == other.data.length : "different key ranges "
				+ "(this = " + data.length + ", other = " + other.data.length
				+ ")";
		for (int i = 0; i < data.length; i++) {
			V oldVal = data[i];
			V newVal = other.data[i];
			// A null slot in other leaves this map's value in place.
			if (newVal != null) {
				data[i] = newVal;
				if (oldVal == null)
					size++;
			}
		}
	}

	/**
	 * @return old value or null
	 */
	@Override
	public V remove(Object keyObject) {
		K key = Util.cast(keyObject);
		int index = getIndex(key);
		V old = data[index];
		data[index] = null;
		if (old != null)
			size--;
		return old;
	}

	/**
	 * @return true if the map contains the given key/value pair
	 */
	public boolean containsEntry(Entry<K, V> e) {
		assert e.getValue() != null;
		int index = getIndex(e.getKey());
		V val = data[index];
		if (val != null && val.equals(e.getValue()))
			return true;
		return false;
	}

	/**
	 * @return true if the given key/value pair was removed
	 */
	public boolean removeEntry(Entry<K, V> e) {
		assert e.getValue() != null;
		int index = getIndex(e.getKey());
		V val = data[index];
		if (val != null && val.equals(e.getValue())) {
			data[index] = null;
			size--;
			return true;
		}
		return false;
	}

	@Override
	public int size() {
		return this.size;
	}

	@Override
	public boolean isEmpty() {
		if (size == 0)
			return true;
		return false;
	}

	@Override
	public void clear() {
		Arrays.fill(data, 0, data.length, null);
		size = 0;
	}

	@Override
	public boolean containsKey(Object keyObject) {
		K key = Util.cast(keyObject);
		int index = getIndex(key);
		if (data[index] != null)
			return true;
		return false;
	}

	@Override
	public boolean containsValue(Object valueObject) {
		V value = Util.cast(valueObject);
		assert value != null;
		for (V existing : data) {
			// Compares by reference (==), not equals(). An equal but distinct value is not found.
			if (existing == value)
				return true;
		}
		return false;
	}

	/**
	 * pos always rests on the next non-null slot or on data.length, so hasNext is just a bound
	 * check.
	 */
	private abstract static class BaseIterator<V, R> implements Iterator<R> {
		private int pos;
		private int rem;
		// 保存所遍历的数组
		protected final V[] data;

		protected BaseIterator(V[] data) {
			// -1 means nothing may be removed, both before the first next() and right after a
			// remove().
			this.rem = -1;
			this.data = data;
			this.pos = 0;
			seekNextNonNull();
		}

		private void seekNextNonNull() {
			while (pos < data.length) {
				if (data[pos] == null)
					pos++;
				else
					break;
			}
		}

		protected abstract R get(int index);

		protected abstract void removeSlot(int index);

		@Override
		public boolean hasNext() {
			if (pos < data.length)
				return true;
			return false;
		}

		@Override
		public R next() {
			if (!hasNext())
				throw new NoSuchElementException();
			R ret = get(pos);
			rem = pos;
			pos++;
			seekNextNonNull();
			return ret;
		}

		@Override
		public void remove() {
			if (rem < 0)
				throw new IllegalStateException();
			removeSlot(rem);
			rem = -1;
		}
	};

	private class MyCollection extends AbstractCollection<V> {

		@Override
		public Iterator<V> iterator() {
			// Reads the live array, so changes to the map show through the view.
			return new BaseIterator<V, V>(data) {
				@Override
				protected V get(int pos) {
					return data[pos];
				}

				@Override
				protected void removeSlot(int index) {
					if (data[index] != null) {
						data[index] = null;
						DirectIndexMap.this.size--;
					}
				}
			};
		}

		@Override
		public boolean contains(Object o) {
			return containsValue(o);
		}

		@Override
		public int size() {
			return DirectIndexMap.this.size;
		}

		@Override
		public void clear() {
			DirectIndexMap.this.clear();
		}

	}

	@Override
	public Collection<V> values() {
		return new MyCollection();
	}

	@Override
	public Set<K> keySet() {
		// The base class cannot turn an index back into a key. RecoverKey supplies these views.
		throw new UnsupportedOperationException();
	}

	@Override
	public Set<Entry<K, V>> entrySet() {
		throw new UnsupportedOperationException();
	}

	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("{ ");
		for (int i = 0; i < data.length; i++) {
			if (data[i] != null) {
				b.append(i);
				b.append(": ");
				b.append(data[i]);
				b.append(", ");
			}
		}
		// Drops the trailing ", ". An empty map leaves only "{ " (length 2), so nothing is trimmed
		// and the result is "{  }".
		if (b.length() > 2)
			b.setLength(b.length() - 2);
		b.append(" }");
		return b.toString();
	}

	// ~ Inner Classes
	// ----------------------------------------------------------
	public static abstract class RecoverKey<K, V> extends DirectIndexMap<K, V> {
		/**
		 * Must be the inverse of getIndex: getIndex(getKey(i)) == i for every index in range.
		 */
		protected abstract K getKey(int index);

		public RecoverKey(int capacity) {
			super(capacity);
		}

		private static class KeySet<K, V> extends AbstractSet<K> {
			final DirectIndexMap.RecoverKey<K, V> outer;

			private KeySet(final DirectIndexMap.RecoverKey<K, V> outer) {
				this.outer = outer;
			}

			@Override
			public Iterator<K> iterator() {
				return new BaseIterator<V, K>(outer.data) {
					@Override
					protected K get(int pos) {
						return outer.getKey(pos);
					}

					@Override
					protected void removeSlot(int index) {
						outer.remove(outer.getKey(index));
					}
				};
			}

			@Override
			public boolean contains(Object keyObject) {
				K key = Util.cast(keyObject);
				return outer.containsKey(key);
			}

			@Override
			public boolean remove(Object keyObject) {
				K key = Util.cast(keyObject);
				if (outer.remove(key) != null)
					return true;
				return false;
			}

			@Override
			public int size() {
				return outer.size();
			}

			@Override
			public void clear() {
				outer.clear();
			}
		}

		@Override
		public Set<K> keySet() {
			return new KeySet<K, V>(this);
		}

		private static class EntrySet<K, V> extends AbstractSet<Entry<K, V>> {
			final DirectIndexMap.RecoverKey<K, V> outer;

			private EntrySet(final DirectIndexMap.RecoverKey<K, V> outer) {
				this.outer = outer;
			}

			@Override
			public Iterator<Entry<K, V>> iterator() {
				return new BaseIterator<V, Entry<K, V>>(outer.data) {
					@Override
					protected Entry<K, V> get(int pos) {
						// The key is recovered once, when the entry is made. getValue reads the
						// slot live, so later puts show through.
						final K key = outer.getKey(pos);

						return new Entry<K, V>() {
							int myIndex = pos;

							@Override
							public K getKey() {
								return key;
							}

							@Override
							public V getValue() {
								return data[myIndex];
							}

							@Override
							public V setValue(V newVal) {
								V oldVal = data[myIndex];
								data[myIndex] = newVal;
								return oldVal;
							}
						};
					}

					@Override
					protected void removeSlot(int index) {
						outer.remove(outer.getKey(index));
					}
				};
			}

			@Override
			public boolean contains(Object entryObject) {
				Entry<K, V> entry = Util.cast(entryObject);
				// Unlike containsValue, this matches values with equals().
				return outer.containsEntry(entry);
			}

			@Override
			public boolean remove(Object entryObject) {
				Entry<K, V> entry = Util.cast(entryObject);
				return outer.removeEntry(entry);
			}

			@Override
			public int size() {
				return outer.size();
			}

			@Override
			public void clear() {
				outer.clear();
			}
		}

		@Override
		public Set<Entry<K, V>> entrySet() {
			return new EntrySet<K, V>(this);
		}

		public String toString()  // 重写了其 toString() 实现
		{
			StringBuilder b = new StringBuilder();
			b.append("{ ");
			for (int i = 0; i < data.length; i++) {
				if (data[i] != null) {
					b.append(i);
					b.append("(");
					b.append(getKey(i));
					b.append("): ");
					b.append(data[i]);
					b.append(", ");
				}
			}
			if (b.length() > 2)
				b.setLength(b.length() - 2);
			b.append(" }");
			return b.toString();
		}
	}

}
