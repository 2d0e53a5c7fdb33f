/*
 * Describes a typedef symbol whose names come from strings given at construction and whose source
 * location, language and resolved Type are read lazily from an IRType. getType, getSourceLocation
 * and getSourceLanguage each call resolve first, which copies the three values from the IRType the
 * first time. The IRType field is transient, so serialization keeps only the values already
 * copied. Namespaces are always built for C++, and ordering compares class name first, then
 * canonical name.
 */
package cn.com.solbevel.scan.metadata;

import cn.com.solbevel.parse.ir.SourceInfo;
import cn.com.solbevel.parse.meta.SymbolKind;
import cn.com.solbevel.scan.ir.nodes.IRType;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.scan.meta.Symbol;
import cn.com.solbevel.util.Util;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

public class TypeDefMeta implements Symbol, Serializable {
	private final transient IRType nstType;

	private SourceInfo sourceInfo;
	private Language language;
	private Type type;

	private final String uniqueName;
	private final String simpleName;
	private final String namespace;

	public TypeDefMeta(final String uniqueName, final String namespace,
			final String namespaceLocalName, final IRType type) {
		assert type != null : "Bad typedef: " + uniqueName;
		this.uniqueName = uniqueName;
		this.namespace = namespace;
		this.simpleName = namespaceLocalName;
		nstType = type;
	}

	public IRType getNSTType() {
		return nstType;
	}

	public Type getType() {
		resolve();
		return type;
	}

	/**
	 * A null sourceInfo marks "not yet resolved"; if the IRType itself reports null source info,
	 * all three values are fetched again on every later call.
	 */
	public void resolve() { /* Delayed resolution */
		if (sourceInfo == null) {
			sourceInfo = nstType.getSourceInfo();
			language = nstType.getLanguage();
			type = nstType.getType();
		}
	}

	public SymbolKind getSymbolKind() {
		return SymbolKind.TYPEDEF;
	}

	public final String getUniqueName() {
		return uniqueName;
	}

	public String getSimpleName() {
		// With no namespace-local name the unique name is used instead.
		return simpleName != null ? simpleName : uniqueName;
	}

	public String getAltSimpleName() {
		return null;
	}

	public String getTrueSimpleName() {
		return getSimpleName();
	}

	public String getCanonicalName() {
		// Example: namespace "std" and simple name "size_t" give "std::size_t"; with no namespace
		// the simple name is returned as it is.
		return namespace != null ? namespace + "::" + simpleName : simpleName;
	}

	public String getAltCanonicalName() {
		return null;
	}

	public SourceInfo getSourceLocation() {
		resolve();
		return sourceInfo;
	}

	public Language getSourceLanguage() {
		resolve();
		return language;
	}

	public TypeMeta getEnclosingType() {
		return null;
	}

	public Namespace getNamespace() {
		if (namespace != null) {
			// The language is fixed to C++ here, independent of the language resolved from the
			// IRType.
			return Namespace.getNamespace(namespace, Language.CPP, null);
		} else {
			return Namespace.getDefaultNamespace(Language.CPP);
		}
	}

	public int compareTo(@NotNull final Object o) {
		if (this == o) {
			return 0;
		}

		int cmp;
		// Comparing class names first ensures the cast below is only reached when the other object
		// is of this same class.
		if ((cmp = Util.compare(getClass().getName(), o.getClass().getName(),
				1)) != 0) {
			return cmp;
		}

		if ((cmp = Util.compare(getCanonicalName(),
				((TypeDefMeta) o).getCanonicalName(),
				1)) != 0) {
			return cmp;
		}

		return 0;
	}
}
