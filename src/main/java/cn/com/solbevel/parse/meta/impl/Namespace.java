/*
 * Holds a namespace's name, source language and default flag, and serializes them by hand after a
 * leading version number.
 */
package cn.com.solbevel.parse.meta.impl;

import cn.com.solbevel.parse.meta.NamespaceSymbol;
import cn.com.solbevel.scan.meta.Language;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class Namespace implements NamespaceSymbol, Serializable {
	private static final long serialVersionUID = -2255757805992590314L;
	private String name;
	private boolean isDefault;
	private Language language;
	/**
	 * Copied from the shared format version at construction and replaced by the stored value on
	 * deserialization.
	 */
	private int version = MetaTableImpl.version;

	public Namespace(String name, Language language, boolean isDefault) {
		this.name = name;
		this.language = language;
		this.isDefault = isDefault;
	}

	public String getNamespaceName() {
		return name;
	}

	public boolean isDefault() {
		return isDefault;
	}

	public Language getSourceLanguage() {
		return language;
	}

	/**
	 * Reads version, name, default flag and language in the order writeObject writes them;
	 * changing one side without the other makes stored data unreadable.
	 */
	private void readObject(ObjectInputStream ostr) throws IOException,
			ClassNotFoundException {
		version = ostr.readInt();
		name = (String) ostr.readObject();
		isDefault = ostr.readBoolean();
		language = (Language) ostr.readObject();
		if (version == 1)
			return;
	}

	private void writeObject(ObjectOutputStream ostr) throws IOException {
		ostr.writeInt(version);
		ostr.writeObject(name);
		ostr.writeBoolean(isDefault);
		ostr.writeObject(language);
		if (version == 1)
			return;
	}
}
