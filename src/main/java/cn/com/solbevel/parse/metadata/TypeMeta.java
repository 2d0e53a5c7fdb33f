/*
 * Holds the metadata of one declared type and fills it lazily from its class declaration node.
 * load() resolves the supertypes through the name table, then builds the function map (overloads
 * grouped by simple name) and the field map, registering each member with the name table as well.
 * Types built without a declaration node start with empty supers and member maps, so loading has
 * nothing more to build. Lookups such as isA, getField, getFunctions and getAllFunctions call
 * load() and then walk the supertypes recursively. createClone yields a copy bound to type
 * arguments, and its getGenericType leads back to the source type.
 */
package cn.com.solbevel.parse.metadata;

import cn.com.solbevel.parse.ir.IRModifierSet;
import cn.com.solbevel.parse.ir.IRModifiers;
import cn.com.solbevel.parse.ir.Modifiable;
import cn.com.solbevel.parse.ir.util.Tools;
import cn.com.solbevel.parse.translator.java.TypeSystem;
import cn.com.solbevel.parse.translator.nodes.STClassDecl;
import cn.com.solbevel.parse.translator.nodes.STExtendsList;
import cn.com.solbevel.parse.translator.nodes.STFieldDecl;
import cn.com.solbevel.parse.translator.nodes.STFunDecl;
import cn.com.solbevel.parse.translator.nodes.STImplementsList;
import cn.com.solbevel.parse.translator.nodes.STNode;
import cn.com.solbevel.parse.translator.nodes.STType;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.scan.util.collections.TightMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class TypeMeta extends Symbol<STClassDecl> implements Modifiable {

	private final FrontEndNameTable nameTable;
	private final String uniqueName;
	private final Namespace namespace;
	private final String simpleName;
	private final String canonicalName;

	/**
	 * Takes the unique name, namespace, simple and canonical names and modifiers from the
	 * declaration; members are loaded later, on first use.
	 */
	public TypeMeta(FrontEndNameTable nameTable, STClassDecl decl) {
		this(nameTable, decl.getName(), decl.getNamespace(), decl.getNamespaceLocalName(),
				Tools.getCanonicalTypeName(decl), decl.getModifiers(), decl);
	}

	/**
	 * Every constructor sets this, and setModifiers and clearModifiers refuse changes, so it stays
	 * as constructed.
	 */
	protected IRModifierSet modifiers = IRModifierSet.EMPTY;

	public TypeMeta(FrontEndNameTable nt, String subName, Namespace ns, String simpleName, String canonicalName,
					IRModifierSet modifiers) {
		this(nt, subName, ns, simpleName, canonicalName, modifiers, null);
	}

	public TypeMeta(FrontEndNameTable nt, String subName, Namespace ns, String simpleName, String canonicalName,
					IRModifierSet modifiers, STClassDecl declNode) {
		super(declNode);
		this.nameTable = nt;
		this.uniqueName = subName;
		this.namespace = ns;
		this.simpleName = simpleName;
		this.canonicalName = canonicalName;
		this.modifiers = modifiers;
		// Without a declaration there is nothing to load, so the three caches start empty here and
		// load() leaves them as they are.
		if (declNode == null) {
			supers = new TypeMeta[0];
			fieldMap = new TightMap.Linked<>();
			funMap = new TightMap.Linked<>();
		}
	}

	/**
	 * Null for plain types; the views made by instantiateSuper return their converted type
	 * arguments instead.
	 */
	public List<TypeSystem.Type> getTypeInstances() { return null; }

	/**
	 * Null means not built yet; load() checks each of these three separately and fills only the
	 * ones still null.
	 */
	protected Map<String, FieldMeta> fieldMap = null;
	protected Map<String, FunMeta[]> funMap = null;
	protected TypeMeta[] supers = null;

	/**
	 * Recomputes only the supertypes; the function and field maps are kept.
	 */
	public void reLoadSupers() {
		this.supers = null;
		loadSupers();
	}

	private boolean isInner = false;

	public void setInnerClass(boolean b) { isInner = b; }

	public boolean isInnerClass() { return isInner; }

	/**
	 * Breadth-first walk over the given types and everything above them, with the starting types
	 * included in the result. The seen set stops repeated visits, so diamond or cyclic hierarchies
	 * still end.
	 */
	private Set<TypeMeta> getAllSupers(List<TypeMeta> types) {
		Set<TypeMeta> all = new HashSet<TypeMeta>();
		Set<TypeMeta> seen = new HashSet<TypeMeta>();
		Queue<TypeMeta> work = new LinkedList<TypeMeta>();

		for (TypeMeta type : types) {
			work.add(type);
		}

		while (!work.isEmpty()) {
			TypeMeta next = work.remove();
			if (seen.contains(next)) {
				continue;
			}
			seen.add(next);

			for (TypeMeta type : next.getSupers()) {
				work.add(type);
			}

			all.add(next);
		}

		return all;
	}

	/**
	 * Builds a view of superType that reports the given type parameters, converted to TypeSystem
	 * types, while its supers, functions and fields are delegated to superType itself.
	 */
	private TypeMeta instantiateSuper(List<STType> typeParameters, TypeMeta superType) {
		final List<TypeSystem.Type> converted = new ArrayList<TypeSystem.Type>();
		for (STType type : typeParameters) {
			converted.add(TypeSystem.Utils.convert(type));
		}
		return new TypeMeta(nameTable, superType.getUniqueName(), superType.getNamespace(),
				superType.getSimpleName(), superType.getCanonicalName(),
				superType.modifiers, superType.getDeclNode()) {
			@Override
			public List<TypeSystem.Type> getTypeInstances() { return converted; }
			@Override
			public TypeMeta[] getSupers() { return superType.getSupers(); }
			@Override
			public Map<String,FunMeta[]> getFunctions() { return superType.getFunctions(); }
			@Override
			public Map<String,FieldMeta> getFieldMap() { return superType.getFieldMap(); }
		};
	}

	public void loadSupers() {
		// Supers are resolved once; later calls return at once until unload or reLoadSupers clears
		// them.
		if (supers != null) return;
		supers = new TypeMeta[0]; // prevent stack overflow on recursive supers
		if (getDeclNode() == null) return;
		STExtendsList el = getDeclNode().getExtendsList();
		STImplementsList il = getDeclNode().getImplementsList();
		List<TypeMeta> types = new ArrayList<TypeMeta>();
		// Extends entries come before implements entries, which fixes the order in which later
		// lookups search supertypes.
		if (el != null) {
			for (int i = 0; i < el.getChildCount(); i++) {
				STType extend = (STType) el.getChild(i);
				TypeMeta superType = nameTable.getType(extend.getNamedType());
				types.add(superType);
			}
		}
		if (il != null) {
			for (int i = 0; i < il.getChildCount(); i++) {
				STType extend = (STType) il.getChild(i);
				TypeMeta superType = nameTable.getType(extend.getNamedType());
				types.add(superType);
			}
		}
		// If any supertype chain leads back to this type, supers stays empty. Example: A extends
		// B, B extends A. Loading A empties A's supers and resolves B; loading B sees A with no
		// supers yet and keeps [A]. Back in A, the walk from B reaches A, so A keeps an empty
		// array.
		if (!getAllSupers(types).contains(this)) {
			supers = types.toArray(new TypeMeta[0]);
		}
	}

	public boolean isUserDefined() { return true; }

	/**
	 * Precondition: funMap is null. load() only calls this in that case, and a second call throws.
	 */
	protected void loadFunctions() {
		if (funMap != null) {
			throw new IllegalStateException();
		}
		Map<String, ArrayList<FunMeta>> tmpMap = new TightMap.Linked<String, ArrayList<FunMeta>>();
		// The null test in the loop condition leaves a type without a declaration with an empty
		// map.
		for (int i = 0; getDeclNode() != null && i < getDeclNode().getChildCount(); i++) {
			STNode n = getDeclNode().getChild(i);
			if (n instanceof STFunDecl) {
				STFunDecl fd = (STFunDecl) n;
				FunMeta fm = Tools.createFunMeta(nameTable, fd);
				ArrayList<FunMeta> dest;
				// Overloads share one list per simple name, kept in declaration order, and each
				// function is also registered with the name table.
				if (tmpMap.containsKey(fm.getSimpleName())) {
					dest = tmpMap.get(fm.getSimpleName());
				} else {
					dest = new ArrayList<FunMeta>();
					tmpMap.put(fm.getSimpleName(), dest);
				}
				nameTable.addFunction(fm);
				dest.add(fm);
			}
		}
		// The lists become arrays, the form that addFun and removeFun replace as a whole.
		funMap = new TightMap.Linked<String, FunMeta[]>();
		for (String key : tmpMap.keySet()) {
			ArrayList<FunMeta> val = tmpMap.get(key);
			FunMeta[] fm = val.toArray(new FunMeta[val.size()]);
			funMap.put(key, fm);
		}
	}

	/**
	 * Builds one field per field declaration, converting its declared type through the name table,
	 * and registers each field with the name table too.
	 */
	protected void loadFields() {
		fieldMap = new TightMap.Linked<String, FieldMeta>();
		for (int i = 0; getDeclNode() != null && i < getDeclNode().getChildCount(); i++) {
			STNode n = getDeclNode().getChild(i);
			if (n instanceof STFieldDecl) {
				STFieldDecl fd = (STFieldDecl) n;
				String name = fd.getName();
				Type type = Tools.sttypeToType(nameTable, fd.getType());
				FieldMeta fm = new FieldMeta(this, name, type,
						fd.getModifiers(), null, fd);
				// addField calls load(). load() sets its flag before calling this method, so that
				// nested call returns at once instead of recursing.
				addField(fm);
				nameTable.registerField(fm, fd);
			}
		}
	}

	public Language getSourceLanguage() {
		return getNamespace().getSourceLanguage();
	}

	public FrontEndNameTable getNameTable()
	{
		return nameTable;
	}

	/**
	 * Matches by canonical name through the supertypes first, then retries with either side
	 * replaced by its generic type, so a clone from createClone counts as its source type and the
	 * reverse.
	 */
	public boolean isA(TypeMeta type)
	{
		load();
		if (isA(type.getCanonicalName())) return true;

		TypeMeta gt = type.getGenericType();
		if (gt != null && isA(gt)) return true;

		gt = getGenericType();
		if (gt != null && gt.isA(type)) return true;

		return false;
	}

	/**
	 * Walks the supertypes depth-first, comparing canonical names as strings; this cannot loop,
	 * because loadSupers leaves a cyclic type with no supers.
	 */
	public boolean isA(String type)
	{
		load();
		if (getCanonicalName().equals(type))
			return true;
		if (getSupers() == null) {
			load();
		}
		if (getSupers() == null) {
			return false;
		}
		for (TypeMeta aSuper : getSupers()) {
			if (aSuper.isA(type))
				return true;
		}
		return false;
	}

	@Override
	public String toString() {
		// Clones append their type argument map in Map.toString form; plain types print only the
		// canonical name.
		@SuppressWarnings("rawtypes") Map typeArgs = getTypeArguments();
		return getCanonicalName() + ((typeArgs != null && !typeArgs.isEmpty()) ? typeArgs.toString() : "");
	}

	public String getSimpleName() {
		return simpleName;
	}

	@Deprecated
	public String getName() {
		return uniqueName;
	}

	public String getUniqueName() {
		return uniqueName;
	}

	public String getCanonicalName() {
		return canonicalName;
	}

	/**
	 * 判断类型是否为嵌套类型
	 * 对于非java语言无有效判断
	 */
	public boolean isNestedClass() {
		// True only for languages with nested classes whose simple name contains '$'.
		if (getSourceLanguage().hasNestedClasses() && getSimpleName().indexOf('$') >= 0) {
			return true;
		}
		return false;
	}

	/**
	 * 返回类型真实的简单名，即去掉外层类前缀后的部分
	 */
	public String getTrueSimpleName() {
		String simpleName = getSimpleName();
		if (getSourceLanguage().hasNestedClasses()) {
			// With no '$', lastIndexOf gives -1 and the whole name is kept; 'Outer$Inner' gives
			// 'Inner'.
			int d = simpleName.lastIndexOf('$');
			return simpleName.substring(d + 1);
		} else {
			return simpleName;
		}
	}

	public boolean isInterface() {
		return checkModifiers(IRModifiers.INTERFACE);
	}

	public boolean allowsAccess(String packageName) {
		return true;
	}

	public Type getType() {
		return Type.get(this);
	}

	@Override
	public TypeMeta getEnclosingType() {
		if (isNestedClass()) {
			// Cuts the canonical name at its last '$' and looks that up, e.g. 'p.Outer$Inner'
			// resolves 'p.Outer'.
			return nameTable.getType(getCanonicalName().substring(0, getCanonicalName().lastIndexOf('$')));
		}
		return null;
	}

	public TypeMeta[] getSuperClasses() {
		return getSupers();
	}

	public TypeMeta[] getSupers() {
		loadSupers();
		return supers;
	}

	private LinkedHashSet<TypeMeta> dfSuperSet = null;

	/**
	 * Cached after the first call. It holds the type itself first, then its supertypes
	 * depth-first, skipping UnknownTypeMeta entries and anything above them; types reached twice
	 * keep their first position.
	 */
	public Set<TypeMeta> getAllSupers() {
		loadSupers();
		LinkedHashSet<TypeMeta> result = dfSuperSet;
		if (result == null) {
			result = new LinkedHashSet<TypeMeta>();
			result.add(this);
			buildSuperSet(this, result);
			dfSuperSet = result;
		}
		return result;
	}

	private static void buildSuperSet(TypeMeta tm, Set<TypeMeta> set) {
		for (TypeMeta aSuper : tm.getSupers()) {
			if (aSuper instanceof UnknownTypeMeta) {
				// ignore
			} else {
				set.add(aSuper);
				buildSuperSet(aSuper, set);
			}
		}
	}

	public Map<String, FieldMeta> getFieldMap() {
		load();
		return fieldMap;
	}

	public Map<String, FunMeta[]> getFunctions() {
		load();
		return funMap;
	}

	public FieldMeta getField(String name) {
		return getField(name, true);
	}

	/**
	 * 查找field，先查本类，再依次查父类
	 * @param name
	 * @param topLevel
	 * @return
	 */
	public FieldMeta getField(String name, boolean topLevel)
	{
		load();

		if (getFieldMap().containsKey(name)) {
			return getFieldMap().get(name);
		}

		for (TypeMeta aSuper : getSupers()) {
			FieldMeta fm = aSuper.getField(name, false);
			if (fm != null)
				return fm;
		}
		return null;
	}

	/**
	 * Adds a public field typed as the '__ssy__object' type. It returns null and adds nothing if
	 * this is that type or the name table already has a function of that name.
	 */
	private FieldMeta defineJavaScriptField(String name)
	{
		if (!getUniqueName().equals("__ssy__object") && nameTable.getFunction(name) == null) {
			TypeMeta javaScriptObject = nameTable.getType("__ssy__object");
			FieldMeta fm = new FieldMeta(this, name, Type.get(javaScriptObject),
					new IRModifierSet(IRModifiers.PUBLIC), null);
			addField(fm);
			return fm;
		}
		return null;
	}

	/**
	 * @return 本类已加载的同名字段，不触发加载
	 */
	public FieldMeta getLocalFieldNoLoad(String name) {
		if(fieldMap == null){
			return null;
		}else {
			return fieldMap.get(name);
		}
	}

	/**
	 * Replaces any field already stored under the same simple name and makes this type its owner.
	 */
	public void addField(FieldMeta fm) {
		load();
		getFieldMap().put(fm.getSimpleName(), fm);
		fm.setEnclosingType(this);
	}

	/**
	 * Removes whatever field is stored under fm's simple name, even if it is a different object.
	 */
	public void removeField(FieldMeta fm) {
		getFieldMap().remove(fm.getSimpleName());
	}

	public Collection<FieldMeta> getLocalFields() {
		load();
		return getFieldMap().values();
	}

	/**
	 * Local fields only; inherited ones are not included.
	 */
	public FieldMeta[] getFields() {
		load();
		Collection<FieldMeta> fields = getLocalFields();
		return fields.toArray(new FieldMeta[fields.size()]);
	}

	public Collection<FunMeta> getFunctions(String name) {
		Set<FunMeta> result = new LinkedHashSet<FunMeta>();
		getFunctions(result, name);
		return result;
	}

	/**
	 * Signature match used to hide duplicates. It needs the same simple name, the same return Type
	 * object, the same parameter count and static flag, and the same Type object at each position;
	 * position 0 is skipped for non-static functions.
	 */
	private boolean isSame(FunMeta f1, FunMeta f2) {
		if (!StringUtils.equals(f1.getSimpleName(), f2.getSimpleName())) {
			return false;
		}
		if (f1.getReturnType() != f2.getReturnType()) {
			return false;
		}
		Type[] f1Parameters = f1.getParameterTypes();
		Type[] f2Parameters = f2.getParameterTypes();
		if (f1Parameters.length != f2Parameters.length) {
			return false;
		}
		if (f1.checkModifiers(IRModifiers.STATIC) != f2.checkModifiers(IRModifiers.STATIC)) {
			return false;
		}
		int base = f1.checkModifiers(IRModifiers.STATIC) ? 0 : 1;
		for (int i = base; i < f1Parameters.length; i++) {
			if (f1Parameters[i] != f2Parameters[i]) {
				return false;
			}
		}
		return true;
	}

	private boolean sameFunction(Set<FunMeta> functions, FunMeta maybe) {
		for (FunMeta test : functions) {
			if (isSame(test, maybe)) {
				return true;
			}
		}
		return false;
	}

	public Set<FunMeta> getAllFunctions() {
		Set<FunMeta> all = new LinkedHashSet<FunMeta>();
		getAllFunctions(all);
		return all;
	}

	public void getAllFunctions(Set<FunMeta> all) {
		load();
		for (FunMeta[] functions : this.getFunctions().values()) {
			for (FunMeta function : functions) {
				if ((getSourceLanguage() != Language.JAVA) ||
						(!sameFunction(all, function) || !isInterface())) {
					all.add(function);
				}
			}
		}

		for (TypeMeta aSuper : getSupers()) {
			aSuper.getAllFunctions(all);
		}
	}

	/**
	 * Same filtering as getAllFunctions, restricted to one name.
	 */
	void getFunctions(Set<FunMeta> result, String name) {
		load();
		FunMeta[] fm = getFunctions().get(name);
		if (fm != null) {
			for (FunMeta function : fm) {
				if ((getSourceLanguage() != Language.JAVA) ||
						(!sameFunction(result, function) || !isInterface())) {
					result.add(function);
				}
			}
		}
		for (TypeMeta aSuper : getSupers()) {
			aSuper.getFunctions(result, name);
		}
	}

	/**
	 * If a function with the same unique name and the same return Type object is already present,
	 * nothing changes and fm's owner is left alone. Otherwise fm is appended to a one-longer copy
	 * of the overload array.
	 */
	public void addFun(FunMeta fm) {
		load();
		if (getFunctions().containsKey(fm.getSimpleName())) {
			FunMeta[] funs = getFunctions().get(fm.getSimpleName());
			for (FunMeta ex : funs) {
				if (ex.getUniqueName().equals(fm.getUniqueName())) {
					if (ex.getReturnType() == fm.getReturnType()) {
						return;
					}
				}
			}
			FunMeta[] funstmp = new FunMeta[funs.length + 1];
			System.arraycopy(funs, 0, funstmp, 0, funs.length);
			funstmp[funs.length] = fm;
			getFunctions().put(fm.getSimpleName(), funstmp);
		} else {
			getFunctions().put(fm.getSimpleName(), new FunMeta[]{fm});
		}
		fm.setEnclosingType(this);
	}

	/**
	 * Removes by identity, and the name must already be in the function map. The key stays,
	 * possibly holding an empty array.
	 */
	public void removeFun(FunMeta fm) {
		FunMeta[] funs = getFunctions().get(fm.getSimpleName());
		ArrayList<FunMeta> funstmp = new ArrayList<FunMeta>(funs.length - 1);
		for (FunMeta fun : funs) {
			if (fun != fm) {
				funstmp.add(fun);
			}
		}
		getFunctions().put(fm.getSimpleName(), funstmp.toArray(new FunMeta[funstmp.size()]));
	}

	/**
	 * Returns a copy, so callers may change it; a name with no overloads gives an empty array.
	 */
	public FunMeta[] getLocalFunctions(String name) {
		load();
		ArrayList<FunMeta> result = new ArrayList<FunMeta>();
		FunMeta[] fm = getFunctions().get(name);
		if (fm != null) {
			for (FunMeta aFm : fm) {
				result.add(aFm);
			}
		}
		fm = new FunMeta[result.size()];
		result.toArray(fm);
		return fm;
	}

	public Collection<FunMeta> getLocalFunctions() {
		load();
		ArrayList<FunMeta> result = new ArrayList<FunMeta>();
		for (FunMeta[] funMetas : getFunctions().values()) {
			for (FunMeta funMeta : funMetas) {
				result.add(funMeta);
			}
		}
		return result;
	}

	/**
	 * Exact match only: the same parameter count, the same varargs flag and equal types at every
	 * position. The first such overload in declaration order wins; otherwise the result is null.
	 */
	public FunMeta getLocalFunction(String name, Type[] argTypes, boolean isVarArg) {
		FunMeta[] choices = getLocalFunctions(name);

		for (FunMeta choice : choices) {
			if (choice.getParameterTypes().length != argTypes.length)
				continue;

			if (choice.isVarArg() != isVarArg)
				continue;

			boolean match = true;
			for (int j = 0; j < argTypes.length; j++) {
				if (!argTypes[j].equals(choice.getParameterTypes()[j])) {
					match = false;
					break;
				}
			}

			if (match)
				return choice;
		}

		return null;
	}

	private boolean loaded = false;

	/**
	 * The flag is set first so that calls made back into load() during loading return at once. The
	 * steps run supertypes, then functions, then fields, each only if still null.
	 */
	public void load() {
		if (loaded) {
			return;
		}
		loaded = true;
		if (supers == null) {
			loadSupers();
		}
		if (funMap == null) {
			loadFunctions();
		}
		if (fieldMap == null) {
			loadFields();
		}
	}

	/**
	 * Loads the whole type as a side effect, although the modifiers were fixed at construction.
	 */
	@Override
	public boolean checkModifiers(IRModifiers... modifiers) {
		load();
		return this.modifiers.contains(modifiers);
	}

	@Override
	public IRModifierSet getModifiers() {
		load();
		return modifiers;
	}

	@Override
	public void setModifiers(IRModifiers... modifiers) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void clearModifiers(IRModifiers... modifiers) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Null for ordinary types; clones override it to return their source type.
	 */
	public TypeMeta getGenericType() {
		return null;
	}

	@SuppressWarnings("rawtypes")
	public Map getTypeArguments() {
		return null;
	}

	@SuppressWarnings("rawtypes")
	public TypeMeta createClone(String newName, final Map typeArgs) {
		return new TypeMeta(nameTable, newName, getNamespace(), getSimpleName(), getCanonicalName(),
				modifiers, getDeclNode()) {
			{
				supers = TypeMeta.this.supers;
				fieldMap = new TightMap.Linked<String, FieldMeta>();
				funMap = new TightMap.Linked<String, FunMeta[]>();
			}

			@Override
			public TypeMeta getGenericType() {
				TypeMeta ret = TypeMeta.this.getGenericType();
				if (ret == null) {
					return TypeMeta.this;
				} else {
					return ret;
				}
			}

			@Override
			public Map getTypeArguments() {
				return typeArgs;
			}
		};
	}

	/**
	 * Overrides whatever loadSupers would compute, and later loads keep any non-null value.
	 */
	public void setSupers(TypeMeta[] supers) {
		this.supers = supers;
	}

	public Namespace getNamespace() {
		return namespace;
	}

	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * Clears the flag and all three caches, then loads again from the declaration.
	 */
	public void reload() {
		this.loaded = false;
		unload();
		load();
	}

	/**
	 * Leaves the loaded flag set. After unload alone, load() returns early and the getters see
	 * null; reload() resets the flag.
	 */
	public void unload() {
		fieldMap = null;
		funMap = null;
		supers = null;
	}

}
