/*
 * Wraps a type's display text, which also serves as its string form, and serializes it by hand
 * after a version number.
 */
package cn.com.solbevel.parse.meta.impl;

import cn.com.solbevel.parse.meta.ClassSymbol;
import cn.com.solbevel.parse.meta.TypeSymbol;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class Type implements TypeSymbol, Serializable {
	private static final long serialVersionUID = 6181470717427607057L;
	private String displayString;
	private int version = MetaTableImpl.version;

	public Type(String displayString) {
		this.displayString = displayString;
	}

	/**
	 * Always throws UnsupportedOperationException; no class symbol is kept here.
	 */
	public ClassSymbol getClassSymbol() {
		throw new UnsupportedOperationException();
	}

	public String getDisplayString() {
		return displayString;
	}

	@Override
	public String toString() {
		return displayString;
	}

	/**
	 * Reads the version and then the display string, matching writeObject.
	 */
	private void readObject(ObjectInputStream ostr) throws IOException,
			ClassNotFoundException {
		version = ostr.readInt();
		displayString = (String) ostr.readObject();
		if (version == 1)
			return;
	}

	private void writeObject(ObjectOutputStream ostr) throws IOException {
		ostr.writeInt(version);
		ostr.writeObject(displayString);
		if (version == 1)
			return;
	}
}
