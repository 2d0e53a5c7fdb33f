/*
 * Backend name table that adds to NameTable a per-file table of C static functions keyed by simple
 * name, maps from instantiated generic type and function names to their originals, typedefs keyed
 * by unique name, and the TCHAR type. load registers one compilation unit in a fixed order under
 * TYPE_LOCK and FUNCTION_LOCK: new types are created and added, then new and redeclared types are
 * loaded, then variable storage is registered, then global functions, then typedefs. The static
 * helpers set up incremental analysis by keeping the current table as the old one, installing a
 * fresh one, and later copying rule-defined return types from old to new.
 */
package cn.com.solbevel.scan.metadata;

import cn.com.solbevel.messaging.MessageManager;
import cn.com.solbevel.parse.ir.IRModifiers;
import cn.com.solbevel.scan.ir.nodes.IRClassDecl;
import cn.com.solbevel.scan.ir.nodes.IRCompilationUnit;
import cn.com.solbevel.scan.ir.nodes.IRDecl;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.util.FilePath;
import cn.com.solbevel.util.Util;
import cn.com.solbevel.util.fset.FList;
import cn.com.solbevel.util.fset.FSet;
import cn.com.solbevel.util.fset.FTreeList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.tuple.Pair;

/**
 * The NameTable subclass which is specialized for using at backend. 
 *
 */
public class BackEndNameTable extends NameTable
{

	/**
	 * Shared by all instances; holds (class name, file) pairs already warned about, so message
	 * 1214 is issued once per pair.
	 */
	protected static Set<Pair<String,FilePath>>	warnedForDupClass = Collections.synchronizedSet(new HashSet<Pair<String,FilePath>>());
	// C file-local static functions go into this table: simple name -> FunMetas
	private final HashMap<String, List<FunMeta>>		fileStaticFunctionMap = new HashMap<>();

	/**
	 * Instantiated name mapped to original name; a name mapped to itself is treated as not generic
	 * by the getters.
	 */
	private final Map<String, String> instantiatedTypes		= new ConcurrentHashMap<String, String>();
	private final Map<String, String> instantiatedFunctions	= new ConcurrentHashMap<String, String>();

	private final Map<String, TypeDefMeta> typedefMap		= new ConcurrentHashMap<String, TypeDefMeta>();

	private Type.Primitive tCHARType;

	public void addInstantiatedType(String instantiated, String orig)
	{
		instantiatedTypes.put(instantiated, orig);
	}

	// Returns null if typename is not a generic type
	public TypeMeta getGenericType(String instantiated, Language language)
	{
		String s = instantiatedTypes.get(instantiated);
		// For example "Box<Int>" mapped to "Box" looks up Box in the given language, while an
		// unknown name or "Box" mapped to "Box" gives null.
		return ((s != null) && !s.equals(instantiated) ? getType(s, language) : null);
	}

	public void addInstantiatedFunction(String instantiated, String orig)
	{
		instantiatedFunctions.put(instantiated, orig);
	}

	// Returns null if functionName is not an instantiated generic function.
	public FList<FunMeta> getGenericFunctions(String instantiated)
	{
		String s = instantiatedFunctions.get(instantiated);
		// The original name is always looked up in the Java function map, whatever language the
		// instantiation came from.
		return ((s != null) && !s.equals(instantiated) ? getFunctions(Language.JAVA, s) : null);
	}

	@Override
	public FunMeta addFunction(FunMeta fun)
	{
		synchronized (FUNCTION_LOCK)
		{
			// Only a C function that has a definition, has no enclosing type, is STATIC and is not
			// __file_scope_init goes into the per-file table; every function still reaches the
			// base table below.
			if (fun.definitionAvailable() && fun.getEnclosingType() == null && fun.checkModifiers(IRModifiers.STATIC) && fun.getSourceLanguage().isC() &&
					!(fun.getSimpleName().equals("__file_scope_init")))
			{
				List<FunMeta> list = fileStaticFunctionMap.get(fun.getSimpleName());
				if (list == null)
				{
					fileStaticFunctionMap.put(fun.getSimpleName(), list = new ArrayList<FunMeta>());
				}
				list.add(fun);
			}
			return super.addFunction(fun);
		}
	}

	public List<FunMeta> getFileStaticFunctionsBySimpleName(String simpleName)
	{
		List<FunMeta> result;
		result = fileStaticFunctionMap.get(simpleName);
		// Returns a copy, so callers cannot change the stored list, and an empty list when the
		// name is unknown.
		return (result == null ? Collections.<FunMeta> emptyList() : new ArrayList<FunMeta>(result));
	}

