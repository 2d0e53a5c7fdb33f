package cn.com.solbevel.scan.util.collections;

import java.util.HashMap;
import java.util.Map;

/**
 * Class that maps strings to integer codes, and vice-versa.
 * 
 */
public class CodeMapping {
	private int offset;
	private String[] strings;
	private Map<String, Integer> codes;
	private String defString;
	private int defCode;

	/**
	 * Gives the mapping from strings to integer codes. Elements of
	 * <code>strings</code> that are <code>null</code> cannot be mapped to from
	 * codes, and codes that are too large or too small also return
	 * <code>defString</code>. <code>defString</code> must be <code>null</code>
	 * or one of the elements of <code>strings</code>. <code>defCode</code> must
	 * be outside the range of codes.
	 */
	public CodeMapping(int offset, String[] strings, String defString,
			int defCode) {
		this.offset = offset;
		// The array is held by reference. Later changes to its elements show in getString but not
		// in getCode, whose map is built only here.
		this.strings = strings;
		this.defString = defString;
		this.defCode = defCode;

		codes = new HashMap<String, Integer>();

		// strings[i] gets code offset + i. With offset 10 and {"a", null, "b"}: "a"→10, "b"→12,
		// and getString(11) returns null. For duplicate strings, the later index wins.
		for (int i = 0; i < strings.length; i++) {
			String s = strings[i];
			if (s != null)
				codes.put(s, offset + i);
		}
	}

	public String getString(int code) {
		int index = code - offset;
		if (index >= 0 && index < strings.length)
			return strings[index];
		return defString;
	}

	public int getCode(String string) {
		/*
		 * Anything that comes back from calls to the compiler should have been
		 * interned, but that is dubious to assume. Thus, test for equality of
		 * String mappings using String.equals().
		 */
		Integer code = codes.get(string);
		if (code != null)
			return code.intValue();
		return defCode;
	}
}
