package cn.com.solbevel.scan.metadata;

import cn.com.solbevel.java.cache.HandleSerializerJSONType;
import cn.com.solbevel.messaging.MessageManager;
import cn.com.solbevel.parse.ir.IRModifierSet;
import cn.com.solbevel.parse.ir.IRModifiers;
import cn.com.solbevel.parse.ir.Modifiable;
import cn.com.solbevel.parse.ir.SourceInfo;
import cn.com.solbevel.parse.meta.SymbolKind;
import cn.com.solbevel.scan.analyzer.constants.IntegerConstant;
import cn.com.solbevel.scan.backend.BackEnd;
import cn.com.solbevel.scan.ir.nodes.IRClassDecl;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.nodes.IRType;
import cn.com.solbevel.scan.ir.nodes.IRTypeParameter;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;
import cn.com.solbevel.scan.ir.util.memory.IRRef;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.scan.meta.Symbol;
import cn.com.solbevel.scan.metadata.annotations.Annotation;
import cn.com.solbevel.scan.model.Parameter;
import cn.com.solbevel.scan.util.Timer;
import cn.com.solbevel.scan.util.collections.TightMap;
import cn.com.solbevel.scan.util.serialization.Handle;
import cn.com.solbevel.scan.util.serialization.NameTableDataHandle;
import cn.com.solbevel.util.SKYFile;
import cn.com.solbevel.util.Util;
import cn.com.solbevel.util.fset.FHashMap;
import cn.com.solbevel.util.fset.FHashSet;
import cn.com.solbevel.util.fset.FList;
import cn.com.solbevel.util.fset.FMap;
import cn.com.solbevel.util.fset.FSet;
import cn.com.solbevel.util.fset.FTreeList;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@HandleSerializerJSONType
public class FunMeta implements Modifiable, Symbol, Annotatable, NameTableData {


	public String getClassName() {
		return this.className;
	}
	
	public boolean isLibrary() {
		return modifiers.contains(IRModifiers.LIBRARY);
	}
	/**
	 * Creates a <code>FunMeta</code> (for an NST-derived function), in which
	 *  the enclosing Type is <i>known</i>.
	 *
	 * @param enclosingType The type that contains the function, or
	 *   <code>null</code> if the function is global.
	 * @param uniqueName Unique name
	 * @param name Simple name
	 * @param returnType Return type
	 * @param parameterNames Formal names of function parameters
	 * @param parameterTypes Types of function parameters
	 * @param modifiers Modifiers; see {@link IRModifiers}
	 * @param sourceLocation Location information
	 */
	public FunMeta(TypeMeta enclosingType,
	               String uniqueName,
				   String name,
				   Type returnType,
				   List<String> parameterNames,
				   Type[] parameterTypes,
				   IRModifierSet modifiers,
                   boolean isVarArg,
				   SourceInfo sourceLocation, SKYFile sourceFile
	               ) {
		this(enclosingType, null, uniqueName, name, returnType, parameterNames,
		        parameterTypes, modifiers, isVarArg, sourceLocation, sourceFile );
	}

	/**
	 * Creates a <code>FunMeta</code> without an enclosing type.
	 *
	 * @param uniqueName
	 * @param simpleName
	 * @param namespace Namespace or <code>null</code> if language does not have namespaces.
	 * @param returnType
	 * @param parameterNames
	 * @param parameterTypes
	 * @param modifiers
	 * @param isVarArg
	 * @param sourceLocation
	 * @param sourceFile
	 */
	public FunMeta(String uniqueName,
	               String simpleName,
	               Namespace namespace,
				   Type returnType,
				   List<String> parameterNames,
				   Type[] parameterTypes,
				   IRModifierSet modifiers,
                   boolean isVarArg,
				   SourceInfo sourceLocation, SKYFile sourceFile
	               ) {
		this(null, namespace, uniqueName, simpleName, returnType,
				parameterNames, parameterTypes, modifiers, isVarArg, sourceLocation, sourceFile );
	}

	private FunMeta(TypeMeta enclosingType,
	               Namespace namespace,
	               String uniqueName,
	                @NotNull String simpleName,
				   Type returnType,
				   List<String> parameterNames,
				   Type[] parameterTypes,
				   IRModifierSet modifiers,
                   boolean isVarArg,
				   SourceInfo sourceLocation,
				   SKYFile sourceFile ) {
		Timer.registerObject(this, "FunMeta");
		assert (uniqueName != null && simpleName != null && returnType != null && parameterTypes != null);
		// One of the two must be non-null, because the language is taken from the enclosing type,
		// or else from the namespace.
		assert (namespace != null || enclosingType != null);
		for (Type paramType : parameterTypes) {
            assert (paramType != null);
        }
		this.uniqueName = uniqueName;
		this.simpleName = simpleName;
		this.returnType = returnType;
		// No generic information exists on this path, so the generic return and parameter types
		// equal the raw ones.
		this.returnTypeGeneric = returnType;
		this.parameterNames = parameterNames;
		this.parameterTypes = parameterTypes;
		this.parameterTypesGeneric = new FTreeList<Type>(parameterTypes);
		this.enclosingType = enclosingType;
		this.namespace = namespace;
		this.language = (enclosingType != null) ? enclosingType.getSourceLanguage() : namespace.getSourceLanguage();
		this.modifiers = modifiers;
		this.sourceFile = sourceFile;
		// A location that is not real is dropped, leaving null. setSourceLocation and setNSTRef
		// follow the same rule.
		if (sourceLocation != null && sourceLocation.isReal())
			this.sourceLocation = sourceLocation;
		
		this.minArgCount = parameterTypes.length;
		this.isVarArg = isVarArg;
		// Varargs functions accept any number of arguments. This path has no defaults, so the
		// minimum is the full parameter count.
		this.maxArgCount = this.isVarArg ? Integer.MAX_VALUE : parameterTypes.length;
		this.restMapParameterIndex = -1;
		this.restParameterIndex = -1;
		
		if (this.language.isPython()) {
			assert (this.simpleName != null);
			// Strips the 8-character "~python~" prefix, e.g. "~python~foo" gives "foo". Other
			// names go through externalizePythonFileFunction.
			if (this.simpleName.startsWith("~python~"))
				this.altSimpleName = this.simpleName.substring(8);
			else
				this.altSimpleName = externalizePythonFileFunction(this.simpleName);
		}
	}

