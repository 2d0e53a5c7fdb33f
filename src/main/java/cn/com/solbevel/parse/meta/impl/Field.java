/*
 * Field symbol that adds nothing to Element: it reports FIELD, throws
 * UnsupportedOperationException from getType, and its readObject and writeObject move no data of
 * their own, so a field's serialized form is Element's alone.
 */
package cn.com.solbevel.parse.meta.impl;

import cn.com.solbevel.parse.meta.FieldSymbol;
import cn.com.solbevel.parse.meta.SourceLocation;
import cn.com.solbevel.parse.meta.SymbolKind;
import cn.com.solbevel.parse.meta.TypeSymbol;
import cn.com.solbevel.scan.meta.Language;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class Field extends Element implements FieldSymbol {
	private static final long serialVersionUID = 3979724015377162461L;

	/**
	 * Package-private, so only code in this package builds fields.
	 */
	Field(Language language, String name, Namespace namespace, SourceLocation location) {
		super(language, name, namespace, location);
	}

	@Override
	public SymbolKind getSymbolKind() {
		return SymbolKind.FIELD;
	}

	@Override
	public TypeSymbol getType() {
		throw new UnsupportedOperationException();
	}
	
	private void readObject(ObjectInputStream ostr) throws IOException, ClassNotFoundException {
		if (this.version == 1) {
			return;
		}
	}
	
	private void writeObject(ObjectOutputStream ostr) throws IOException {
		if (this.version == 1) {
			return;
		}
	}
}
