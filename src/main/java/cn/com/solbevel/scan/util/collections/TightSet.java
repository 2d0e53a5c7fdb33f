/*
 * Holds a set's elements in a plain array while it is small and moves them into a Map from each
 * element to itself once it grows past THRESHOLD. Each method branches on isSmall(). In array
 * form, elements are compared with Util.eq and the array is scanned in full. In array form, add
 * and remove always build a new array rather than writing into the old one. Iterators, toArray and
 * clone rely on that, since they can hold the old array safely. Linked keeps insertion order after
 * conversion by using a LinkedHashMap.
 */
package cn.com.solbevel.scan.util.collections;

import cn.com.solbevel.util.Util;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

public class TightSet<T> implements Set<T>, Serializable, Cloneable {

	private static final int THRESHOLD = 20;  // maximum number of elements kept in the array


	/**
	 * An Object[] of elements while small, or a Map whose keys and values are the same elements.
	 */
	private Object data;

	public TightSet() {
		data = new Object[] {};
	}

	/**
	 * Starts with a one-element array.
	 */
	public TightSet(T elt) {
		data = new Object[] { elt };
	}

	@Override
	public int size() {
		return isSmall() ? smallData().length : bigData().size();
	}

	@Override
	public boolean isEmpty() {
		return isSmall() ? smallData().length == 0 : bigData().isEmpty();
	}

	@Override
	public boolean contains(Object o) {
		if(isSmall()) {
			for(T t : smallData()) {
				if(Util.eq(t,o)) {
					return true;
				}
			}
			return false;
		} else {
			return bigData().containsKey(o);
		}

	}

	@Override
  public Iterator<T> iterator() {
		if(isSmall()) {
			return new Iterator<T>() {
				// Holds the array that exists when the iterator is made; since add and remove swap
				// in new arrays, later changes do not show up in this iteration.
				private final T[] data;
				{
					data = smallData();
				}

				private int next = 0;

				public boolean hasNext() {
					if(next < data.length) {
						return true;
					}

					return false;
				}


				public T next() {
					if(next >= data.length) {
						throw new NoSuchElementException();
					}
					return data[next++];
				}

				public void remove() {
					if(next - 1 < 0) {
						throw new IllegalStateException();
					}

					// Removes the last element returned from the set, not from the captured array,
					// so iteration goes on over the old array.
					TightSet.this.remove(data[next - 1]);
				}

			};
		}

		// Keys map to themselves, so iterating the values yields the elements.
		return bigData().values().iterator();
  }

	@Override
  public Object[] toArray() {
		return isSmall() ? smallData().clone() : bigData().values().toArray();

  }

	@Override
  public <T> T[] toArray(T[] a) {
		if(!isSmall())
			return bigData().values().toArray(a);
		
		Object[] sd = smallData();
		if(a.length >= sd.length) {
			// Only the first sd.length slots of a are written; when a is too short,
			// Arrays.asList's toArray makes a new array of a's type.
			System.arraycopy(sd, 0, a, 0, sd.length);
			return a;
		}

		return Arrays.asList(smallData()).toArray(a);
  }

  /**
   * Returns the stored instance that matches o, which may be a different object from o, or null if
   * there is none.
   */
  public T get(T o) {
		if(isSmall()) {
			for(T t : smallData()) {
				if(Util.eq(t,o)) {
					return t;
				}
			}
			return null;
		} else {
			return bigData().get(o);
		}   
  }
  
	protected Map<T,T> mkBigData() {
		return new HashMap<T,T>();
	}


	protected Object cloneBigData() {
		return ((HashMap)bigData()).clone();
	}


