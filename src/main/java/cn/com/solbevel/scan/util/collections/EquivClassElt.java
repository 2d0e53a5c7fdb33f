package cn.com.solbevel.scan.util.collections;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Base class whose objects accept the equivalence class operations of
 * union/find/member/iterate in nearly constant amortized time. Classes that
 * subclass EquivClassElt are reusing some of its methods, and contributing
 * their own data members and constructors. The type parameter S fixes the
 * diamond recursion.
 * 
 */
public class EquivClassElt<S extends EquivClassElt<S>> implements Iterable<S> {
	/** Iterator over the elements of an equivalence class. */
	private class EquivClassEltIter implements Iterator<S> {
		private EquivClassElt<S> head;
		private EquivClassElt<S> prev;
		private EquivClassElt<S> cur;
		private EquivClassElt<S> next;

		private EquivClassEltIter(EquivClassElt<S> rep) {
			prev = cur = null;
			head = next = rep;
		}

		public boolean hasNext() {
			if (next != null)
				return true;
			return false;
		}

		public S next() {
			if (next == null)
				throw new NoSuchElementException();
			prev = cur;
			cur = next;
			next = next.next;
			return subclassCast(cur);
		}

		public void remove() {
			// Cannot simply remove the currently visited element from
			// the linked list, since the current iterator already
			// has a lookahead reference to the element after the
			// current, so we remove the previous element instead.
			if (prev != null) {
				// Unlinking prev keeps the lookahead in next valid. If next is null, prev is now
				// the last element, so the root's tail moves back to it.
				EquivClassElt<S> removed = cur;
				prev.next = next;
				if (next == null)
					head.tail = prev;
				head.size--;
				// Remaining elements point straight at the root, so none of them still resolves
				// through the detached element.
				for (EquivClassElt<S> e = head.next; e != null; e = e.next)
					e.parent = head;
				removed.parent = null;
				removed.next = null;
				removed.tail = removed;
				removed.rank = 0;
				removed.size = 1;
				cur = prev;
				// Clearing prev makes a second remove() do nothing until next() is called again.
				prev = null;
			}
		}
	}

	/** Bookkeeping for the equivalence operation. */
	private EquivClassElt<S> parent = null;

	/** Linked list within an equivalence class. */
	private EquivClassElt<S> next;

	/** End of linked list within an equivalence class. */
	private EquivClassElt<S> tail;

	/** Bookkeeping for the equivalence operation. */
	private int rank = 0;

	/** Bookkeeping of the class size. */
	private int size = 1;

	public EquivClassElt() {
		next = null;
		tail = this;
	}

	/**
	 * Gets a representative element for the equivalence class. Within an
	 * equivalence class, the representative element will return itself. Thus $
	 * e_1.getRepresentative() == e_2.getRepresentative() $ iff $ e_1 and e_2 $
	 * are equivalent.
	 */
	public S getRepresentative() {
		return subclassCast(findRoot());
	}

	/** Return the size of the equivalence class. */
	public int size() {
		return findRoot().size;
	}

	/** Unify two equivalence classes. */
	public void mergeClasses(EquivClassElt<S> y) {
		EquivClassElt<S> xRoot = findRoot();
		EquivClassElt<S> yRoot = y.findRoot();

		if (xRoot == yRoot)
			return;

		// Union by rank: the lower-ranked root goes under the higher. Rank rises only on a tie,
		// which keeps trees shallow.
		if (xRoot.rank < yRoot.rank) {
			xRoot.parent = yRoot;

			// Appends the absorbed root's whole list after the winner's tail, so the winner's list
			// covers the merged class.
			yRoot.tail.next = xRoot;
			yRoot.tail = xRoot.tail;

			EquivClassElt<S> root = yRoot;
			root.size += xRoot.size;
		} else {
			yRoot.parent = xRoot;

			xRoot.tail.next = yRoot;
			xRoot.tail = yRoot.tail;
			if (xRoot.rank == yRoot.rank) {
				EquivClassElt<S> root = xRoot;
				root.rank++;
			}
			EquivClassElt<S> root = xRoot;
			root.size += yRoot.size;
		}
	}

	/** Return an iterator on the equivalence class. */
	public Iterator<S> iterator() {
		return new EquivClassEltIter(subclassCast(findRoot()));
	}

	/** Return true if this element is not equivalent to any other element. */
	public boolean isSingleton() {
		// A root that has absorbed others has a non-null next, so only a never-merged element
		// passes.
		if (parent == null && next == null)
			return true;
		return false;
	}

	/**
	 * Find the root element of the equivalence class, compressing the path to
	 * it along the way.
	 */
	private EquivClassElt<S> findRoot() {
		if (parent == null)
			return this;
		// Path compression: every node on the path is re-pointed straight at the root. Recursion
		// depth is bounded by the tree height.
		return parent = parent.findRoot();
	}

	@SuppressWarnings("unchecked")
	private S subclassCast(EquivClassElt<S> elt) {
		return (S) elt;
	}
}