	public void mapFunctionName(String uniqueName, FunMeta existingMeta)
	{
		FunMeta existing;
		FList<FunMeta> existingArr;

		synchronized (FUNCTION_LOCK)
		{
			final Map<String, FList<FunMeta>> map = getFunmapForLanguage(existingMeta.getSourceLanguage());

			// Binding a name that is already bound succeeds only when it is bound to the same
			// FunMeta object; a different one raises IllegalStateException naming both source
			// locations.
			if ((existingArr = map.get(uniqueName)) != null)
			{
				assert (existingArr.size() == 1) : "static function " + uniqueName + " should be unique";
				existing = existingArr.get(0);
				if (existing != existingMeta)
				{
					throw new IllegalStateException("Can't map in existing function: " + uniqueName + " at: " + map.get(uniqueName).get(0).getSourceLocation() + " and also at: " + existingMeta.getSourceLocation());
				}
			}
			else
			{
				// A new name is bound to a one-element list holding existingMeta.
				map.put(uniqueName, new FTreeList<FunMeta>(existingMeta));
			}
		}
	}

	public synchronized List<TypeMeta> load(IRCompilationUnit nst)
	{
		ArrayList<TypeMeta> types = new ArrayList<TypeMeta>();
		List<TypeMeta> load = new ArrayList<TypeMeta>();
		Map<IRClassDecl, TypeMeta> redecls = new IdentityHashMap<IRClassDecl, TypeMeta>();

		// Create and load types
		synchronized (TYPE_LOCK)
		{
			synchronized (FUNCTION_LOCK)
			{
			for (final IRDecl node : nst.getChildren())
			{
				if (node instanceof IRClassDecl)
				{
					final IRClassDecl cd = (IRClassDecl) node;
					// An already known class name creates no new TypeMeta; its declaration is kept
					// in redecls and applied with loadRedecl after the new types load.
					final TypeMeta existingTm = typeExists(cd.getName(), cd.getLanguage()) ? getType(cd
							.getName(), cd.getLanguage()) : null;
					//Class type already exists, delay its loading
					if (existingTm != null)
					{
						types.add(existingTm);
						redecls.put(cd, existingTm);
						continue;
					}

					// Class type does not exist, load it completely
					final TypeMeta tm;
					// Placeholder classes named ~PHPGenericType in PHP or ~PythonGenericType in
					// Python, and every class of a dynamically typed language, get a
					// DynamicTypeMeta; the rest get a plain TypeMeta.
					if (nst.getSourceLanguage().isPhp()
							&& "~PHPGenericType".equals(cd.getName()))
					{
						tm = new DynamicTypeMeta(cd);
					} else if (nst.getSourceLanguage().isPython()
							&& "~PythonGenericType".equals(cd.getName()))
					{
						tm = new DynamicTypeMeta(cd);
					} else if (nst.getSourceLanguage().isDynamicallyTyped())
					{
						tm = new DynamicTypeMeta(cd);
					} else
					{
						tm = new TypeMeta(cd);
					}
					// Each new type is added to the table in this first pass, before load() runs
					// on any of them in the next loop.
					addType(tm);
					types.add(tm);
					load.add(tm);
				}
			}
			for (final TypeMeta tm : load)
			{
				tm.load();
			}
			for (Map.Entry<IRClassDecl, TypeMeta> entry : redecls.entrySet())
			{
				entry.getValue().loadRedecl(entry.getKey());
			}

			// Create storage meta
			for (final IRDecl node : nst.getChildren())
			{
				if (node instanceof IRVarDecl)
				{
					final IRVarDecl decl = Util.cast(node);
					// Storage is registered only after all types of the unit are loaded.
					decl.registerStorage();
				}
			}

			//Load functionsMeta's for global functions (and anonymous classes)
			for (IRDecl node : nst.getChildren()) {
				if (node instanceof IRFunDecl) {
					IRFunDecl fun = (IRFunDecl) node;
					FunMeta fm = null;

					Language lang = fun.getCompilationUnit().getSourceLanguage();
					Map<String, FList<FunMeta>> funTable = getFunmapForLanguage(lang);
					// Functions are looked up by unique name in the table of the unit's source
					// language.
					FList<FunMeta> existing = funTable.get(fun.getUniqueName());
					if (existing == null) {
						// Check builtins
						FunMeta builtin = getBuiltinFunmapForLanguage(lang).get(fun.getUniqueName());
						// When the name is a builtin of that language, no FunMeta is created and
						// fm stays null.
						if (builtin == null) {
							fm = new FunMeta(fun);
							fm = addFunction(fm);
						}
					} else {
						// Duplicate, overwrite only if "nontrivial".
						if (fun.getBody() != null) {
							// When the existing entry has no definition and this one is a
							// definition, the definition is copied into the existing FunMeta, so
							// that object stays the one in the table.
							if ((!existing.get(0).definitionAvailable()) && NameTable.isDefinition(fun)) {
								fm = existing.get(0);
								fm.copyDefinitionFrom(new FunMeta(fun));
							} else {
								// Otherwise a new FunMeta is added with the first existing entry's
								// enclosing type, and every caller edge of each existing entry is
								// copied onto it, retargeted.
								fm = new FunMeta(fun);
								fm.setEnclosingType(existing.get(0).getEnclosingType());
								fm = addFunction(fm);
								// transfer callers
								for (FunMeta ex : existing) {
									Set<CallGraphEdge> callerEdges = ex.getCallerEdges();
									for (CallGraphEdge cge : callerEdges) {
										fm.addCaller(cge.getCopyForTarget(fm));
									}
								}
								// Java methods of a class seen again outside a function-model unit
								// trigger warning 1214, once per (class, file) pair.
								if (fm.getSourceLanguage().isJava() && (fm.getEnclosingType() != null) && (!fun.getCompilationUnit().isFunctionModelCU())) {
									Pair<String, FilePath> classfile = Pair.of(fm.getEnclosingType().getCanonicalName(), fm.getSourceLocation().getFile());
									if (warnedForDupClass.add(classfile))
										MessageManager.warning(1214, fm.getEnclosingType().getCanonicalName(), existing.get(0).getSourceLocation().getFile(), fm.getSourceLocation().getFile().getPlatformSpecificString());
								}
							}
						}
					}
					if (fun.getBody() == null) {
					}
				}
			}
			// Set typedefs; typedefs have unique names
			final FSet<TypeDefMeta> typeDefs = nst.getTypeDefs();
			if ( typeDefs != null ) {
				for ( TypeDefMeta def : typeDefs ) {
					// Each typedef's type is parented to this unit before being stored; a later
					// typedef with the same unique name replaces the earlier one.
					def.getNSTType().setParent(nst);
					addTypedef(def.getUniqueName(), def);
				}
			}
			}
		}
		return types;
	}