	/**
	 * Creates a <code>FunMeta</code> from a <code>IRFunDecl</code>
	 * @param fd
	 */
	public FunMeta(IRFunDecl fd) {
		Timer.registerObject(this, "FunMeta");
		this.language = fd.getLanguage();
		String simpleName = fd.getName();
		this.uniqueName = fd.getUniqueName();
		this.modifiers = fd.getModifiers();
		this.returnType = fd.getReturnType().getType(false);
		this.returnTypeGeneric = fd.getReturnType().getType(true);
		if (fd.getParent() instanceof IRClassDecl)
			this.enclosingType = NameTable.getBACKEND().getType(((IRClassDecl)fd.getParent()).getName(), this.language);
		else
			this.enclosingType = null;
	
		// clean up initializers
		if ((this.enclosingType != null) && (fd.getLanguage().isJava() || fd.getLanguage().isDotnet())) {
			// Java and .NET initializers arrive as "init^" and "clinit^". Renaming them to the
			// type's true simple name and "<static>" is what lets isConstructor and isInitializer
			// recognise them. Other languages keep the raw names, which is why isConstructor
			// checks "init^" for JavaScript.
			if (simpleName.equals("init^"))
				simpleName = this.enclosingType.getTrueSimpleName(); 
			else if (simpleName.equals("clinit^"))
				simpleName = "<static>";
		}
		this.simpleName = simpleName;
		if (this.language.isXamarin())
			this.altSimpleName = fd.getAltName();
		
		if (this.language.isPython()) {
			assert (this.simpleName != null);
			if (this.simpleName.startsWith("~python~"))
				this.altSimpleName = this.simpleName.substring(8);
			else
				this.altSimpleName = externalizePythonFileFunction(this.simpleName);
		}
		
		String nsName = fd.getNamespace();
		if (nsName != null)
			this.namespace = Namespace.getNamespace(nsName, language);
		else
			this.namespace = Namespace.getDefaultNamespace(language);

		// class name for Ruby:
		if (language.isRuby())
			this.className = fd.getClassName();
		else
			this.className = null;
		
		// If there is a class name, get the enclosing type from it. A function may have both
		// a class name and a namespace; in this case the class name has to be mangled with
		// the namespace name to match the type name.
		if (this.className != null && !this.className.isEmpty()) {
			String qualifiedName = this.className;
			if (nsName != null && !nsName.isEmpty())
				qualifiedName = nsName.replaceAll("\\.", "_") + "_" + this.className;
		
			// For Ruby this replaces any type found from the parent class declaration above, and
			// setEnclosingType then refuses to change it.
			this.enclosingType = NameTable.getBACKEND().getType(qualifiedName, this.language);
		}
		
		if (fd.getBody() != null) {
			this.nstref = IRNode.getRef(fd);
			this.bodyLocation = fd.getBody().getSourceInfo();
			this.language = fd.getLanguage();
		}
		this.sourceFile = fd.getCompilationUnit().getSourceFile();
		
		if (fd.getSourceInfo().isReal()) {
			this.sourceLocation = fd.getSourceInfo();
		}

		List<IRType> excps = fd.getExceptions();
		if (!excps.isEmpty()) {
			exceptions = new Type[excps.size()];
			for (int i = 0; i < excps.size(); i++)
				exceptions[i] = excps.get(i).getType();
		}

		overrides = fd.getOverrides();

		List<IRVarDecl> params = fd.getParamList();
		this.parameterNames = Lists.newArrayList();
		this.parameterTypes = new Type[params.size()];
		parameterTypesGeneric = FTreeList.emptyList();
		
		boolean anyRest = false;
		int mapParamIndex = -1;
		int restParamIndex = -1;

		int minArgs = params.size();
		boolean anyOpt = false;
		boolean foundNamedParam = false;
		
		for (int i = 0; i < params.size(); i++) {
			IRVarDecl param = params.get(i);
			final IRType paramType = param.getNSTType();
			this.parameterTypes[i] = paramType.getType(false);
			// withLast returns the list that is kept, so the generic types accumulate in parameter
			// order.
			this.parameterTypesGeneric = this.parameterTypesGeneric.withLast(paramType.getType(true));
			String name = param.getName();
			this.parameterNames.add(name);
			if (name != null) {
				foundNamedParam = true;
			}
			
			// Once a parameter with a default has been seen, each later parameter without one
			// reports error 1394, except in JavaScript.
			if (anyOpt && (param.getInit() == null) && !language.isJavaScript()) {
				MessageManager.error(1394,
						new Object[] { param.getSourceInfo() });
			}
			
			if (!anyOpt) {
				if (param.getInit() != null) {
					// minArgCount is the index of the first parameter with an initializer.
					// Example: (a, b, c=1, d=2) gives 2, while maxArgCount stays 4 unless the
					// function is varargs.
					minArgs = i;
					anyOpt = true;
				}
			}
			
			// if the parameter is a *rest argument or **map type, then add this to the param info.
			if (param.checkModifiers(IRModifiers.REST_PARAM)) {
				// The recorded index is the last rest or map-rest parameter found. Either kind
				// makes the function varargs below.
				anyRest = true;
				restParamIndex = i;
			} else if (param.checkModifiers(IRModifiers.MAP_REST_PARAM)) {
				anyRest = true;
				mapParamIndex = i;
			} else {
				// A plain parameter after a map-rest parameter reports error 1394, but only when
				// that map-rest index is above 0.
				if (mapParamIndex > 0)
					MessageManager.error(1394,
							new Object[] { param.getSourceInfo() });
			}
		}

		// If we didn't find any named parameters, then clear the name list.
		if (!foundNamedParam)
			this.parameterNames = null;
		
		if (!anyOpt)
			minArgs = params.size();
		this.minArgCount = minArgs;
		
		// Any rest parameter makes the function varargs even if the declaration is not, and then
		// maxArgCount is unbounded.
		isVarArg = fd.isVarArg() || anyRest;
		maxArgCount = isVarArg ? Integer.MAX_VALUE : parameterTypes.length;
		this.restMapParameterIndex = mapParamIndex;
		this.restParameterIndex = restParamIndex;
		
        for (IRTypeParameter typeParam : fd.getTypeParameters()) {
            // Each type variable is keyed to this declaration's IR reference, and its upper bound
            // is stored under that variable.
            Type.TypeVar typeVar = Type.getTypeVar(typeParam.getName(), IRNode.getRef(fd));
            typeParameters = typeParameters.withLast(typeVar);
            typeParameterUpperBounds = typeParameterUpperBounds.with(typeVar, typeParam.getUpperBound());
        }
	}

	/**
	 * Only names ending in "~file~function" change, e.g. "mod~file~function" gives "import_mod".
	 * Every other name is returned unchanged.
	 */
	private static String externalizePythonFileFunction(String funname) {
		final String suffix = "~file~function";
		String result = funname;

		if (funname.endsWith(suffix)) {
			result = "import_" + funname.substring(0, funname.length() - suffix.length());
		}
		return result;
	}
	
	/**
	 * Specifies that this function is an (API) model function--a built-in model function, or a user-written
	 * function specification in the secspec.
	 */
	public void setModelFunction() {
		modelFunction = true;
	}
	public boolean isModelFunction() {
		return modelFunction;
	}

	
	public void setExceptions(Type[] excps) {
		this.exceptions = excps;
	}
	public Type[] getExceptions() {
		return this.exceptions;
	}

	public List<String> getOverrides() {
		return overrides;
	}

	public void setOverrides(List<String> overrides) {
		this.overrides = overrides;
	}

	
	@Override
	public Language getSourceLanguage() {
		return this.language;
	}
	
