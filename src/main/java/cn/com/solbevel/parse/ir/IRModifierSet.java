package cn.com.solbevel.parse.ir;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * An unordered set of IR modifiers.
 * No parameter can be null.
 */
public class IRModifierSet
	implements Iterable<IRModifiers>, Serializable, Comparable<IRModifierSet> {

	/**
	 * Make an empty modifier set.
	 */
	private IRModifierSet() {
		modifiers = EnumSet.noneOf(IRModifiers.class);
	}
	
	/**
	 * Make a modifier set. Modifiers may not be null.
	 * @param modifiers
	 */
	public IRModifierSet(List<IRModifiers> modifiers) {
		// EnumSet.copyOf throws IllegalArgumentException for an empty collection that is not an
		// EnumSet, so the empty list is handled separately.
		if (modifiers.isEmpty())
			this.modifiers = EnumSet.noneOf(IRModifiers.class);
		else
			this.modifiers = EnumSet.copyOf(modifiers);
	}

	/**
	 * Make a modifier set with a single element. Modifiers may not be null.
	 * @param only
	 */
	public IRModifierSet(IRModifiers only) {
		modifiers = EnumSet.of(only);
	}

	/**
	 * Make a modifier set. Modifiers may not be null.
	 * @param first
	 * @param rest
	 */
	public IRModifierSet(IRModifiers first, IRModifiers... rest) {
		modifiers = EnumSet.of(first, rest);
	}

	/**
	 * Private constructor
	 */
	private IRModifierSet(EnumSet<IRModifiers> mods) {
		// Keeps mods without copying it. Callers must pass a fresh set that nothing else holds or
		// changes, or this instance would change too.
		modifiers = mods;
	}
	
	/**
	 * Get the number of elements in the set. 
	 */
	public int size() {
		return modifiers.size();
	}
	
	/**
	 * Return an iterator over modifiers in the set.
	 */
	@Override
	public Iterator<IRModifiers> iterator() {
		return modifiers.iterator();
	}
	
	/**
	 * Make a new set containing all the modifiers in this set plus the given ones. 
	 * Modifiers may not be null.
	 * @param mods Modifiers to be added.
	 * @return A new set.
	 */
	public IRModifierSet add(IRModifiers... mods) {
		// Every mutator copies the backing EnumSet and wraps the copy, so this instance, including
		// the shared EMPTY, never changes.
		EnumSet<IRModifiers> result = EnumSet.copyOf(this.modifiers);
		result.addAll(Arrays.asList(mods));
		return new IRModifierSet(result);
	}

	/**
	 * Make a new set containing all the modifiers in this set plus the given ones. 
	 * Modifiers may not be null.
	 * @param set Modifiers to be added.
	 * @return A new set.
	 */
	public IRModifierSet add(IRModifierSet set) {
		EnumSet<IRModifiers> result = EnumSet.copyOf(this.modifiers);
		result.addAll(set.modifiers);
		return new IRModifierSet(result);
	}

	/**
	 * Make a new set containing all the modifiers in this set except the given ones. 
	 * Modifiers may not be null.
	 * @param mods Modifiers to be removed.
	 * @return A new set. 
	 */
	public IRModifierSet remove(IRModifiers... mods) {
		EnumSet<IRModifiers> result = EnumSet.copyOf(this.modifiers);
		result.removeAll(Arrays.asList(mods));
		return new IRModifierSet(result);
	}

	/** 
	 * Check if this set contains all the specified modifiers.
	 * Modifiers may not be null.
	 * @param mods The modifiers to check.
	 * @return true if every member of mods is in this set.
	 */
	public boolean contains(IRModifiers... mods) {
		return modifiers.containsAll(Arrays.asList(mods));
	}
		
	/**
	 * Set equality.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof IRModifierSet)) return false;
		IRModifierSet him = (IRModifierSet)o;
		return this.modifiers.equals(him.modifiers);
	}
	
	/**
	 * Hash code consistent with equals.
	 */
	@Override
	public int hashCode() {
		return modifiers.hashCode();
	}
	
	/**
	 * Orders by size first, then by the ordinals of the contained modifiers.
	 */
	@Override
	public int compareTo(@NotNull IRModifierSet o) {
		if (this == o) return 0;
		int cmp;
		// The size difference cannot overflow, because an EnumSet holds at most the number of enum
		// constants. For example, sizes 3 and 2 give 1.
		if ((cmp = this.modifiers.size() - o.modifiers.size()) != 0) 
			return cmp;
		// EnumSet iterates in ordinal order, so this compares sorted ordinals pairwise. {ABSTRACT,
		// FINAL} sorts before {ABSTRACT, STATIC} because FINAL has the smaller ordinal.
		Iterator<IRModifiers> myIter = this.modifiers.iterator();
		Iterator<IRModifiers> yourIter = o.modifiers.iterator();
		while (myIter.hasNext() && yourIter.hasNext()) {
			if ((cmp = myIter.next().ordinal() - yourIter.next().ordinal()) != 0) 
				return cmp;
		}
		if (myIter.hasNext()) return 1;
		if (yourIter.hasNext()) return -1;
		return 0;
	}
	
	/**
	 * Comma separated string.
	 */
	@Override
	public String toString() {
		List<String> all = new ArrayList<String>();
		for (IRModifiers modifier: this.modifiers) {
			all.add(modifier.toString().toLowerCase());
		}
		// Sorted by lowercase name, so output does not depend on insertion. For example, {STATIC,
		// PUBLIC} prints "public,static".
		Collections.sort(all);
		StringBuilder out = new StringBuilder();
		boolean first = true;
		for (String s : all) {
			if (!first)
				out.append(",");
			out.append(s);
			first = false;
		}
		return out.toString();
	}
	
	/**
	 * Never null: every constructor assigns an EnumSet, and the private one receives copies made
	 * by add and remove.
	 */
	private final EnumSet<IRModifiers> modifiers;
	
	// A canonical empty set for sharing.
	public final static IRModifierSet EMPTY = new IRModifierSet();
}
