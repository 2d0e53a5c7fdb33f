/*
 * Combines several identifiers with a logical OR: matches tries each in list order and stops at
 * the first that accepts the function, returning false for an empty list. compareTo orders by
 * class name, then by the identifier lists.
 */
package cn.com.solbevel.java.rules;

import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.util.Util;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class IdentifierMux implements Identifier {

	private List<Identifier> ids;

	public IdentifierMux(List<Identifier> ids) {
		this.ids = Collections.unmodifiableList(ids);
	}

	@Override
	public boolean matches(FunMeta function) {
		for (Identifier id : ids)
			if (id.matches(function))
				return true;

		return false;
	}

	@Override
	public int compareTo(@NotNull Identifier o) {
		if (this == o)
			return 0;
		
		int cmp;
		if((cmp = Util.compare(getClass().getName(), o.getClass().getName(), 1)) != 0)
			return cmp;
		
		final IdentifierMux imo = (IdentifierMux)o;
		if((cmp = Util.compare(ids, imo.ids, 1, true)) != 0)
			return cmp;
		
		return 0;
	}

	public List<Identifier> getIds() {
		return ids;
	}

	public void setIds(List<Identifier> ids) {
		// Unlike the constructor, stores the list without an unmodifiable wrapper.
		this.ids = ids;
	}
}