	///
	/// Modifer methods
	///
	public boolean isPublic() {
		return checkModifiers(IRModifiers.PUBLIC);
	}
	public boolean isStatic() {
		// Functions without an enclosing type count as static and final, which makes them
		// non-overridable.
		if (enclosingType == null || checkModifiers(IRModifiers.STATIC))
			return true;
		return false;
	}
	public boolean isFinal() {
		if (enclosingType == null || checkModifiers(IRModifiers.FINAL))
			return true;
		return false;
	}
	public boolean isAbstract()
	{
		return checkModifiers(IRModifiers.ABSTRACT);
	}

	public boolean isSynthetic() {
		return checkModifiers(IRModifiers.SYNTHETIC);
	}

	/**
	 * Returns true if this method is overridable--essentially, if it is non-static, and it's
	 * not a constructor/initializer.
	 * @return
	 */
	public boolean isOverridable() {
		if (isStatic())
            return false;
        return !isConstructor();
    }

	public boolean isInferred() {
		return checkModifiers(IRModifiers.INFERRED);
	}
	
	/**
	 * Returns true is this function is a constructor.
	 * @return
	 */
	public boolean isConstructor() {
		TypeMeta tm = getEnclosingType();
		if (tm == null)
			return false;
		Language sl = tm.getSourceLanguage();
		// For Java, .NET and C the name must equal the type's true simple name. The constructor
		// renaming of "init^" makes Java and .NET initializers match.
		if (sl.isJava() || sl.isDotnet() || sl.isC()) {
			// constructors have the same name as that of the enclosing class
			return this.simpleName.equals(tm.getTrueSimpleName());
		}
		if (sl.isJavaScript() && "init^".equals(this.simpleName))
			// the program function creates an initializer
			return true;
		return false;
	}
	
	/** 
	 * Returns true if this function is a destructor. It only makes sense in C/C++ language
	 * @return 
	 */
	public boolean isDestructor() {
		// C only: the name is "~" followed by the type's simple name, e.g. "~Foo".
		if (this.getSourceLanguage().isC() && this.getEnclosingType() != null 
				&& this.simpleName.equals("~" + this.getEnclosingType().getSimpleName()))
			return true;
		
		return false;
	}
	