	private void addTypedef(String name, TypeDefMeta typedef)
	{
		typedefMap.put(name,typedef);
	}

	public Type getTypeForTypedef(String typedefName)
	{
		// Unknown typedef names give null instead of a type.
		TypeDefMeta typedef = typedefMap.get(typedefName);
		// "builtin types" are often not defined
		return typedef == null ? null : typedef.getType();
	}

	/**
	 * Set the type of TCHAR, logging if it differs from a previously set value.
	 */
	public synchronized void setTCHARType(Type.Primitive tcType)
	{
		assert (tcType != null);
		// A conflicting earlier value is only logged; the new value always replaces it.
		if ((tCHARType != null) && !tcType.equals(tCHARType))
		{
			MessageManager.log("Incompatible TCHAR types seen: " + tCHARType + " and " + tcType);
		}
		MessageManager.log("Set TCHAR type to: " + tcType);
		tCHARType = tcType;
	}

	public synchronized Type.Primitive getTCHARType(){
		// WCHAR is returned while no TCHAR type has been set.
		return (tCHARType == null ? Type.WCHAR : tCHARType);
	}
	
	public TypeDefMeta getTypeDef(String name){
		
		return typedefMap.get(name);
	}

	/*
	 * Sets up the current NST to be ready for incremental analysis: the
	 * current NST is kept as the old one and a fresh one replaces it.
	 */
	public static void setupIncremental()
	{

		// The old table must be saved before BACKEND is replaced, since getBACKEND() returns the
		// current one.
		NameTable.setOldNameTable(getBACKEND());

		// Create a new NST for the new code
		NameTable.setBACKEND(new BackEndNameTable());
	}

	/*
	 * Merges data in the old and new NST which are needed for incremental 
	 * analysis, and stores them in the new NST.
	 */
	public static void mergeIncrementalBeforeSaving()
	{

		Map<String, TypeMeta> oldTypes, newTypes;
		for (Language lang : Language.values())
		{

			// Add RuleDefinedReturnTypes
			oldTypes = getOldNameTable().types.get(lang);
			newTypes = getBACKEND().types.get(lang);
			for (Map.Entry<String, TypeMeta> entry : oldTypes.entrySet())
			{
				// Only RuleDefinedReturnType entries of the old table are copied, and only under
				// keys the new table lacks, so types from the new code win.
				if (entry.getValue() instanceof RuleDefinedReturnType)
				{
					if (newTypes.get(entry.getKey()) == null)
					{

						newTypes.put(entry.getKey(), entry.getValue());
					}
				}
			}
		}
	}

	
}
