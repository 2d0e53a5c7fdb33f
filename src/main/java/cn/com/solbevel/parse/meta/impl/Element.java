/*
 * Base of the serializable symbols, holding language, simple name, namespace, location, modifier
 * bits, enclosing type, an index and a format version. Canonical names join the namespace name and
 * simple name with a dot. Equality and hashing use only the runtime class, language and canonical
 * name. The custom readObject and writeObject put the version first and then each field in a fixed
 * order, and subclasses append their own data after it.
 */
package cn.com.solbevel.parse.meta.impl;

import cn.com.solbevel.parse.meta.ClassSymbol;
import cn.com.solbevel.parse.meta.NamespaceSymbol;
import cn.com.solbevel.parse.meta.SourceLocation;
import cn.com.solbevel.parse.meta.Symbol;
import cn.com.solbevel.scan.meta.Language;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public abstract class Element implements Serializable, Symbol {
	private Language language;
	private String simpleName;
	private Namespace namespace;
	private SourceLocation sourceLocation;
	private long modifiers;
	private ClassSymbol enclosingType;
	/**
	 * Stays -1 until setIndex assigns a value; it is package-visible and kept through
	 * serialization.
	 */
	int index = -1;
	/**
	 * Set from MetaTableImpl.version when built and replaced by the stream's value when read.
	 */
	protected int version = MetaTableImpl.version; // 用于实现对minor change的兼容
	
	private static final long serialVersionUID = 2311695199251316343L;

	protected Element(Language language, String simpleName, Namespace ns, SourceLocation location) {
		this.language = language;
		// Interning makes equal names share one String instance; a null name throws
		// NullPointerException here, and names read back from a stream are not interned.
		this.simpleName = simpleName.intern();
		this.namespace = ns;
		this.sourceLocation = location;
	}

	public Language getSourceLanguage() {
		return this.language;
	}

	@Override
	public String getSimpleName() {
		return this.simpleName;
	}
	
	@Override
	public NamespaceSymbol getNamespace() {
		return this.namespace;
	}

	@Override
	public String getCanonicalName() {
		// A null or empty namespace name leaves just the simple name; for example namespace a.b
		// with name C gives a.b.C, and no namespace gives C.
		return this.namespace == null || this.namespace.getNamespaceName().equals("") ? this.simpleName : this.namespace.getNamespaceName() + "." + this.simpleName;
	}

	@Override
	public SourceLocation getSourceLocation() {
		return this.sourceLocation;
	}

	public long getModifiers() {
		return this.modifiers;
	}
	
	@Override
	public String toString() {
		return this.getCanonicalName() + " at: " + this.getSourceLocation();
	}

	@Override
	public ClassSymbol getEnclosingType() {
		return this.enclosingType;
	}

	public boolean checkModifiers(long mod) {
		// True only when every bit of mod is set: mod 0 always passes, and mod 0x3 needs both low
		// bits.
		if ((this.modifiers & mod) == mod)
			return true;

		return false;
	}
	
	/**
	 * Reads in exactly the order writeObject writes, starting with version; subclass readObject
	 * methods run after this one and can test version.
	 */
	private void readObject(ObjectInputStream ostr) throws IOException, ClassNotFoundException {
		this.version = ostr.readInt();
		
		this.language = (Language) ostr.readObject();
		this.simpleName = (String) ostr.readObject();
		this.namespace = (Namespace) ostr.readObject();
		this.sourceLocation = (SourceLocation) ostr.readObject();
		this.modifiers = ostr.readLong();
		this.enclosingType = (ClassSymbol) ostr.readObject();
		this.index = ostr.readInt();
		
		// Every version ends here, so nothing further is read.
		if (this.version == 1) {
			return;
		}
	}
	
	private void writeObject(ObjectOutputStream ostr) throws IOException {
		// The version goes first so a reader knows the format before any field.
		ostr.writeInt(this.version);
		
		ostr.writeObject(this.language);
		ostr.writeObject(this.simpleName);
		ostr.writeObject(this.namespace);
		ostr.writeObject(this.sourceLocation);
		ostr.writeLong(this.modifiers);
		ostr.writeObject(this.enclosingType);
		ostr.writeInt(this.index);
		
		if (this.version == 1) {
			return;
		}
	}
	
	@Override
	public boolean equals(Object obj) {
		// Comparing getClass keeps a Function and a Class with the same name unequal and keeps
		// equals symmetric across subclasses.
		if (obj == null || obj.getClass() != this.getClass()) {
			return false;
		}
		
		Element e = (Element) obj;
		
		// Language is compared with ==; location, modifiers and index play no part, so same-named
		// symbols at different places are equal.
		if (e.language == this.language && e.getCanonicalName().equals(this.getCanonicalName())) {
			return true;
		}
		
		return false;
	}
	
	@Override
	public int hashCode() {
		// Built from the same language and canonical name as equals, so equal elements hash alike;
		// a null language throws NullPointerException here.
		return this.language.hashCode() + 29 * this.getCanonicalName().hashCode();
	}
	
	@Override
	public void setIndex(int index) {
		this.index = index;
	}
}
