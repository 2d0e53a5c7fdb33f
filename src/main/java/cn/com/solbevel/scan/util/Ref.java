/*
 * Wraps a value in a serializable holder that callers read through get. Simple keeps one final
 * value. It is equal to another Simple when Util.eq accepts both values, and a null value hashes
 * to 0.
 */
package cn.com.solbevel.scan.util;

import cn.com.solbevel.util.Util;

import java.io.Serializable;

public interface Ref<T> extends Serializable {

	public T get ();

	public final class Simple<T> implements cn.com.solbevel.scan.util.Ref<T> {

		private final T data;


		public Simple (final T data) {
			this.data = data;
		}


		@Override
		public T get () {
			return this.data;
		}


		@Override
		public String toString () {
			return new StringBuilder("Ref.Simple[ ").append(this.data).append(" ]").toString();
		}


		@Override
		public boolean equals (final Object obj) {
			// Only another Simple can be equal, so a different Ref implementation holding the same
			// value compares unequal.
			if (obj instanceof cn.com.solbevel.scan.util.Ref.Simple) {
				final cn.com.solbevel.scan.util.Ref.Simple<T> other = (cn.com.solbevel.scan.util.Ref.Simple<T>)obj;
				return Util.eq(this.data, other.data);
			}
			return false;
		}


		@Override
		public int hashCode () {
			return this.data == null ? 0 : this.data.hashCode();
		}

	}

}