	public boolean isInitializer() {
		// Java & C# static initializers
		// C synthesized file scope initializer
		if ( this.getSourceLanguage().isJava() ||
		     this.getSourceLanguage().isDotnet() )
		{
			return "<static>".equals(this.simpleName);
		
		}
		else if ( this.getSourceLanguage().isC() )
		{
			// The synthesized C file-scope initializer is recognised by the name
			// "__file_scope_init".
			if ("__file_scope_init".equals(this.simpleName))
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns true if this function is inlined.
	 */
	public boolean isInlined() {
		return this.isInlined;
	}
	public void setInlined(boolean inlined) {
		this.isInlined = inlined;
	}

	@Override
	public Type getType() {
		return returnType;
	}
	@Override
	public TypeMeta getEnclosingType() {
		return enclosingType;
	}
	@Override
	public Namespace getNamespace() {
		return namespace;
	}

    public FList<Type.TypeVar> getTypeParameters() {
        return typeParameters;
    }

    public TypeMeta getTypeParameterUpperBound(Type.TypeVar param) {
        return typeParameterUpperBounds.get(param);
    }

	public String toString(int startArg) {
		StringBuilder result = new StringBuilder(getCanonicalName());
		result.append('(');
		// Lists parameter types from startArg on, separated by commas. With startArg at or past
		// the end the result is "Name()".
		for (int i=startArg; i<parameterTypes.length; i++) {
			result.append(parameterTypes[i].toStringBase());
			if (i < parameterTypes.length-1)
				result.append(", ");
		}
		result.append(')');
		return result.toString();
	}
	
	private String getPublicSimpleName() {
		String name=getSimpleName();
		if(language.isPython()) {
			if(name.startsWith("~python~")) {
				name=name.substring(8);
			}
			else {
				name=externalizePythonFileFunction(name);
			}
		}
		return name;
	}
	@Override
	public String getCanonicalName() {
		StringBuilder result = new StringBuilder();
		// Objective-C form is "+[Type sel]" when the type's unique name starts with "meta~", and
		// "-[Type sel]" otherwise.
		if (enclosingType!=null && enclosingType.getSourceLanguage().isObjC()) {
			if (enclosingType.getUniqueName().startsWith("meta~")) result.append('+');
			else result.append('-');
			result.append('[');
			result.append(enclosingType.toString());
			result.append(' ');
			result.append(getPublicSimpleName());
			result.append(']');
			return result.toString();
		}
		
		// Members use the type name and the type's namespace separator. Global functions get a
		// namespace prefix only for a named, non-default namespace.
		if (enclosingType != null) {
			result.append(enclosingType.toString());
			result.append(enclosingType.getNamespace().getNamespaceSeparator());
		} else if (namespace.getNamespaceName() != null && !namespace.isDefault()) {
			result.append(namespace.getNamespaceName());
			result.append(namespace.getNamespaceSeparator());
		}
		
		result.append(getPublicSimpleName());
		return result.toString();
	}

	@Override
	public String getAltCanonicalName() {
		StringBuilder result = new StringBuilder();
		if (this.enclosingType != null && enclosingType.getSourceLanguage().isObjC() && this.altSimpleName != null) {
			if (enclosingType.getUniqueName().startsWith("meta~")) result.append('+');
			else result.append('-');
			result.append('[');
			result.append(enclosingType.toString());
			result.append(' ');
			result.append(this.altSimpleName);
			result.append(']');
			return result.toString();
		}
		
		if (this.enclosingType != null) {
			String altTypeName = this.enclosingType.getAltCanonicalName();

			// An alternate name is built only when the function or its type has one. The missing
			// part falls back to the regular name.
			if (this.altSimpleName != null || altTypeName != null) {
				result.append(altTypeName != null ? altTypeName : this.enclosingType.getCanonicalName());
				result.append(this.enclosingType.getNamespace().getNamespaceSeparator());
				result.append(this.altSimpleName != null ? this.altSimpleName : this.simpleName);
				return result.toString();
			}
		} else if (this.altSimpleName != null) {
			if (namespace.getNamespaceName() != null && !namespace.isDefault()) {
				result.append(namespace.getNamespaceName());
				result.append(namespace.getNamespaceSeparator());
			}
			
			result.append(this.altSimpleName);
			return result.toString();
		}
		
		// If we don't have enough information to create the alternate name, then return null.
		return null;
	}
	public synchronized Collection<FunMeta> getSuperFunctions() {
		// Computed once under this object's lock and kept afterwards.
		if (superFunctions == null)
			superFunctions = calculateSuperFunctions();
		return superFunctions;
	}

	public synchronized void updateSignature(NameTable nameTable, IRType newReturnType, List<IRVarDecl> newParams, IRModifierSet modifiers) {
		// simple name and uniqueName probably don't need to be updated,
		// but their references will be replaced in the name table.

		Type[] types = new Type[newParams.size()];
		List<String> names = Lists.newArrayList();
		for (int j = 0; j< newParams.size(); ++j) {
			types[j] = newParams.get(j).getTypeAsWritten();
			names.add(newParams.get(j).getName());
		}
		// Only raw parameter types, names and return type change here. Generic types, argument
		// counts and rest indices keep their earlier values.
		parameterTypes = types;
		parameterNames = names;

		returnType = newReturnType.getType();

		// ensure new modifiers are set.
		this.modifiers = this.modifiers.add(modifiers);
	}

	///
	/// Private Methods
	///
	private FSet<FunMeta> calculateSuperFunctions() {
		FSet<FunMeta> funcs = FHashSet.emptySet();

		if (enclosingType == null)
			return funcs;
		if (checkModifiers(IRModifiers.STATIC))
			return funcs;

		funcs = enclosingType.getFunctions(simpleName);
		// remove funcs from this class and funcs with a different signature
		for (FunMeta fun: funcs) {
            // The loop's iterator is bound to the set getFunctions returned. funcs is reassigned
            // to the result of less, not to the set being iterated.
            if (fun.enclosingType == enclosingType || !signaturesMatch(fun)) {
                funcs = funcs.less(fun);
            }
		}

		return funcs;
	}
	
	/**
	 * Returns true if signatures of this function and other function match
	 * @param fun
	 * @return
	 */
	public boolean signaturesMatch(FunMeta fun) {
		if (fun.parameterTypes.length != parameterTypes.length)
			return false;
		if (fun.checkModifiers(IRModifiers.STATIC)) {
			return false;
		}
		// Index 0 is never compared, so two functions differing only in the first parameter still
		// match. Example: (A, int) and (B, int) match; (A, int) and (A, long) do not. A static
		// candidate never matches.
		for (int j=1; j<fun.parameterTypes.length; j++) {
			if (!fun.parameterTypes[j].unwrapAllTypedefs().equals(parameterTypes[j].unwrapAllTypedefs())) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Looks through the candidate functions for an overrider of this function (with same simple name and signature).
	 * Returns null if not found.
	 * 
	 * @param candidates
	 * @return
	 */
	public FunMeta findOverrider(FList<FunMeta> candidates) {
		if (candidates == null || !isOverridable()) {
			return null;
		}
		for (FunMeta cand: candidates) {
			if (cand.getSimpleName().equals(getSimpleName()) && signaturesMatch(cand)) {
				return cand;
			}
		}
		return null;
	}

	/**
	 * Returns true if functions are part of the same family ("obviously" belong to a base class and a subclass), false otherwise.
	 * @param a function
	 * @return
	 */
	public boolean isSameFamily(FunMeta a) {
		if (a.equals(this))
			return true; 
		
		Collection<FunMeta> aSupers = a.getSuperFunctions();
		Collection<FunMeta> thisSupers = this.getSuperFunctions();
		
		// Same family when one is a super function of the other, or both share a super function.
		// Equal functions match at once.
		if (thisSupers.contains(a) || aSupers.contains(this))
			return true;
		
		for (FunMeta sf: aSupers)
			if (thisSupers.contains(sf))
				return true;
		
		return false;
	}
	
	@Override
	public String toString() {
		return toString(0);
	}
	
    public String renderMethodName() {
		return toString(getNumImplicitArgs());
	}

	///
	/// Helper Methods
	///
    public int getNumImplicitArgs() {
    	// Counts the leading parameters that callers do not write, and renderMethodName skips
    	// them. Example: implicit this plus "outer~this" gives 2.
    	int n = 0;
		if (hasImplicitThisArg()) n++;
		if (hasImplicitGlobalsArg()) n++;
		if (hasImplicitOuterThisArg()) n++;
		return n;
	}
	/**
	 * Returns true if has an implicit this parameter
	 */
	public boolean hasImplicitThisArg() {
		// PHP and JavaScript are decided before the general rule: PHP by membership in a type,
		// JavaScript by the STATIC modifier alone.
		if (this.getSourceLanguage().isPhp()) {
			if (enclosingType != null)
				// we assume that Php class functions can not be explicitly static
				return true;
			else 
				return false;
		}
		
		if (this.getSourceLanguage().isJavaScript()) {
			// A javascript function when called as a normal function (not as a 
			// constructor), has an implicit arg $this
			return !this.checkModifiers(IRModifiers.STATIC);
		}
		
		// In other languages an instance member gets an implicit this unless the language passes
		// this explicitly. A global function counts as static here.
		if (!hasExplicitThisArg() && !isStatic()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns true if has an explicit this parameter
	 */
	public boolean hasExplicitThisArg() {
		return this.getSourceLanguage().hasExplicitThisParam();
	}

	/**
	 * Returns true if has implicit globals arg
	 */
	public boolean hasImplicitGlobalsArg() {
		if (this.getSourceLanguage().isCFML()) {
			Namespace nso = this.getNamespace();
			if (nso == null) {
				if (this.enclosingType != null)
					nso = this.enclosingType.getNamespace();
				assert (nso != null);
			}
			String namespace = nso.getNamespaceName();
			// CFML functions get a globals argument unless they are in namespace "cf.runtime" or
			// have no namespace name.
			if ((namespace != null) && !"cf.runtime".equals(namespace))
				return true;
			return false;
		}		
		if (getSourceLanguage().isVB()) {
			int gblsIdx;
			
			// The globals argument sits after the implicit this when there is one: index 1,
			// otherwise 0.
			gblsIdx = (this.hasImplicitThisArg()) ? 1 : 0;
			
			// If has a this argument but does not pass globals arg as second
			// argument, then global arg is missing.
			if (parameterTypes.length <= gblsIdx) {
				return false;
			}

			Type gblArg = parameterTypes[gblsIdx];
			// Global relative arguments must be application defined.
			if (!gblArg.isDefinedType())
				return false;

			Type.Defined defGblArg = (Type.Defined)gblArg.getBase();
			// Only this defined type name marks the globals argument.
			if ("~VBSGlobalsType".equals(defGblArg.toString()))
				return true; 
		} else if (getSourceLanguage().allCallsPassGlobals()) {
			return true;
		} else {
			IRFunDecl decl = getDecl();
			if (decl != null) {
				List<IRVarDecl> parameters = decl.getParamList();
				if (parameters.isEmpty() == false) {
					// detect the presence of the environment
					return parameters.get(0).isEnvironment();
				}
			}
		}
		
		return false;
	}

	/**
	 * Returns true if has an implicit outer this parameter
	 */
	public boolean hasImplicitOuterThisArg() {
		Language lang = getSourceLanguage();
		if (lang.isJava()) {
			if ((parameterNames != null) &&
					(parameterNames.size() >= 2) &&
					"outer~this".equals(parameterNames.get(1))) {
				return true;
			}
		}
		return false;
	}
		
	public boolean signatureMatchesNoThis(FunMeta other)
	{
		// Excludes the function itself and non-overridable ones. Requires equal name, return type
		// and parameter count, and skips index 0 as signaturesMatch does.
		if (isOverridable() && ! this.equals(other))
		{
			if ( this.simpleName.equals(other.simpleName) &&
				 this.returnType.equals(other.returnType) &&
				 this.parameterTypes.length == other.parameterTypes.length )
			{
				for (int i=1; i < this.parameterTypes.length; ++i)
				{
					if (!this.parameterTypes[i].equals(other.parameterTypes[i]))
					{
						return false;
					}
				}
				
				return true;
			}
		}
		
		return false;
	}
	

	private boolean compatibleType(Type first, Type second)
	{
		if ( first.isDefinedType() && second.isDefinedType() )
		{
			return first.getTypeMeta().isA(second.getTypeMeta());
		}
		else
		{
			return first.equals(second);
		}
	}
	
	/**
	 * Returns true if this function overrides other.
	 * @param other
	 * @return
	 */
	public boolean overrides(FunMeta other)
	{
		// Model functions never override anything.
		if (isModelFunction())
			return false;

		if (other.isOverridable() && !this.equals(other))
		{
			if ( !this.simpleName.equals(other.simpleName) )
			{
				return false;
			}
			else if ( this.enclosingType != null && 
					  other.enclosingType != null &&
					  this.enclosingType.getAllSupers().contains(other.enclosingType) )
			{
				Language lang = this.getSourceLanguage();
				// For PHP and Python, once this function's type has other's type among its
				// supertypes, a matching simple name is enough.
				if (lang.isPhp() || lang.isPython())
				{
					// In Php and Python, function definitions can be changed at any time.
					// So we only match on simple name.
					return true; 
				}

				// If overrides is set, only the listed functions are overridden.
				if (this.getOverrides() != null)
				{
					for (String override: this.getOverrides())
					{
						if (other.getUniqueName().equals(override))
						{
							return true;
						}
					}

					return false;
				}
				else if ( Type.override(this.returnType, other.returnType) &&
						  this.parameterTypes.length == other.parameterTypes.length )
				{
					// ignore the this parameter
					for (int i=1; i < this.parameterTypes.length; ++i)
					{
						if ( !this.parameterTypes[i].equals(other.parameterTypes[i]) )
							return false;
					}
					
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Flag that this function is the file scope init for C
	 */
	public void setIsFileScopeInit() {
		this.isFileScopeInit = true;
	}

	public boolean isFileScopeInit() {
        return isFileScopeInit;
    }

	@Nullable
	public IRFunDecl getDecl()
	{
		assert (nstref == null || nstref.getNode() instanceof IRFunDecl) :
				"bad type: " + nstref.getNode().getClass().getName();

		// Hides the declaration of a C file-scope initializer. getDeclIncludingFileScopeInit
		// returns it regardless.
		return (nstref != null && !isFileScopeInit) ? nstref.getNode() : null;
	}
	
	public IRFunDecl getDeclIncludingFileScopeInit() {
		return nstref == null ? null : nstref.getNode();
	}

	public IRRef<IRFunDecl> getNSTRef() {
        return isFileScopeInit ? null : nstref;
	}

	public void setNSTRef(IRRef<IRFunDecl> nstref, SourceInfo sourceLocation, SKYFile sourceFile) {
		this.nstref = nstref;

		// keep the previous location unless the new one is real
		if (sourceLocation != null && sourceLocation.isReal())
			this.sourceLocation = sourceLocation;
		this.sourceFile = sourceFile;
	}
	
	/**
	 * Returns true if the definition of this function is available in code
	 * @return
	 */
	public boolean definitionAvailable() {
		if (bodyLocation != null)
			return true;
		else 
			return false; 
	}
	
	/**
	 * Returns source location for this function declaration (specifically including the
	 * parameter list), or {@code null} if we don't know where the declaration is 
	 * located.
	 */
	@Override
	public SourceInfo getSourceLocation() {
		return this.sourceLocation;
	}
	public void setSourceLocation(SourceInfo si) {
		if (si != null && si.isReal())
			this.sourceLocation = si;
	}
	public SourceInfo getBodyLocation() {
		return this.bodyLocation;
	}
	public void setBodyLocation(SourceInfo si) {
		this.bodyLocation = si;
	}
	
	
	public void copyDefinitionFrom(FunMeta from) {
		// Captured before any change, so the final step copies from's location only if this
		// function started without a real one.
		boolean realLocation = getSourceLocation() != null && getSourceLocation().isReal();
		// An existing body with a real location is kept. Otherwise from's body, if any,
		// replaces ours together with its parameter names and language.
		if (definitionAvailable() && realLocation) {
			// nothing to do
		} else if (from.definitionAvailable()) {
			// take over the code definition from the other function
			IRRef<IRFunDecl> ref = from.getNSTRef();
			IRNode reffedNode = ref.getNode();
			this.setNSTRef(ref, 
					reffedNode != null ? reffedNode.getSourceInfo() : null, 
							from.getSourceFile());
			this.setBodyLocation(from.getBodyLocation());
			this.setParameterNames(from.getParameterNames());
			this.language = from.getSourceLanguage(); 
		} else if (NameTable.isDefinition(from.getDecl())) {
			// we don't have any code definition in either file, but from has a real location
			this.setSourceLocation(from.getDecl().getSourceInfo());
			this.language = from.getSourceLanguage();
		}
		
		// try copy declaration if we should
		boolean realLocationFrom = from.getSourceLocation() != null && from.getSourceLocation().isReal(); 
		// The declaration location is taken over only when ours was not real and from's is.
		if (!realLocation && realLocationFrom) {
			this.setSourceLocation(from.getSourceLocation());
		}
	}
	public void setNonAnalyzable()
	{
		nstref = null;
		bodyLocation = null;
	}
	
	public Type getPtrType()
	{
		if (ptrType == null)
		{
			// Built once, from the return and parameter types current at that moment.
			ptrType = Type.getFunction(returnType, parameterTypes);
		}
		
		return ptrType;
	}
	
	
	///
	/// Modfier Methods
	///
	@Override
	public void setModifiers(IRModifiers... modifiers) {
		// Modifiers cannot be changed through Modifiable. They only grow, through updateSignature
		// and markWebService.
		throw new RuntimeException("Unsupported method");
	}


	@Override
	public void clearModifiers(IRModifiers... modifiers) {
		throw new RuntimeException("Unsupported method");
	}


	@Override
	public boolean checkModifiers(IRModifiers... modifiers) {
		return this.modifiers.contains(modifiers);
	}

	@Override
	public IRModifierSet getModifiers() {
		return modifiers;
	}

	/**
	 * Returns true if this function has a declaration in the IR and is not a file scope init.
	 * @return
	 */
	public boolean userDefined() {
		if (nstref != null && !isFileScopeInit) {
			return true; 
		}
		return false;
	}
	
	@NotNull
	public FSet<CallGraphEdge> getCallerEdges() {
		return callerEdges;
	}
	
	@NotNull
	public FSet<CallGraphEdge> getCalleeEdges() {
		return calleeEdges;
	}

	public Set<FunMeta> getCallers() {
		Set<FunMeta> result = new HashSet<FunMeta>();
		for (CallGraphEdge e : getCallerEdges()) {
			result.add(e.getCaller());
		}
		return result;
	}

	public Set<FunMeta> getCallees() {
		return getCalleeEdges().stream()
                               .map(CallGraphEdge::getCallee)
                               .collect(Collectors.toSet());
	}

	public Set<FunMeta> getUserDefinedCallers() {
		Set<FunMeta> result = new HashSet<FunMeta>();
		
		for (CallGraphEdge e: getCallerEdges()) {
            FunMeta caller = e.getCaller();
            if (caller.userDefined()) {
                result.add(caller);
            }
    }
	
		return result;
	}

	public Set<FunMeta> getUserDefinedCallees() {
	    return getCalleeEdges().stream()
	                           .map(CallGraphEdge::getCallee)
	                           .filter(FunMeta::userDefined)
	                           .collect(Collectors.toSet());
	}
	
	public synchronized boolean addCaller(CallGraphEdge cge) {
		// Only edges whose callee is this function are accepted. The same edge is then added to
		// the caller's callee set too.
		if (!cge.getCallee().equals(this))
			throw new IllegalArgumentException();
		FSet<CallGraphEdge> prev = this.callerEdges;
		this.callerEdges = callerEdges.with(cge);
		
		// Whether the edge is new is judged by reference: an unchanged set instance from with()
		// counts as already present. The assertion requires both sides to agree, since the
		// callee's callerEdges and the caller's calleeEdges mirror each other.
		boolean addedToThis = (prev != this.callerEdges);
		
		FunMeta caller = cge.getCaller();
		boolean addedToCaller;
		synchronized (CALLEE_EDGES_LOCK) {
			FSet<CallGraphEdge> callerPrev = caller.calleeEdges;
			caller.calleeEdges = caller.calleeEdges.with(cge);
			
			addedToCaller = (callerPrev != caller.calleeEdges);
		}
		
		assert (addedToThis == addedToCaller): "uni-directional edge existed between " + 
				this + " and " + caller;
		
		return addedToThis;
	}

	public synchronized void addAccessedStorage(StorageMeta sm) {
		accessedStorages = accessedStorages.with(sm);
	}
	public FSet<StorageMeta> getAccessedStorages() {
		return accessedStorages;
	}

	public synchronized void addModifiedStorage(StorageMeta sm) {
		modifiedStorages = modifiedStorages.with(sm);
	}
	public FSet<StorageMeta> getModifiedStorages() {
		return modifiedStorages;
	}

	@Override
	public String getSimpleName() {
		return this.simpleName;
	}
	@Override
	public String getAltSimpleName() {
		return this.altSimpleName;
	}
	@NotNull
	@Override
	public String getTrueSimpleName() {
		return getSimpleName();
	}
	
	/**
	 * Return the name of JNI Java_<mangled enclosing type name>_<method name>.
	 * @return
	 */
	public String getNativeMethodName() {
		// The JNI name comes from the type's canonical name with dots as underscores. Example:
		// type a.b.C, method foo gives "Java_a_b_C_foo". Requires an enclosing type.
		return "Java_" + enclosingType.getCanonicalName().replace('.', '_') + "_" + simpleName;
	}
	
	/**
	 * Determines if the native method has an implementation of <code>C</code> function with the 
	 * expected name. 
	 * @return <code>true</code> if {@link UnknownFunMeta} was not generated for this native method.
	 */
	public boolean nativeMethodExists() {
		if (!getSourceLanguage().isJava() || !this.checkModifiers(IRModifiers.NATIVE))
			return false;
		
		FList<FunMeta> fm = NameTable.getBACKEND().getFunctions(Language.C, getNativeMethodName());
		// Only the first C function found by that name is checked for being an UnknownFunMeta.
		if ((fm == null) || (fm.get(0) instanceof UnknownFunMeta))
			return false;
		
		return true;
	}
	
	/**
	 * Returns the generic function associated with the current {@link FunMeta}.
	 * @return
	 */
	public FunMeta getGenericFunction() {
		return null;
	}
	

	/**
	 * Returns the source file (or null if no source file known)
	 * @return
	 */
	public SKYFile getSourceFile() {
		return sourceFile;
	}

	/**
	 * Returns the minimum argument count for this function.
	 */
	public int getMinArgCount() {
		return minArgCount;
	}

	/**
	 * Returns the maximum argument count for this function.
	 */
	public int getMaxArgCount() {
		return maxArgCount;
	}

    /**
     * Returns true if this function takes a variable number of arguments, either because
     * it is declared as such or because it has a rest parameter.
     */
	public boolean isVarArg()
	{
		return isVarArg;
	}

	public boolean hasMapRestParameter() {
		if (restMapParameterIndex > -1)
			return true;
		
		return false;
	}
	
	public int getRestMapParameterIndex() {
		return restMapParameterIndex;
	}
	
	public boolean hasRestParameter() {
		if (restParameterIndex > -1)
			return true;
		
		return false;
	}
	
	public int getRestParameterIndex() {
		return restParameterIndex;
	}

	public List<String> getParameterNames() {
		return parameterNames;
	}
	public void setParameterNames(List<String> parameterNames) {
		this.parameterNames = parameterNames;
	}

	public Type[] getParameterTypes() {
		return parameterTypes;
	}
	public FList<Type> getParameterTypesGeneric() {
		return parameterTypesGeneric;
	}
	
	public void setParameterTypes(Type[] types) {
		this.parameterTypes = types;
	}

	public Type getReturnType() {
		return returnType;
	}
	public Type getReturnTypeGeneric() {
		return returnTypeGeneric;
	}

	public Type getTypeForParameter(Parameter p) {
		if (Parameter.RETURN.equals(p))
			return getReturnType();
		else {
			try {
				// A parameter that does not map to a position in this function yields null.
				return getParameterTypes()[Parameter.getRawIndex(this, p)];
			} catch (Parameter.NoSuchArgumentException e) {
				return null;
			}
		}
	}

	public String getNameForParameter(Parameter p) {
		try {
			List<String> names = getParameterNames();
			// Functions with no named parameters have a null name list, so every lookup yields
			// null.
			if (names == null) {
				return null;
			} else {
				return names.get(Parameter.getRawIndex(this, p));
			}
			
		} catch (Parameter.NoSuchArgumentException e2) {
			return null;
		}
	}
	

	public String getUniqueName() {
		return uniqueName;
	}

	public void setEnclosingType(TypeMeta enclosingType) {
		if ( language.isRuby())
			// don't override the enclosing class for Ruby.
			return;
		
		this.enclosingType = enclosingType;
	}

	public void markWebService() {
		modifiers = modifiers.add(IRModifiers.WEBSERVICE);
	}

	@Override
	public SymbolKind getSymbolKind() {
		return SymbolKind.FUNCTION;
	}

	public boolean isUsed() {
		return !getCallerEdges().isEmpty();
	}
	
	public boolean isReified()
	{
		return isReified;
	}
	
	public void setReified()
	{
		isReified = true;
	}

	public void addBufferArgEntry(int argIndex, int bufferSize, int bufferIndexPos, int bufferIndexVal, FunMeta caller, IRFunCall callSite, IntegerConstant[] argIntValues) {
		// Create a new entry if there is none; otherwise only overwrite the existing
		// entry if the new one is more restrictive.
		
		if (bufferArgs == null) {
			// no entries exist, so instantiate the data structure.
			bufferArgs = new TightMap<Integer, BufferArgEntry>();
		}
		
		BufferArgEntry e = bufferArgs.get(argIndex);
		// A first entry for this argument always falls through to set size, caller, call site and
		// constant arguments below.
		if (e == null) {
			e = new BufferArgEntry();
			e.setArg(Parameter.forArgument(callSite.getArg(argIndex)));
			// the function that uses the argument is the same function as the function that contains the bufferArgs
			// metadata, so we save this work and memory by just saving the reference to "this".
			e.setCallee(this);
			bufferArgs.put(argIndex, e);
		} else {
			// An existing entry is replaced only by a strictly smaller bound. Without an index
			// position the new size is compared to the stored minimum: stored 16, new 8 replaces
			// it, new 16 or 32 keeps it. With an index position it is compared to bufferIndexVal
			// instead.
			if (bufferIndexPos == -1) {
				if (bufferSize >= e.getMinSize()) {
					return;
				}
			} else if (bufferSize >= bufferIndexVal) {
				return;
			}
		}

		// collect the integer arguments that have constant values
		
		Map<Integer, IntegerConstant> intArgs = new HashMap<Integer, IntegerConstant>();
		
		// Keys are positions in argIntValues, and null slots are non-constant arguments that are
		// left out. Example: {null, 4, null} gives {1=4}.
		for (int i=0; i<argIntValues.length; i++) {
			IntegerConstant c = argIntValues[i];
			if (c != null) {
				intArgs.put(i, c);
			}
		}
		
		// An empty result is replaced by the shared immutable empty map, so entries without
		// constants hold no separate HashMap.
		if (intArgs.isEmpty()) {
			intArgs = Collections.emptyMap();
		}
		
		e.setMinSize(bufferSize);
		e.setCaller(caller);
		e.setCallSite(callSite.getSourceInfo());
		e.setIntArgs(intArgs);
		if (e.getCallSite() == null)
			MessageManager.warnInternal(20496,
					new Object[] { caller.getUniqueName() });
	}

	/**
	 * Returns the BufferArgEntry for the argument at index <code>argIndex</code>.
	 * 
	 * @param argIndex
	 * @return Null if no entry present with the specified index, the entry otherwise.
	 */
	public BufferArgEntry getBufferArgEntry(int argIndex) {
		if (bufferArgs == null)
			return null;
		return bufferArgs.get(argIndex);
	}

	/**
	 * Precondition: addBufferArgEntry has run at least once, since bufferArgs is only created
	 * there.
	 */
	public Iterator<BufferArgEntry> getBufferArgEntries() {
		return bufferArgs.values().iterator();
	}
	
	/**
	 * Implements Serializable interface to be used in <code>FunMeta</code> to track which positions
	 * in a function represent buffer arguments.
	 * 
	 */
	public static class BufferArgEntry implements Serializable {
		private Parameter arg;
		private int minSize;
		/** constOffset is the constant index of the buffer index. */
		private int constOffset = 0;
		private FunMeta caller;
		private SourceInfo callSite;
		private FunMeta callee;
		private Map<Integer, IntegerConstant> intArgs;

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("{ arg").append(this.arg).
				append(", minSize = ").append(this.minSize).
				append(", offset = ").append(this.constOffset).
				append(", caller = ").append(this.caller.getCanonicalName()).
				append(", callee = ").append(this.callee.getCanonicalName()).
				append(", intArgs = ").append(this.intArgs);
			return sb.toString();
		}

		/** Index of this argument to the function.<br>
		 * For example: <code>callee(int i, char[] dest)</code> gives 1.  Respects any implicit first argument, eg "this".
		 * @return the position of the argument in this function. 
		 */
		public int getArgIndex() {
			try {
				return Parameter.getRawIndex(callee, arg);
			} catch (Parameter.NoSuchArgumentException nse) {
				MessageManager.warnInternal(20497,
						new Object[] { arg, callee.getCanonicalName() });
				return 0;
			}
		}
		
		/** Parameter representing the argument for this entry.
		 * @return the argument
		 */
		public Parameter getArg() {
			return arg;
		}

		public void setArg(Parameter arg) {
			this.arg = arg;
		}

		/** The minimum number of elements contained by the buffer.  This could be
		 * 0 for a buffer whose NULL terminator appears at index 0.
		 * @return
		 */
		public int getMinSize() {
			return minSize;
		}

		public void setMinSize(int minSize) {
			this.minSize = minSize;
		}

		/** The constant index of the buffer in question.
		 * @return
		 */
		public int getConstOffset() {
			return constOffset;
		}

		public void setConstOffset(int constOffset) {
			this.constOffset = constOffset;
		}

		/** The FunMeta containing the buffer.
		 * @return the caller
		 */
		public FunMeta getCaller() {
			return caller;
		}

		public void setCaller(FunMeta caller) {
			this.caller = caller;
		}

		/** SourceInfo for the location of call setting the buffer size, for reporting purposes.
		 * @return the call site
		 */
		public SourceInfo getCallSite() {
			return callSite;
		}

		public void setCallSite(SourceInfo callSite) {
			this.callSite = callSite;
		}

		/** The FunMeta of the called function that receives the buffer.
		 * @return the callee
		 */
		public FunMeta getCallee() {
			return callee;
		}

		public void setCallee(FunMeta callee) {
			this.callee = callee;
		}

		/**
		 * Map of argument index to IntegerConstant for each integer argument that has a constant value.
		 * @return the constant integer arguments
		 */
		public Map<Integer, IntegerConstant> getIntArgs() {
			return intArgs;
		}

		public void setIntArgs(Map<Integer, IntegerConstant> intArgs) {
			this.intArgs = intArgs;
		}

	}
    public void setNodeCount(int nodeCount) {
        this.nodeCount = nodeCount;
    }

    public int getNodeCount() {
        return nodeCount;
    }

    public void setReturnCount(int returnCount) {
        this.returnCount = returnCount;
    }

    public int getReturnCount() {
        return returnCount;
    }

	public FList<FunMeta> getGenericFunctions()
	{
		return NameTable.getBACKEND().getGenericFunctions(this.getUniqueName());
	}

	public synchronized void setAnnotations(Set<Annotation> annotations) {
		// ignore an empty set.
		if (annotations == null || annotations.isEmpty()) return;
		this.annotations = annotations;
	}

	public synchronized Set<Annotation> getAnnotations() {
		// A fresh empty set is returned when none is stored, so adding to it records nothing. Use
		// setAnnotations instead.
		return this.annotations == null ? Sets.newHashSet() : this.annotations;
	}
	
	public synchronized void setParameterAnnotations(int parameterIndex, Set<Annotation> annotations) {
		// ignore empty set.
		if (annotations.isEmpty())
				return;
		
		if (parameterAnnotations == null) {
			// Initialize the parameterAnnotation structure.  There is one for each parameter type.
			parameterAnnotations = new Set[parameterTypes.length];
		}
		
		parameterAnnotations[parameterIndex] = annotations;
	}
	
	public Set<Annotation> getParameterAnnotations(Parameter p) {
		try {
			return getParameterAnnotations(Parameter.getRawIndex(this, p));
		} catch (Parameter.NoSuchArgumentException nsae) {
			return FHashSet.emptySet();
		}
	}

	public synchronized Set<Annotation> getParameterAnnotations(int pi) {
		if (parameterAnnotations == null) return FHashSet.emptySet();
		Set<Annotation> result = parameterAnnotations[pi];
		if (result == null) return FHashSet.emptySet();
		return result;
	}
	
	///
	/// Serializable & Caching Methods
	///
	
	@Override
	public void writeObjectPass2(ObjectOutputStream oos) throws IOException {
		// Write order must match readObjectPass2 field for field. These fields are transient, so
		// default serialization skips them and only this second pass carries them.
		oos.writeObject(returnType);
		oos.writeObject(parameterTypes);
		oos.writeObject(exceptions);
		oos.writeObject(enclosingType);
		oos.writeObject(nstref);
		oos.writeObject(callerEdges);
		oos.writeObject(calleeEdges);
		oos.writeObject(accessedStorages);
		oos.writeObject(modifiedStorages);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void readObjectPass2(ObjectInputStream ois) throws IOException, ClassNotFoundException {
			// Reads in exactly the order writeObjectPass2 writes. Reordering either side assigns
			// values to the wrong fields or fails the casts.
			returnType = (Type) ois.readObject();
			parameterTypes = (Type[]) ois.readObject();
			exceptions = (Type[]) ois.readObject();
			enclosingType = (TypeMeta) ois.readObject();
			nstref = (IRRef<IRFunDecl>) ois.readObject();
			callerEdges = (FSet<CallGraphEdge>) ois.readObject();
			calleeEdges = (FSet<CallGraphEdge>) ois.readObject();
			accessedStorages = (FSet<StorageMeta>) ois.readObject();
			modifiedStorages = (FSet<StorageMeta>) ois.readObject();
	}

	public Handle<NameTableData> getHandle(BackEnd backEnd)
	{
		return new NameTableDataHandle(this, backEnd);
	}

	@Override
	public int compareTo(@NotNull Object o) {
		if (this == o) return 0;
		int cmp;
		// Ordering is by class name first, so the cast below only runs for objects of the same
		// class. Ties go to unique name, then to location, with a null location sorting first.
		cmp = Util.compare(this.getClass().getName(), o.getClass().getName(), 1);
		if (cmp != 0) return cmp;
		
		FunMeta fm = (FunMeta) o;
		cmp = Util.compare(this.getUniqueName(), fm.getUniqueName(), 1);
		if (cmp != 0) return cmp;
		
		if (this.sourceLocation == null) {
			return fm.sourceLocation == null ? 0 : -1;
		} else if (fm.sourceLocation == null) {
			return 1;
		} else {
			return this.sourceLocation.compareTo(fm.sourceLocation);
		}
	}
	
	/**
	 * Return possible cumulative heap paths for this function.
	 * @return
	 */
	public FSet<String> getPossibleHeapPaths() {
		return possibleHeapPaths.union(possibleInstanceHeapPaths);
	}
	
	public void addPossibleInstanceHeapPath(String hp) {
		possibleInstanceHeapPaths = possibleInstanceHeapPaths.with(hp);
	}
	
	public void addPossibleInstanceHeapPaths(FSet<String> hps) {
		possibleInstanceHeapPaths = possibleInstanceHeapPaths.union(hps);
	}

	public FSet<String> getPossibleInstanceHeapPaths() {
		return possibleInstanceHeapPaths;
	}
	
	/**
	 * Return the body location before optimizations, used for reporting alerts. 
	 * @return
	 */
	public SourceInfo getOldBodyLocation() {
		return oldBodyLocation;
	}
	
	/**
	 * Return the IR reference before optimizations, used for reporting alerts.
	 * @return
	 */
	public IRRef<IRFunDecl> getOldNstRef() {
		return oldNstRef;
	}

	private final String uniqueName;
	@NotNull
	private final String simpleName;
	private String altSimpleName = null;
	private String className = null;
	private boolean modelFunction = false;
	private FList<Type.TypeVar> typeParameters = FTreeList.emptyList();
	private FMap<Type.TypeVar,TypeMeta> typeParameterUpperBounds = FHashMap.emptyMap();
	private List<String> parameterNames;
	/**
	 * Transient fields are skipped by default serialization. The ones listed in writeObjectPass2
	 * are restored in the second pass.
	 */
	private transient Type returnType;
	private transient Type returnTypeGeneric;
	private transient Type[] parameterTypes;
	private transient FList<Type> parameterTypesGeneric;
	
	/**
	 * List of exceptions thrown by this function declaration
	 */
	private transient Type[] exceptions;
	
	private transient TypeMeta enclosingType;
	private transient IRRef<IRFunDecl> nstref; 
	private transient IRRef<IRFunDecl> oldNstRef; 
	/**
	 * Each call edge sits in the callee's callerEdges and the caller's calleeEdges, and addCaller
	 * keeps both in step.
	 */
	private transient FSet<CallGraphEdge> callerEdges = FHashSet.emptySet();
	private transient FSet<CallGraphEdge> calleeEdges = FHashSet.emptySet();
	// Guards updates of calleeEdges made from addCaller; always taken after the callee's own lock.
	private static final Object CALLEE_EDGES_LOCK = new Object();
	protected transient FSet<StorageMeta> accessedStorages = new FHashSet<StorageMeta>();
	protected transient FSet<StorageMeta> modifiedStorages = new FHashSet<StorageMeta>();
	protected final Namespace namespace;
	private Language language;
	private IRModifierSet modifiers;

	private final int minArgCount;
	private final int maxArgCount;
	private final boolean isVarArg;
	private final int restMapParameterIndex;
	private final int restParameterIndex;
	private boolean isReified = false;
	
	
	private List<String> overrides = null;
	
	
	// C file scope initializer function
	private boolean isFileScopeInit = false;
	private SKYFile sourceFile;
	private SourceInfo sourceLocation;
	private SourceInfo bodyLocation;
	private SourceInfo oldBodyLocation;
	private boolean isInlined = false;
	
	// Used for doing stats on functions.
	private int nodeCount;
	private int returnCount;
	
	
	// Cached super functions (recomputed if null).
	private Set<FunMeta> superFunctions;
	// Data structure to hold the function pointer type.
	private Type ptrType;
	// DS holding the buffercopy operations if present.
	private Map<Integer, BufferArgEntry> bufferArgs;
	
	private Set<Annotation> annotations;
	private Set<Annotation>[] parameterAnnotations;
	
	private FSet<String> possibleHeapPaths = FHashSet.emptySet();
	private FSet<String> possibleInstanceHeapPaths = FHashSet.emptySet();
}
