/*
 * Represents a typedef symbol: an Element built from language, name, namespace and location that
 * also carries the Type it names, and reports its kind as TYPEDEF.
 */
package cn.com.solbevel.parse.meta.impl;

import cn.com.solbevel.parse.meta.SourceLocation;
import cn.com.solbevel.parse.meta.SymbolKind;
import cn.com.solbevel.parse.meta.TypeDefSymbol;
import cn.com.solbevel.parse.meta.TypeSymbol;
import cn.com.solbevel.scan.meta.Language;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class TypeDef extends Element implements Serializable, TypeDefSymbol {
	private Type type;

	private static final long serialVersionUID = -784475848510591516L;

	protected TypeDef(Language language, String simpleName,
			Namespace namespace, SourceLocation sourceLocation, Type type) {
		super(language, simpleName, namespace, sourceLocation);
		this.type = type;
	}

	public TypeSymbol getType() {
		return type;
	}

	public SymbolKind getSymbolKind() {
		return SymbolKind.TYPEDEF;
	}

	/**
	 * Handles only the type field declared in this class; the version it tests is inherited and is
	 * not read in this method.
	 */
	private void readObject(ObjectInputStream ostr) throws IOException,
			ClassNotFoundException {
		type = (Type) ostr.readObject();
		if (version == 1)
			return;
	}

	private void writeObject(ObjectOutputStream ostr) throws IOException {
		ostr.writeObject(type);
		if (version == 1)
			return;
	}
}
