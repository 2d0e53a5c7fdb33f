/*
 * Matches a symbol against string matchers for namespace, enclosing class and simple name. When
 * asked, it retries the namespace and class checks against every supertype of the symbol's
 * enclosing type.
 */
package cn.com.solbevel.java.rules;

import cn.com.solbevel.scan.meta.Symbol;
import cn.com.solbevel.scan.metadata.Namespace;
import cn.com.solbevel.scan.metadata.TypeMeta;

import java.io.Serializable;
import java.util.Iterator;

/**
 * Class that holds a concrete implementation of the matcher.
 **/
public class MemberMatcher implements Serializable {
	private StringMatcher namespace;
	private StringMatcher enclosingClass;
	private StringMatcher name;

	public MemberMatcher(StringMatcher namespace, StringMatcher enclosingClass, StringMatcher name) {
		this.namespace = namespace;
		this.enclosingClass = enclosingClass;
		this.name = name;
	}

	public String toString() {
		return "(" + namespace + ", " + enclosingClass + ", " + name + ")";
	}
	
	public boolean matches(Symbol fm) {
		return matches(fm, false);
	}
	
	public boolean matches(Symbol fm, boolean checkSupertypes) {
		// check name
		if (!(name instanceof StringMatcher.All) 
				&& !name.matches(fm.getSimpleName())) {
			return false;
		}
		// Falls back to the enclosing type's namespace; a null result matches any namespace in
		// NamespaceMatcher.
		Namespace ns = 
				fm.getNamespace() != null ? fm.getNamespace()
						: fm.getEnclosingType() != null ? fm.getEnclosingType().getNamespace() : null;
		// Top-level symbols get an empty class name, which a null class matcher accepts through
		// classMatch.
		String enclosingClassName = 
				fm.getEnclosingType() != null ?
						fm.getEnclosingType().getSimpleName() :
							"";

		//check namespace
		if (!NamespaceMatcher.matches(namespace, ns) ||
				!classMatch(enclosingClass, enclosingClassName)) {
			// check supertypes?
			if (!checkSupertypes || fm.getEnclosingType() == null) {
				return false;
			}
			// check against each supertype
			Iterator iterator = fm.getEnclosingType().getAllSupers().iterator();
			while (iterator.hasNext()) {
				TypeMeta cs = (TypeMeta) iterator.next();
				ns = cs.getNamespace();
				enclosingClassName = cs.getSimpleName();
				if (NamespaceMatcher.matches(namespace, ns) &&
						classMatch(enclosingClass, enclosingClassName)) {
					// class matched, so return true.
					return true;
				}
			}
			return false;
		}
		return true;
	}
	
	private static boolean classMatch(StringMatcher matcher, String value) {
		if (matcher != null) {
			return matcher.matches(value);
		} else {
			return value.isEmpty();
		}
	}
}