	@Override
  public boolean add(T o) {

		if(isSmall()) {
			Object [] d = smallData();


			for(Object t : d) {
				if(Util.eq(t, o)) {
					return false;
				}

			}

			/*
			 * OK, not found. Add a row. Check to see if we've hit the size limit.
			 */

			if(d.length + 1 > THRESHOLD) {
				// With 19 elements, 20 > 20 is false and the array grows to 20. With 20 elements,
				// 21 > 20, so a map of 21 entries takes its place.
				Map<T,T> newData = mkBigData();

				for(Object t : d) {
					newData.put((T)t, (T) t);
				}
				newData.put(o, o);

				data = newData;

				return true;
			}

			/*
			 * Nope, we're still good. Make the new data.
			 */
			data = new Object[d.length+1];
			System.arraycopy(d, 0, data, 0, d.length);
			((Object[])data)[d.length] = o;
			return true;


		} else {
		  boolean result = true;
		  // An existing match is removed and put back, so the stored instance becomes o; for
		  // Linked this also moves it to the end of the order.
		  if(bigData().containsKey(o)) {
		    bigData().remove(o);
		    result = false;
		  }
		  bigData().put(o,o);
		  return result;
			}
  }

	@Override
  public boolean remove(Object o) {
		if(isSmall()) {
			Object [] d = smallData();

			int removeIdx = -1;
			for(int i=0; i<d.length; i++)
				if(Util.eq(d[i], o)) {
					removeIdx = i;
					break;
				}

			if(removeIdx >= 0) {
				// Copies every slot except the matched index into an array one shorter, keeping
				// the order.
				Object[] newData = new Object[d.length-1];
				int j=0;
				for(int k=0; k < d.length; k++) {
					if(k == removeIdx) { continue; }
					newData[j++] = d[k];
				}
				data = newData;
			}

			return removeIdx >= 0;
			
		} else {
		  // The map stores each element as its own value, so a non-null old value means an element
		  // was removed.
		  Object old = bigData().remove(o);
		  return old != null;
		}		
  }

	@Override
  public boolean containsAll(Collection<?> c) {
	  for(Object t : c) {
	    if(!contains(t)) {
	      return false;
	    }
	  }
	  return true;
  }

	@Override
  public boolean addAll(Collection<? extends T> c) {
		boolean anyNew = false;
		for(T x : c) {
			if(add(x)) {
				anyNew = true;
			}
		}
  	return anyNew;
  }

	@Override
  public boolean retainAll(Collection<?> c) {
		// Always throws, in both forms.
		throw new UnsupportedOperationException();
	  
  }

	@Override
  public boolean removeAll(Collection<?> c) {
	  boolean removed = false;
	  for(Object t : c) {
	  	if(remove(t)) {
	  		removed = true;
	  	}
	  }
	  return removed;
  }

	@Override
  public void clear() {
	  // Goes back to an empty array, even from map form.
	  data = new Object[] {};
  }

	
	protected boolean isSmall() {
		return !(data instanceof Map);
	}

	protected final Map<T,T> bigData() {
		return (Map<T,T>) data;
	}

	protected T[] smallData() {
		return (T[]) data;
	}


	public boolean equals(Object o) {
		if(this == o) {
			return true;
		}
		if(!(o instanceof Set)) {
			return false;
		}
		Set<T> set = (Set)o;
		if(set.size() != size()) {
			return false;
		}

		// Sizes match, so if every element here is contained in the other set, the two sets are
		// equal.
		for(T t : this) {
			if(!set.contains(t)) {
				return false;
			}
		}

		return true;
	}


	public int hashCode() {
		if(isSmall()) {
			int result = 0;
			for(T t : this) {
				// Sums element hashes with null as 0, the same rule the map form's keySet hash
				// uses.
				result += t == null ? 0 : t.hashCode();
			}
			return result;
		}

		return bigData().keySet().hashCode();
	}

	public Object clone()  {
		try {
			// The shallow copy shares the small array, since that array is never changed in place;
			// a map is cloned so the two sets do not share it.
			TightSet ts = (TightSet) super.clone();
			if(!isSmall()) {
				ts.data = cloneBigData();
			}
			return ts;
		} catch (CloneNotSupportedException e) {
    	throw new RuntimeException(e);
    }
	}


	public String toString() {
		// Array form prints with Arrays.toString, while map form prints the map's own toString.
		return isSmall() ? Arrays.toString(smallData()) : bigData().toString();
	}

	/**
	 * Once converted, uses a LinkedHashMap so elements keep the order they were added in.
	 */
	public static class Linked<T> extends TightSet<T> {
		public Linked() {
			super();
		}
		
		protected Map<T,T> mkBigData() {
			return new LinkedHashMap<T,T>();
		}

	}




}
