/*
 * Builds a function symbol for a name with no known definition: it returns int, takes no parameter
 * types, and lives in the given language's default namespace.
 */
package cn.com.solbevel.scan.metadata;

import cn.com.solbevel.parse.ir.IRModifierSet;
import cn.com.solbevel.parse.ir.PrimitiveType;
import cn.com.solbevel.scan.meta.Language;

import java.util.HashSet;
import java.util.Set;

public class UnknownFunMeta extends FunMeta {
	public UnknownFunMeta(final String name, final Language sourceLanguage) {
		super(name, name, Namespace.getDefaultNamespace(sourceLanguage), Type
				.get(PrimitiveType.INT), null, new Type[0], IRModifierSet.EMPTY,
				true, null, null);
	}

	@Override
	public Set<FunMeta> getCallers() {
		return EMPTY_SET;
	}

	/**
	 * Callers are discarded, so getCallers stays empty.
	 */
	public void addCaller(final FunMeta caller) {
	}

	private static final Set<FunMeta> EMPTY_SET = new HashSet<FunMeta>();
}
