/*
 * Defines how an old and a new attribute value combine into one, with ready strategies:
 * concatenating lists, uniting sets, keeping the newest value, or allowing a single write.
 */
package cn.com.solbevel.scan.analyzer.metadata;

import cn.com.solbevel.util.fset.FHashSet;
import cn.com.solbevel.util.fset.FTreeList;

import java.io.Serializable;

public interface ValueMerger<T extends Serializable> extends Serializable{
	T merge(T oldValue, T newValue);

	class ListMerger<T extends Serializable> implements ValueMerger<FTreeList<T>> {
		@Override
		public FTreeList<T> merge(FTreeList<T> oldValue, FTreeList<T> newValue) {
			return oldValue.concat(newValue);
		}
	}

	class SetMerger<T extends Serializable> implements ValueMerger<FHashSet<T>> {
		@Override
		public FHashSet<T> merge(FHashSet<T> oldValue, FHashSet<T> newValue) {
			return oldValue.union(newValue);
		}
	}

	class AcceptNewValue<T extends Serializable> implements ValueMerger<T> {
		@Override
		public T merge(T oldValue, T newValue) {
			return newValue;
		}
	}

	class WriteOnceValue<T extends Serializable> implements ValueMerger<T> {
		@Override
		public T merge(T oldValue, T newValue) {
			// With assertions enabled, a non-null old value fails here; with them disabled, the
			// old value is returned and the new one is dropped.
			assert oldValue == null: "this attribute is write-once, not allowed to overwrite existing value: " + oldValue.getClass();
			return oldValue;
		}
	}
}
