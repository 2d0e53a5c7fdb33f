/*
 * Turns the modifier flags of a Modifiable IR element into a list of lowercase keyword strings.
 * The single method tests each IRModifiers flag in a fixed order and appends its word, so the list
 * order never depends on source order. Java members that have no access modifier also get a
 * leading "package" entry.
 */
package cn.com.solbevel.scan.analyzer.util;

import cn.com.solbevel.parse.ir.IRModifiers;
import cn.com.solbevel.parse.ir.Modifiable;
import cn.com.solbevel.scan.meta.Language;

import java.util.ArrayList;
import java.util.List;

public class NSTModifierUtil {

	/**
	 * Get strings for modifiers
	 */
	public static List<String> getStrings(Modifiable mod, Language language) {
		// A fresh list is built on every call. An element with no flags set yields an empty list,
		// unless the Java rule below adds "package".
		List<String> result = new ArrayList<String>();

		// Java has no keyword for default access, so a Java element lacking all three of public,
		// protected and private is tagged "package"; other languages get no such entry. For
		// example, a Java member flagged only static gives ["package", "static"].
		if (language.isJava() && 
				!mod.checkModifiers(IRModifiers.PUBLIC) &&
				!mod.checkModifiers(IRModifiers.PROTECTED) &&
				!mod.checkModifiers(IRModifiers.PRIVATE)) {
			result.add("package");
		}
		if (mod.checkModifiers(IRModifiers.PRIVATE))
			result.add("private");
		if (mod.checkModifiers(IRModifiers.PUBLIC))
			result.add("public");
		if (mod.checkModifiers(IRModifiers.PROTECTED))
			result.add("protected");
		if (mod.checkModifiers(IRModifiers.ABSTRACT))
			result.add("abstract");
		if (mod.checkModifiers(IRModifiers.FINAL))
			result.add("final");
		if (mod.checkModifiers(IRModifiers.STATIC))
			result.add("static");
		if (mod.checkModifiers(IRModifiers.STRICTFP))
			result.add("strictfp");
		if (mod.checkModifiers(IRModifiers.TRANSIENT))
			result.add("transient");
		if (mod.checkModifiers(IRModifiers.VOLATILE))
			result.add("volatile");
		if (mod.checkModifiers(IRModifiers.VIRTUAL))
			result.add("virtual");
		if (mod.checkModifiers(IRModifiers.CONST))
			result.add("const");
		if (mod.checkModifiers(IRModifiers.INTERFACE))
			result.add("interface");
		if (mod.checkModifiers(IRModifiers.INLINE))
			result.add("inline");
		if (mod.checkModifiers(IRModifiers.EXTERN))
			result.add("extern");
		if (mod.checkModifiers(IRModifiers.NATIVE))
			result.add("native");
		if (mod.checkModifiers(IRModifiers.UNION))
			result.add("union");
		if (mod.checkModifiers(IRModifiers.SYNCHRONIZED))
			result.add("synchronized");
		if (mod.checkModifiers(IRModifiers.WEBSERVICE))
			result.add("webservice");
		if (mod.checkModifiers(IRModifiers.SERIALIZABLE))
			result.add("serializable");
		if (mod.checkModifiers(IRModifiers.PROPERTY))
			result.add("property");
		if (mod.checkModifiers(IRModifiers.EVENT))
			result.add("event");
		if (mod.checkModifiers(IRModifiers.ANNOTATION))
			result.add("annotation");
		if (mod.checkModifiers(IRModifiers.SYNTHETIC))
			result.add("synthetic");
		if (mod.checkModifiers(IRModifiers.ENUM))
			result.add("enum");

		return result;
	}

}
