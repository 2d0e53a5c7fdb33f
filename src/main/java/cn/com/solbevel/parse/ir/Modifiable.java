package cn.com.solbevel.parse.ir;

/**
 * getModifiers must never return null. IRModifierSet.EMPTY is the shared value when no modifier is
 * set.
 */
public interface Modifiable {
	
	/**
	 * Set the specified modifiers into the specification.
	 *
	 * @param modifiers modifiers to be set
	 */
	void setModifiers(IRModifiers... modifiers);
	
	/**
	 * Remove the given modifiers from the specification.
	 *
	 * @param modifiers modifiers to be removed
	 */
	void clearModifiers(IRModifiers... modifiers);
	
	/**
	 * Query by modifiers. Check if has all the given modifiers already.
	 *
	 * @param modifiers properties to be checked
	 * @return true if has all the given modifiers set
	 */
	boolean checkModifiers(IRModifiers... modifiers);

	/**
	 * Get all the modifiers. MAY NOT BE NULL.
	 * @return a composed modifier set, which may be empty, but not null
	 */
	IRModifierSet getModifiers();
}
