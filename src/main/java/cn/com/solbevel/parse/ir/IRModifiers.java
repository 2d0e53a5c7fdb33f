package cn.com.solbevel.parse.ir;

/**
 * IR modifiers.
 */
public enum IRModifiers {
	/* MAINTAIN ALPHABETICAL ORDER */
	ABSTRACT,
	/**
	 * Ordinals follow declaration order, and IRModifierSet.compareTo orders sets by ordinal, so
	 * inserting constants changes that ordering.
	 */
	ANDROID,
	ANNOTATION,
	CONST,
	DYNAMIC,
	ENUM,
	ENVIRONMENT,
	EVENT,
	EXTERN, // C/C++ storage class specifier
	FINAL,
	INFERRED, // deduced from source code analysis
	INLINE,
	INTERFACE,  // by default classes are not interfaces
	LIBRARY, // Value here is externally modeled.
	MAP_REST_PARAM, // for rest params after normalization
	MODULE,
	NATIVE,
	PRIVATE,
	PROPERTY,
	PROTECTED,
	PUBLIC,
	REST_PARAM, // Compiler generated rest param
	SERIALIZABLE,
	STATIC,
	STRICTFP,
	SYNCHRONIZED,
	SYNTHETIC,
	TRANSIENT,
	UNION,
	VIRTUAL,
	VOLATILE,
	WEBSERVICE
}
