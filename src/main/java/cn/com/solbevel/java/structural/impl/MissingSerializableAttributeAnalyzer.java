/*
 * matchTypeMeta is a chain of early returns: a null, non-user-defined, anonymous-function or
 * delegate-derived type is rejected before the ISerializable and attribute tests are reached.
 */
package cn.com.solbevel.java.structural.impl;

import cn.com.solbevel.java.structural.StructuralMatch;
import cn.com.solbevel.scan.metadata.TypeMeta;

import java.util.regex.Pattern;

/**
 * Flags user-defined types that implement ISerializable, do not have the [Serializable]
 * attribute and do not extend System.Delegate or System.MulticastDelegate.
 */
public class MissingSerializableAttributeAnalyzer extends StructuralMatch {

	/**
	 * Covers both System.Delegate and System.MulticastDelegate through the optional group, with
	 * the dots escaped so they match only literal dots.
	 */
	private final Pattern DELEGATE = Pattern.compile("System\\.(Multicast)?Delegate");

	@Override
	public boolean matchTypeMeta(TypeMeta typeMeta) {
		if(typeMeta==null)
			return false;
		// Types whose canonical name contains $anonymousFunc are excluded along with all
		// non-user-defined types.
		if(!typeMeta.isUserDefined() || typeMeta.getCanonicalName().contains("$anonymousFunc"))
			return false;
		if(superTypeMetasMatches(typeMeta, DELEGATE))
			return false;
		if (superTypeMetasContains(typeMeta, "System.Runtime.Serialization.ISerializable")
				&&	!typeMetaAnnotationsContains(typeMeta, "System.SerializableAttribute"))
			return true;
		return false;
	}
	
	@Override
	public String getRuleID() {
		return "B9A5984F-52D3-4968-8943-2F11FE7B4A44";
	}

}
