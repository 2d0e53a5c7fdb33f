package cn.com.solbevel.java.rules;

import cn.com.solbevel.scan.metadata.Namespace;

/**
 * Utility class for matching namespaces.
 **/
public class NamespaceMatcher {
	/**
	 * See if patternMatcher matches the namespace ns.
	 * @param patternMatcher The pattern to match against
	 * @param ns The namespace we'd like to test; null matches anything
	 * @return true if patternMatcher matches ns.
	 */
	public static boolean matches(
			StringMatcher patternMatcher, Namespace ns) {
		// A null namespace matches any pattern, including a null one.
		if (ns == null) {
			return true;
		}
		if (checkMatch(patternMatcher, ns.getNamespaceName())) {
			return true;
		}
		// special case: for C and C++, the empty string and std::
		// are also considered matches for one another.
		if (ns.getSourceLanguage().isC() 
				&& (("std").equals(ns.getNamespaceName()) 
						&& checkMatch(patternMatcher, "") ||
						(ns.isDefault() && checkMatch(patternMatcher, "std")))) {
			return true;
		}
		// special case: the default SQL or ABAP namespace matches anything
		if (patternMatcher == null &&
				(ns.getSourceLanguage().isSql() || ns.getSourceLanguage().isAbap())) {
			return true;
		}
		return false;
	}


	private static boolean checkMatch(StringMatcher patternMatcher, String value) {
		if (patternMatcher != null) {
			return patternMatcher.matches(value);
		} else {
			return value.isEmpty();
		}
	}
}
