/*
 * Serializable function symbol carrying static, covered, used and varargs flags, its matched
 * rules, its enclosing class and its return and parameter types. The enclosing class, return type
 * and parameter types are not constructor arguments; setEnclosingType, setReturnType and
 * setParamTypes fill them in afterwards, and toString and isConstructor read them. Parameter names
 * and exceptions throw UnsupportedOperationException, while generic and super functions come back
 * as new empty results.
 */
package cn.com.solbevel.parse.meta.impl;

import cn.com.solbevel.parse.meta.ClassSymbol;
import cn.com.solbevel.parse.meta.FunctionSymbol;
import cn.com.solbevel.parse.meta.Rule;
import cn.com.solbevel.parse.meta.SourceLocation;
import cn.com.solbevel.parse.meta.SymbolKind;
import cn.com.solbevel.parse.meta.TypeSymbol;
import cn.com.solbevel.scan.meta.Language;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;

public final class Function extends Element implements FunctionSymbol {
	private boolean isStatic;
	private boolean isCovered;
	private Collection<Rule> matchedRules;
	private boolean isUsed;
	private boolean isVarArg;

	/**
	 * getEnclosingType is overridden to read this field rather than Element's enclosingType.
	 */
	private Class enclosingClass;
	private Type returnType;
	private Type[] paramTypes;
	private static final long serialVersionUID = 2761721360566209602L;

	/**
	 * matchedRules is stored as given, without a copy, so getMatchedRules returns the caller's own
	 * collection.
	 */
	public Function(Language language, String simpleName, Namespace namespace, SourceLocation location,
			boolean isStatic, boolean isCovered, Collection<Rule> matchedRules, boolean isUsed, boolean isVarArg) {
		super(language, simpleName, namespace, location);

		this.isStatic = isStatic;
		this.isCovered = isCovered;
		this.matchedRules = matchedRules;
		this.isUsed = isUsed;
		this.isVarArg = isVarArg;
	}
	
	@Override
	public boolean isCovered() {
		return this.isCovered;
	}
	
	@Override
	public Collection<Rule> getMatchedRules() {
		return this.matchedRules;
	}
	
	public boolean isStatic() {
		return this.isStatic;
	}
	
	@Override
	public boolean isUsed() {
		return this.isUsed;
	}

	/**
	 * Until this runs, isConstructor returns false and toString prints the simple name without an
	 * owning class.
	 */
	public void setEnclosingType(Class enclosingType) {
		this.enclosingClass = enclosingType;
	}

	@Override
	public ClassSymbol getEnclosingType() {
		return this.enclosingClass;
	}

	@Override
	public String toString() {
		// Starts with "ret Owner.name(", or "ret name(" with no enclosing class; a null returnType
		// prints as "null".
		StringBuffer sb = new StringBuffer(this.returnType + " " + (this.enclosingClass == null ? this.getSimpleName()
				: (this.enclosingClass.getCanonicalName() + "." + this.getSimpleName()))
				+ "(");

		// JavaScript functions and empty parameter lists print no parameters; because of the
		// short-circuit, a null paramTypes throws NullPointerException here only for other
		// languages.
		if (this.getSourceLanguage() == Language.JAVASCRIPT || this.paramTypes.length <= 0) {
			
		} else {
			for (Type p : this.paramTypes) {
				sb.append(p + ", ");
			}

			// Drops the final ", "; for example types int and String build "int, String, ", which
			// is cut to "int, String".
			sb.setLength(sb.length() - 2);
		}

		sb.append(") at: " + this.getSourceLocation());

		return sb.toString();
	}

	@Override
	public SymbolKind getSymbolKind() {
		return SymbolKind.FUNCTION;
	}

	public void setReturnType(Type returnType) {
		this.returnType = returnType;
	}

	public void setParamTypes(Type[] paramTypes) {
		this.paramTypes = paramTypes;
	}

	@Override
	public TypeSymbol getType() {
		// A function's type is its return type, so this is null until setReturnType runs.
		return this.getReturnType();
	}

	@Override
	public TypeSymbol getReturnType() {
		return this.returnType;
	}

	@Override
	public Type[] getParameterTypes() {
		return this.paramTypes;
	}

	@Override
	public String[] getParameterNames() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isVarArg() {
		return this.isVarArg;
	}

	@Override
	public TypeSymbol[] getExceptions() {
		throw new UnsupportedOperationException();
	}

	@Override
	public FunctionSymbol[] getGenericFunctions() {
		return new FunctionSymbol[0];
	}

	@Override
	public Collection<? extends FunctionSymbol> getSuperFunctions() {
		return new ArrayList<FunctionSymbol>();
	}

	@Override
	public boolean isConstructor() {
		// A constructor is a function whose simple name equals its enclosing class's simple name:
		// Foo in class Foo is one, bar in Foo is not, and without an enclosing class none is.
		if (this.getEnclosingType() == null)
			return false;

		return this.getSimpleName().equals(this.getEnclosingType().getSimpleName());
	}
	
	/**
	 * Reads the eight fields in writeObject's order; Element's readObject has already run, so
	 * version holds the stream value.
	 */
	private void readObject(ObjectInputStream ostr) throws IOException, ClassNotFoundException {
		this.isStatic = ostr.readBoolean();
		this.isCovered = ostr.readBoolean();
		this.matchedRules = (Collection<Rule>) ostr.readObject();
		this.isUsed = ostr.readBoolean();
		this.isVarArg = ostr.readBoolean();
		this.enclosingClass = (Class) ostr.readObject();
		this.returnType = (Type) ostr.readObject();
		this.paramTypes = (Type[]) ostr.readObject();
		
		// Every version ends here, so no extra data is read.
		if (this.version == 1) {
			return;
		}
	}
	
	/**
	 * Writes after Element's data in the order readObject expects; inserting or reordering a field
	 * changes the stream format and breaks reading of existing streams.
	 */
	private void writeObject(ObjectOutputStream ostr) throws IOException {
		ostr.writeBoolean(this.isStatic);
		ostr.writeBoolean(this.isCovered);
		ostr.writeObject(this.matchedRules);
		ostr.writeBoolean(this.isUsed);
		ostr.writeBoolean(this.isVarArg);
		// Writing the enclosing class also writes its functions, which may refer back to this one;
		// Java serialization writes each object once and uses back-references for such cycles.
		ostr.writeObject(this.enclosingClass);
		ostr.writeObject(this.returnType);
		ostr.writeObject(this.paramTypes);
		
		if (this.version == 1) {
			return;
		}
	}
}
