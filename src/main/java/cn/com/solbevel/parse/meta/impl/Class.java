/*
 * Serializable class-or-interface symbol that keeps its member functions and direct supertypes on
 * top of Element's name, namespace, location and version. Fields, subclasses and the full set of
 * supers are not stored: their getters return new empty results, setFields drops its argument and
 * getType throws UnsupportedOperationException. Its readObject and writeObject carry isInterface,
 * functions and supers after Element's own data.
 */
package cn.com.solbevel.parse.meta.impl;

import cn.com.solbevel.parse.meta.ClassSymbol;
import cn.com.solbevel.parse.meta.FieldSymbol;
import cn.com.solbevel.parse.meta.SourceLocation;
import cn.com.solbevel.parse.meta.SymbolKind;
import cn.com.solbevel.parse.meta.TypeSymbol;
import cn.com.solbevel.scan.meta.Language;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedHashSet;
import java.util.Set;

public final class Class extends Element implements ClassSymbol {
	private boolean isInterface;
	private Function[] functions;
	private Class[] supers;
	private static final long serialVersionUID = -8319284598919636539L;

	public Class(Language language, String name, Namespace namespace, SourceLocation location, boolean isInterface, Function[] functions, Class[] supers) {
		super(language, name, namespace, location);

		this.isInterface = isInterface;
		this.functions = functions;
		// A null supers becomes an empty array, so a newly built Class returns an empty array
		// rather than null; setSupers and readObject store whatever they get.
		this.supers = supers == null ? new Class[0] : supers;
	}

	@Override
	public SymbolKind getSymbolKind() {
		return SymbolKind.TYPE;
	}

	@Override
	public boolean isInterface() {
		return isInterface;
	}

	@Override
	public Function[] getMemberFunctions() {
		return functions;
	}
	
	/**
	 * Stores the array as given, with no copy and no null check.
	 */
	public void setMemberFunctions(Function[] functions) {
		this.functions = functions;
	}

	@Override
	public Class[] getSuperClasses() {
		return supers;
	}

	@Override
	public Class[] getSubClasses() {
		return new Class[0];
	}
	
	public void setSupers(Class[] supers) {
		this.supers = supers;
	}

	@Override
	public FieldSymbol[] getFields() {
		return new FieldSymbol[0];
	}
	
	public void setFields(FieldSymbol[] fields) {
		
	}

	@Override
	public TypeSymbol getType() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Set<Class> getAllSupers() {
		return new LinkedHashSet<Class>();
	}
	
	/**
	 * Reads the three fields in the order writeObject writes them; Java serialization has already
	 * run Element's readObject, so version holds the stream value here.
	 */
	private void readObject(ObjectInputStream ostr) throws IOException, ClassNotFoundException {
		this.isInterface = ostr.readBoolean();
		this.functions = (Function[]) ostr.readObject();
		this.supers = (Class[]) ostr.readObject();
		
		// Every version ends here, so no further data is read for any version.
		if (this.version == 1) {
			return;
		}
	}
	
	/**
	 * Writes after Element's data; reordering or adding a field here must be matched in readObject
	 * or existing streams will no longer read.
	 */
	private void writeObject(ObjectOutputStream ostr) throws IOException {
		ostr.writeBoolean(this.isInterface);
		ostr.writeObject(this.functions);
		ostr.writeObject(this.supers);
		
		if (this.version == 1) {
			return;
		}
	}
}
