package cn.com.solbevel.parse.ir;

/**
 * Information for the canonical declarations and constructs.
 * Objects that do not relate to concrete source code entities are represented by this type of object,
 * such as canonical declarations and synthesized functions.
 * 
 */
public class NoSourceInfo extends SourceInfo {
	/**
	 * All positions are zero and the file name is null. Only getLineStart is overridden to report
	 * -2.
	 */
	public NoSourceInfo() { super(0, 0, 0, 0,(String)null); }

	// -2 marks the absence of a real source line
	@Override public int getLineStart() {
		return -2;
	}
	
	/**
	 * Singleton object to reduce memory allocation.
	 */
	public static final NoSourceInfo CANON = new NoSourceInfo(); 
}
