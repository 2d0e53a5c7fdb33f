/*
 * Represents a variable or parameter symbol on top of Element, adding only the parameter flag and
 * reporting its kind as VARIABLE; no type is stored, so getType throws
 * UnsupportedOperationException.
 */
package cn.com.solbevel.parse.meta.impl;

import cn.com.solbevel.parse.meta.SourceLocation;
import cn.com.solbevel.parse.meta.SymbolKind;
import cn.com.solbevel.parse.meta.TypeSymbol;
import cn.com.solbevel.parse.meta.VariableSymbol;
import cn.com.solbevel.scan.meta.Language;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class Variable extends Element implements VariableSymbol {

	private boolean isParameter;

	private static final long serialVersionUID = 6528702824401950965L;

	Variable(Language language, String simpleName, Namespace namespace,
			SourceLocation sourceLocation, boolean isParameter) {
		super(language, simpleName, namespace, sourceLocation);
		this.isParameter = isParameter;
	}

	public boolean isParameter() {
		return isParameter;
	}

	public SymbolKind getSymbolKind() {
		return SymbolKind.VARIABLE;
	}

	public TypeSymbol getType() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Serializes just the parameter flag declared in this class, read and written as one boolean
	 * in the same position.
	 */
	private void readObject(ObjectInputStream ostr) throws IOException,
			ClassNotFoundException {
		isParameter = ostr.readBoolean();
		if (version == 1)
			return;
	}

	private void writeObject(ObjectOutputStream ostr) throws IOException {
		ostr.writeBoolean(isParameter);
		if (version == 1)
			return;
	}

}
