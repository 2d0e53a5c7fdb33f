package cn.com.solbevel.scan.meta;

import cn.com.solbevel.parse.ir.SourceLocation;
import cn.com.solbevel.parse.meta.SymbolKind;
import cn.com.solbevel.scan.metadata.Namespace;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;

import java.io.Serializable;

/**
 * Base type for all objects which can be added to a {@link Namespace} (NST)
 */
public interface Symbol extends Serializable, Comparable<Object> {

	/**
	 * @return a string representing the kind of this object (VARIABLE, FUNCTION,
	 *         etc.)
	 */
	public SymbolKind getSymbolKind();

	/**
	 * @return the non-canonicalized name of this function, e.g., "StartProcess",
	 *         "SIZEOF"
	 */
	public String getSimpleName();

	/**
	 * AbstractStorageMeta returns getSimpleName() unchanged here.
	 */
	public String getTrueSimpleName();

	public String getAltSimpleName();

	/**
	 * @return a name for the function which can be used as a key in NameTable. This
	 *         name must be unique within the function map but should not be
	 *         "used directly" for other purposes. Implementers generally
	 *         canonicalize the simple name for use in the function map.
	 */
	public String getCanonicalName();

	/**
	 * @return alternative canonical key for retrieval of symbol meta
	 */
	public String getAltCanonicalName();

	/**
	 * @return a SourceLocation object describing the source origins of this symbol
	 */
	public SourceLocation getSourceLocation();

	/**
	 * @return Language of the source code where this symbol first occurs.
	 */
	public Language getSourceLanguage();

	/**
	 * Type of the symbol itself. For a type-valued symbol the enclosing type is given by
	 * getEnclosingType instead.
	 */
	public Type getType();

	/**
	 * Functions not declared inside a type return null here. BackEndNameTable relies on that null
	 * to pick out C file-static functions.
	 */
	TypeMeta getEnclosingType();

	/**
	 * This method looks up and returns the Namespace of the current Symbol.
	 */
	public Namespace getNamespace();
}
