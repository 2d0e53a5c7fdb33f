package cn.com.solbevel.scan.metadata;

import cn.com.solbevel.java.cache.HandleSerializerJSONType;
import cn.com.solbevel.java.rules.GlobalClassRule;
import cn.com.solbevel.messaging.MessageManager;
import cn.com.solbevel.parse.ir.IRModifierSet;
import cn.com.solbevel.parse.ir.IRModifiers;
import cn.com.solbevel.parse.ir.Modifiable;
import cn.com.solbevel.parse.ir.SourceInfo;
import cn.com.solbevel.parse.meta.SymbolKind;
import cn.com.solbevel.scan.backend.BackEnd;
import cn.com.solbevel.scan.ir.nodes.IRClassDecl;
import cn.com.solbevel.scan.ir.nodes.IRFieldDecl;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.nodes.IRType;
import cn.com.solbevel.scan.ir.nodes.IRTypeParameter;
import cn.com.solbevel.scan.ir.util.Tools;
import cn.com.solbevel.scan.ir.util.memory.IRRef;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.scan.meta.Symbol;
import cn.com.solbevel.scan.metadata.annotations.Annotation;
import cn.com.solbevel.scan.util.Timer;
import cn.com.solbevel.scan.util.serialization.Handle;
import cn.com.solbevel.scan.util.serialization.NameTableDataHandle;
import cn.com.solbevel.util.Util;
import cn.com.solbevel.util.fset.FHashMap;
import cn.com.solbevel.util.fset.FHashSet;
import cn.com.solbevel.util.fset.FLinkedHashSet;
import cn.com.solbevel.util.fset.FList;
import cn.com.solbevel.util.fset.FMap;
import cn.com.solbevel.util.fset.FSet;
import cn.com.solbevel.util.fset.FTreeList;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Metadata for one type. Supertypes and members are loaded lazily from the backing class
 * declaration. The transient links are written and read separately in pass 2 of serialization.
 */
@HandleSerializerJSONType
public class TypeMeta implements Modifiable, Symbol, Annotatable, NameTableData {
    
    /** The type's namespace-local name */
    private final String simpleName;
    
    /**
     * For Java, non-null only for nested classes. A numeric value marks an anonymous class, and a
     * "Lambda~" prefix marks a lambda class.
     */
    private String trueSimpleName;
    
    /** Alt-simple name */
    private String altSimpleName = null;
    
    /** The type's canonical name */
    private final String canonicalName;
    
    private String altCanonicalName;
    
    private final String uniqueName;
    
    /** List of type parameters, populated for generic types */
    private FList<Type.TypeVar> typeParameters = FTreeList.emptyList();
    
    /** Map from type parameter to upper bound type */
    private FMap<Type.TypeVar, TypeMeta> typeParameterUpperBounds = FHashMap.emptyMap();
    
    /** The type's size */
    private int size = -1;
    
    /** This type's namespace */
    private Namespace namespace;
    
    /** The type's language */
    @NotNull
    private final Language sourceLanguage;

    /** The type's CodeSecurity modifiers */
    protected IRModifierSet modifiers;
    
    /** The type's location in source code */
    private SourceInfo sourceLocation;
    
    /** Transient reference to the backing sea-nodes structure */
    private transient IRRef<IRClassDecl> nst = null;
    

    /** A map of name -> funDecl */
    private transient FMap<String, FList<FunMeta>> funMap = null;
    
    /** A set of super-types of this type (direct supers, not all supers)
     *  
     */
    private transient FSet<TypeMeta> supers = null;
    
    /** A set of sub-types of this type (direct subs, not all subs) */
    private transient FSet<TypeMeta> subs = FHashSet.emptySet();

    /** A transitively closed set of super-types of this type */
    private transient volatile FSet<TypeMeta> allSupers = null;
    
    /** A transitively closed set of sub-types of this type */
    private transient volatile FSet<TypeMeta> allSubs = null;
    
    /** A sorted list of the supertypes of this type */
    private transient FList<TypeMeta> allSupersSorted = null;
    
    /** map from simple name --> FieldMeta */
    protected FMap<String, FieldMeta> fieldMap = null;
    
    /** singleton storage designator */
    private SingletonMeta singletonStorage;
    
    /**
     * Types built here have no declaration, true simple name or alternate canonical name. Their
     * supertypes stay empty unless setSupers is called, and the size stays -1.
     */
    public TypeMeta(String name, Namespace ns, String simplename, String cpn, 
            IRModifierSet mods, @NotNull Language language) { 
        Timer.registerObject(this, "TypeMeta");
        assert null != name;
        assert null != ns;
        assert null != language;
        // either we are a known dependency, or we have a backend
        assert this instanceof UnknownTypeMeta ||
            this instanceof RuleDefinedReturnType ||
            null != NameTable.getBACKEND();
        uniqueName = name;
        namespace = ns;
        sourceLanguage = language;
        simpleName = simplename;
        canonicalName = cpn;
        modifiers = mods;
    } 
    
    public TypeMeta(IRClassDecl cd) { 
        Timer.registerObject(this, "TypeMeta");
        uniqueName = cd.getName();
        namespace = cd.getNamespace();
        simpleName = cd.getNamespaceLocalName();
        trueSimpleName = cd.getTrueSimpleName();
        altSimpleName = cd.getAltLocalName();
        assert null != getUniqueName();
        assert null != getNamespace();
        assert null != getSimpleName();
        // Note: alt-simple name can be null
        sourceLanguage = cd.getLanguage();
        modifiers = cd.getModifiers();
        canonicalName = Tools.getCanonicalTypeName(cd);
        altCanonicalName = cd.getAltCanonicalName();
        nst = IRNode.getRef(cd);
        size = cd.getSize();
        sourceLocation = cd.getSourceInfo();

        // Populate generic type parameter map
        for (IRTypeParameter param : cd.getTypeParameters()) {
            Type.TypeVar var = Type.getTypeVar(param.getName(), IRNode.getRef(cd));
            // Appended in declaration order. The upper bound is keyed by the same TypeVar.
            typeParameters = typeParameters.withLast(var); // carefully append
            typeParameterUpperBounds = typeParameterUpperBounds.with(var, param.getUpperBound());
        }
    }

    
    @Override
    @NotNull
    public Language getSourceLanguage() {
        return sourceLanguage;
    }
    
    /**
     * Also succeeds when either side's generic type matches. For example, an instantiated type is
     * checked through its generic type.
     */
    public boolean isA(TypeMeta type) {
        if (isA(type.getUniqueName()))
            return true;
        
        TypeMeta gt = type.getGenericType();
        if (gt != null && isA(gt))
            return true;
        
        gt = getGenericType();
        if (gt != null && gt.isA(type))
            return true;
        
        return false;
    }
    
    
    /** Returns true if this TypeMeta is, or is a subtype of, the type with the
     * given unique name. */
    public boolean isA(String uniqueName) {
        if (getUniqueName().equals(uniqueName)) return true;
        
        loadSupers();
        if (supers == null)
            return false;
        
        for (TypeMeta aSuper : supers) {
            if (aSuper.isA(uniqueName)) return true;
        }
        return false;
    }
    
    
    public void setSize(int sz) {
        assert size < 0 || sz == size;
        size = sz;
    }
    
    /** Get the size of this type */
    public int getSize() {
        return size;
    }
    
    /**
     * Return the canonical name of this type.
     */
    @Override
    public String toString() {
        return getCanonicalName();
    }

    /**
     * Get the type's local name. For class X {@code A.B.C.X}'s simple name is
     * just {@code X}.
     */
    @Override
    public String getSimpleName() {
        return simpleName;
    }

    /** Get the altname for this type */
    @Override
    public String getAltSimpleName() { 
        return altSimpleName;
    }
    
    /**
     * Get the type's unique name.
     */
    @Deprecated
    public String getName() {
        return uniqueName;
    }
    public String getUniqueName() {
        return uniqueName;
    }

    /**
     * Get the type's canonical name.
     * 
     * <pre>
     * A.B.C.X
     * </pre>
     */
    @Override
    public String getCanonicalName() {
        return canonicalName;
    }

    @Override
    public String getAltCanonicalName() {
        return altCanonicalName;
    }

    /** Returns true if this is a nested class */
    public boolean isNestedClass() {
        // For Java, nesting is known only from trueSimpleName. Other languages that have nested
        // classes use a '$' in the simple name.
        if (getSourceLanguage().isJava()) {
            if (null != trueSimpleName) return true;
            else return false;
        }
        else {
            if (!getSourceLanguage().hasNestedClasses()) return false;
            if (getSimpleName().indexOf('$') >= 0) 
                return true;
        }
        return false;
    }
    
    public boolean isAnonymousClass() {
        if (getSourceLanguage().isJava()) {
            if (trueSimpleName != null && StringUtils.isNumeric(trueSimpleName))
                return true;
        }
        return false;
    }
    
    public boolean isLambdaClass() {
        if (getSourceLanguage().isJava()) {
            if (trueSimpleName != null && trueSimpleName.startsWith("Lambda~"))
                return true;
        }
        return false;
    }
    
    /** Returns the true simple name of this symbol, i.e., just the unqualified simple name */
    @Override
    public String getTrueSimpleName() {
        String simpleName = getSimpleName();
        if (!getSourceLanguage().hasNestedClasses()) 
            return simpleName;

        // For Scala, "Foo$" becomes "Foo". A Scala name without a trailing '$' falls through to
        // the '$' split below.
        if (getSourceLanguage().isScala()) {
            // scala uses simplename...$
            if (simpleName.charAt(simpleName.length()-1) == '$') 
                return simpleName.substring(0, simpleName.length()-1);
        }
        else if (getSourceLanguage().isJava()) {
            return (trueSimpleName == null ? simpleName : trueSimpleName);
        }
        
        // other nested classes
        int d = simpleName.lastIndexOf('$');
        return simpleName.substring(d+1);        
    }
    
    
    /** Returns whether this type is an interface */
    public boolean isInterface() {
        return checkModifiers(IRModifiers.INTERFACE);
    }
    
    /** Returns whether this type is abstract */
    public boolean isAbstract() {
        return checkModifiers(IRModifiers.ABSTRACT);
    }

    /** Returns true if this is actually an xamarin interface listener type */
    public boolean isXamarinFuncInterface() {
        if (sourceLanguage.isXamarinAndroid() && checkModifiers(IRModifiers.ANDROID) && 
                isInterface())
            return true;
        
        return false;        
    }
    
    /** Returns the type object for this type */
    @Override
    public Type getType() {
        return Type.get(this);
    }

    /** If this type is declared in an enclosing class, return the type of the
     * enclosing class; otherwise, return null. */
    @Override
    public TypeMeta getEnclosingType() {
        if (isNestedClass()) {
            // Strips "$" plus the true simple name from the unique name. For example,
            // "a.Outer$Inner" with true simple name "Inner" gives endIndex 13 - 5 - 1 = 7, which
            // is "a.Outer".
            if (getSourceLanguage().isJava() && getUniqueName()
                            .endsWith('$' + trueSimpleName)) {
                int endIndex = getUniqueName().length() - trueSimpleName.length() - 1;
                return NameTable.getBACKEND().getType(getUniqueName().substring(0,
                                                                                endIndex),
                                                      getSourceLanguage());
            } else {
                
                // Otherwise the enclosing type's name is everything before the last '$' of the
                // unique name.
                return NameTable.getBACKEND().getType(getUniqueName().substring(0,
                                                                                getUniqueName().lastIndexOf('$')),
                                                                                getSourceLanguage());
            }
        }
        
        else
            return null;
    }
    
    /** Returns this type's type parameters */
    public FList<Type.TypeVar> getTypeParameters() {
        return this.typeParameters;
    }
    
    /** Returns the upper type bound for the type parameter {@code param}, or
     * null if no such parameter exists for this type. */
    public TypeMeta getTypeParameterUpperBound(Type.TypeVar param) {
        return this.typeParameterUpperBounds.get(param);
    }
    
    @NotNull
    public FSet<TypeMeta> getSubs() {
        loadSupers();
        return subs;
    }

    /** Returns the direct subclasses for the type; possibly empty */
    @NotNull
    public FSet<TypeMeta> getSubClasses() {
        return getSubs();
    }

    /** Returns the direct subclasses for the type; possibly empty */
    @NotNull
    public FSet<TypeMeta> getAllSubClasses() {
        return getSubs();
    }
   
    @NotNull
    public FSet<TypeMeta> getSuperClasses() {
        return getSupers();
    }


    /** Returns the direct superclasses for the type; possibly empty */
    @NotNull
    public FSet<TypeMeta> getSupers() {
        loadSupers();
        return supers;
    }

    /** Get the transitive closure of the sub relation from this type */
    public FSet<TypeMeta> getAllSubs() {
        // Computed once and reused through the volatile field. Concurrent first callers may each
        // compute it. The set includes this type.
        FSet<TypeMeta> result = allSubs;
        if(result == null) {
            // simple-minded DFS
            result = new FHashSet<>(this);
            for (TypeMeta sub : getSubs()) {
                result = result.union(sub.getAllSubs());
            }
            allSubs = result;
            return result;
        } else {
            return result;
        }

    }
    
    /** Get the transitive closure of the super relation from this type */
    public FSet<TypeMeta> getAllSupers() {
        // supers is loaded before reading the cache.
        loadSupers();
        FSet<TypeMeta> result = allSupers;
        if(result == null) {
            // simple-minded DFS

            result = new FHashSet<>(this);
            for(TypeMeta sup : getSupers())
                result = result.union(sup.getAllSupers());
            
            allSupers = result;
            return result;
        } else {
            return result;            
        }
    }
    
    /**
     * Returns this type first, followed by its supertypes. A supertype is appended only after
     * every one of its subs inside allSupers is already in the list, so each type comes before its
     * own supertypes. Supertypes of UnknownTypeMeta are never reached. The result is cached.
     */
    public synchronized FList<TypeMeta> getAllSupersSorted() {
        if (allSupersSorted != null) {
            return allSupersSorted;
        }

        // Keep track of elements we know to be before the current element. 
        HashSet<TypeMeta> seen = new HashSet<>();
        
        FSet<TypeMeta> allSupers = getAllSupers();
        
        // Start from this type and append supertypes in topological order
        FList<TypeMeta> result = new FTreeList<>(this);
        seen.add(this);
        for (int i = 0; i < result.size(); i++) {
            TypeMeta tm = result.get(i);
            seen.add(tm);
            for (TypeMeta sup : tm.getSupers()) {
                if (sup instanceof UnknownTypeMeta) {
                    continue;
                }
                boolean ready = true;
                // A super is ready once all of its subs within allSupers have been seen
                for (TypeMeta supsub : sup.getSubs()) {
                    if (allSupers.contains(supsub) && !seen.contains(supsub)) {
                        ready = false;
                        break;
                    }
                }
                
                if (ready && !seen.contains(sup)) {
                    result = result.withLast(sup);
                    seen.add(sup);
                }
            }
        }
        allSupersSorted = result;
        return result;
    }
    
    public synchronized void addSub(TypeMeta sub){
        subs = subs.with(sub);
    }
    
    /** Sets the sea-nodes backing store for this type */
    public void setNSTRef(IRClassDecl nst) {
        this.nst = IRNode.getRef(nst);
    }
    
    /** When we have new type information (e.g. from a separate decl), adjust
     * the sea-node backing reference, source location and namespace of this
     * type if the adjustment is allowed.
     */
    private synchronized void adjustNSTRef(@NotNull IRClassDecl other) {
        // The stored declaration is replaced only when the new one is a non-C definition, the
        // current one is not a definition, and this type has no real source location yet.
        boolean shouldAdjust = !other.getLanguage().isC() &&
            NameTable.isDefinition(other) &&
            // old is not definition
            !NameTable.isDefinition(getDecl()) && 
            !isUserDefined();
        
        if (shouldAdjust) {
            sourceLocation = other.getSourceInfo();
            namespace = other.getNamespace();
            setNSTRef(other);
        }
    }
    
    /** The sea-nodes backing store for this type, or null */
    @Nullable
    public IRClassDecl getDecl() {
        return nst == null ? null : nst.getNode();
    }

    /** Returns the fields for this type */
    @NotNull
    public FMap<String, FieldMeta> getFieldMap() {
        loadMembers();
        return fieldMap;
    }
    
    /** Get the lexically-nested functions */
    public FMap<String, FList<FunMeta>> getFunctions() {
        loadMembers();
        return funMap;
    }

    @Nullable
    public URL getSource() {
        return null;
    }

    /**
     * Lookup a field in this context.
     */
    @Nullable
    public FieldMeta getField(String name) {
        return getField(name, true);
    }

    /**
     * Lookup a field in this context.
     */
    @Nullable
    public FieldMeta getField(String name, boolean topLevel) {
        load();
        // load() guarantees that fieldMap and supers are non-null. A null name skips the local map
        // and searches supertypes only.
        if (name != null && fieldMap.containsKey(name))
            return fieldMap.get(name);

        for (TypeMeta aSuper : supers){
            FieldMeta fm = aSuper.getField(name, false);
            if(fm!=null)
                return fm;
        }
        
        return null;
    }

    /** Return the field locally-declared field with the given name (does not
     * load) */
    @Nullable
    public FieldMeta getLocalFieldNoLoad(@Nullable String name) {
        if(fieldMap != null && name != null)
            return fieldMap.get(name);
        else
            return null;
    }
    
    public void addField(FieldMeta fm) {
        addField(fm, false);
    }

    public synchronized void addField(FieldMeta fm, boolean isDef) {
        loadMembers();
        // The first field registered under a simple name wins. A later one only updates the
        // existing field, and only when isDef is true.
        FieldMeta old = fieldMap.get(fm.getSimpleName());
        if (old == null) {
            // No existing field
            fieldMap = fieldMap.with(fm.getSimpleName(), fm);
            fm.setEnclosingType(this);
        } else if (isDef) {
            // Existing field, but it's resolved
            old.adjustNSTRef(fm);
        }
    }
    
    public synchronized void removeField(FieldMeta fm) {        
        fieldMap = fieldMap.less(fm.getSimpleName());    
    }

    public Collection<FieldMeta> getLocalFields(){
        loadMembers();
        return fieldMap.values();
    }
    
    public Collection<FieldMeta> getFields(){
        return getLocalFields();
    }

    
    /** Return the function(s) with the given name */
    @NotNull
    public FSet<FunMeta> getFunctions(String name) {
        // Use a linked hash set for determinism
        FSet<FunMeta> result = FLinkedHashSet.emptySet();
        
        if (name == null)
            return result;
        
        load();
        FList<FunMeta> fms = funMap.get(name);
        if (fms != null)
            result = result.union(fms);
        
        // Local functions come first, then each supertype's. The linked set drops duplicates and
        // keeps the first position.
        for (TypeMeta aSuper : supers)
            result = result.union(aSuper.getFunctions(name));

        return result;
    }
    
    public synchronized void addFun(FunMeta fm) {
        FList<FunMeta> funs = getLocalFunctions(fm.getSimpleName());

        // Check if we already contain function                
        for (FunMeta ex : funs) {
            // A duplicate unique name trips the assertion. With assertions off, it is ignored.
            if (ex.getUniqueName().equals(fm.getUniqueName())) {
                assert false;
                return;
            }
        }
        // Add function
        addFunInternal(fm, funs);
    }
    
    private synchronized void addFunInternal(@NotNull FunMeta fm, @NotNull FList<FunMeta> funs) {
        // Add function
        funMap = funMap.with(fm.getSimpleName(), funs.withLast(fm));
        fm.setEnclosingType(this);
        
    }

    public synchronized void removeFun(FunMeta fm) {
        FList<FunMeta> funs = funMap.get(fm.getSimpleName());
        // Rebuild the list of functions without fm
        FTreeList<FunMeta> funstmp = FTreeList.emptyList();
        for (FunMeta fun : funs) {
            // Matches by identity, not by unique name. The name stays mapped, possibly to an empty
            // list.
            if (fun != fm)
                funstmp = funstmp.withLast(fun);
        }
        funMap = funMap.with(fm.getSimpleName(), funstmp);
    }
    
    /** Return the function(s) contained inside of this type with the given name
     * (list may be empty). */
    @NotNull
    public FList<FunMeta> getLocalFunctions(String name) {
        loadMembers();
        FList<FunMeta> result = funMap.get(name);
        return result == null ? FTreeList.emptyList() : result;
    }
    
    /** Return all functions contained inside of this type */
    @NotNull
    public FList<FunMeta> getLocalFunctions() {
        loadMembers();
        FList<FunMeta> returnList = FTreeList.emptyList();
        for(FList<FunMeta> fms : funMap.values())
            returnList = returnList.concat(fms);
        
        return returnList;
    }

    /** Locate the function defined locally inside of this type that satisfies
     * the signature query, null if not found. */
    public FunMeta getLocalFunction(String name, Type[] argTypes, boolean isVarArg) {

        for (FunMeta choice : getLocalFunctions(name)) {
            // A match needs the same arity, the same varargs flag and equal parameter types in
            // order. The first match in declaration order is returned.
            if (choice.getParameterTypes().length != argTypes.length ||
                choice.isVarArg() != isVarArg)
                continue;

            // check arguments
            boolean matches = true;
            for (int j = 0; j < argTypes.length; j++) {
                if (!argTypes[j].equals(choice.getParameterTypes()[j])) {
                    matches = false;
                    break;
                }
            }
            if (!matches) continue;

            return choice;
        }

        return null;
    }
    
    public FunMeta getVirtualFunction(String name, Type[] argTypes, boolean isVarArg) {

        Collection<FunMeta> choices = getFunctions(name);
        FunMeta result = null;
        for (FunMeta choice : choices) {            
            // Parameter 0 of a virtual function is the receiver, and argTypes leaves it out. For
            // example, two argument types match only candidates with three parameters, and
            // argTypes[0] is compared with parameter 1.
            if (choice.getParameterTypes().length != argTypes.length + 1 ||
                choice.isVarArg() != isVarArg)
                continue;
            
            // skip receiver value
            boolean subMatches = true;
            for (int j = 0; j < argTypes.length; j++) {
                if (!argTypes[j].equals(choice.getParameterTypes()[j + 1])) {
                    subMatches = false;
                    break;
                }
            }
            
            if (subMatches) {
                // Among matching candidates, a later one replaces the current result only if it
                // overrides it. Otherwise the first match found is kept.
                result = result == null ? choice
                        : choice.overrides(result) ? choice
                        : result;
            }
        }
        return result;
    }
    
    /**
     * Breadth-first walk over the super relation. The seen set stops it on cycles. The result
     * includes the starting types themselves.
     */
    private static FSet<TypeMeta> getAllSupers(Collection<TypeMeta> types) {
        FSet<TypeMeta> all = FHashSet.emptySet();
        
        Set<TypeMeta> seen = new HashSet<>();
        Queue<TypeMeta> work = new LinkedList<>(types);
        while (!work.isEmpty()) {
            TypeMeta next = work.remove();
            if (seen.add(next)) {
                work.addAll(next.getSupers());
                all = all.with(next);
            }
        }
        
        return all;
    }

    private synchronized void loadSupers() {
        // supers must be non-null before loading from the declaration, so that any re-entrant call
        // from inside loadSupersFromNst returns here instead of recursing.
        if (supers != null) return;

        supers = FHashSet.emptySet();

        loadSupersFromNst(getDecl());
    }
    
    protected synchronized void loadSupersFromNst(@Nullable IRClassDecl cd) {
        if (cd == null)
            return;

        // add in the extends types first
        FSet<TypeMeta> types = FHashSet.emptySet();
        // Extends types are taken before implements types. A declaration naming this very type is
        // dropped so that a type is never its own super.
        for (IRType t : cd.getExtendsList().concat(cd.getImplementsList())) {
            TypeMeta superType = NameTable.getBACKEND().getType(t.getNamedType(), t.getLanguage());
            // current type can not be the super type of itself
            if (superType != this)
                types = types.with(superType);
        }
        
        // Guard against cycles in the super relation
        if (getAllSupers(types).contains(this)) {
            // On a cycle, none of this declaration's supertypes are added. Only the warning is
            // issued.
            MessageManager.warning(12013, getSimpleName());
        } else {
            supers = supers.union(types);
            
            // Register this type as a sub of each super
            supers.forEach(sup -> sup.addSub(this));

        }
        
    }

    private synchronized void loadMembers() {
        if (funMap != null && fieldMap != null) return;
        
        // Both maps are assigned before loadMembersFromNst runs, because addField and
        // getLocalFunctions call loadMembers again. With either map still null, that call would
        // recurse forever.
        funMap = FHashMap.emptyMap();
        fieldMap = FHashMap.emptyMap();

        loadMembersFromNst(getDecl());
    }

    protected synchronized void loadMembersFromNst(@Nullable IRClassDecl decl) {
        if (decl == null)
            return;
        
        // lock of function creation
        synchronized (NameTable.FUNCTION_LOCK) {
            for (int i = 0; i < decl.getChildCount(); i++) {
                IRNode n = decl.getChild(i);
                if (n instanceof IRFunDecl) {
                    IRFunDecl fd = (IRFunDecl) n;
                    FunMeta fm = new FunMeta(fd);
                    // The backend may hand back an instance it already holds, so the returned
                    // FunMeta is the one used from here on.
                    fm = NameTable.getBACKEND().addFunction(fm);

                    // Compare new function with possibly existing function
                    FunMeta oldFm = null;
                    FList<FunMeta> funs = getLocalFunctions(fm.getSimpleName());
                    for (FunMeta prev : funs) {
                        if (prev.getUniqueName().equals(fm.getUniqueName())) {
                            oldFm = prev;
                            break;
                        }
                    }
                    if (oldFm == null) {  // No existing, add                        
                        addFunInternal(fm, funs);
                    }
                    else {
                        // Copy definition information
                        oldFm.copyDefinitionFrom(fm);
                    }
                } else if (n instanceof IRFieldDecl) {
                    IRFieldDecl fieldDecl = (IRFieldDecl) n;
                    String name = fieldDecl.getName();
                    String altName = fieldDecl.getAltName();
                    Type type = fieldDecl.getNstType().getType();
                    FieldMeta fieldMeta = new FieldMeta(this, name, altName, type,
                                                        fieldDecl.getModifiers(),
                                                        IRNode.getRef(fieldDecl),
                                                        fieldDecl.getConstantValue());
                    // A field whose source info is real counts as a definition. When a field with
                    // that name already exists, its backing reference is adjusted instead of
                    // adding a second one.
                    addField(fieldMeta, fieldDecl.isSourceInfoReal());
                }
            }
        }
    }

    /**
     * Supertypes are loaded before members.
     */
    void load() {
        loadSupers();
        loadMembers();
    }
    
    /**
     * The current declaration is loaded first, so the redeclaration's supertypes and members are
     * merged on top of it.
     */
    void loadRedecl(@NotNull IRClassDecl redecl) {
        load();
        adjustNSTRef(redecl);
        loadSupersFromNst(redecl);
        loadMembersFromNst(redecl);
        
        // Check for size
        if (redecl.getSize() > 0) {
            // A size of -1 means unknown, and only positive redeclaration sizes are considered. On
            // a mismatch, the warning is issued and the size already stored is kept.
            if (getSize() < 0) {
                setSize(redecl.getSize());
            } else if (redecl.getSize() != getSize()) {
                MessageManager.warnInternal(20505,
                        getCanonicalName(), getSize(), redecl.getSize());
            }
        }
    }
    
    /**
     * Returns true if the Type was created based on data taken from user code,
     * instead of just library code.
     */
    public boolean isUserDefined() {
        // Only a real source location counts. Library-only types return false.
        if (sourceLocation != null && sourceLocation.isReal()) {
            return true;
        } else
            return false;
    }

    @Override
    public void setModifiers(IRModifiers... modifiers) {
        // Modifiers cannot be changed through this interface, and both mutators always throw.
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

    public TypeMeta getGenericType() {
        return null;
    }

    public Map<String, Type> getTypeArguments() {
        return null;
    }
    
    public void setSupers(FSet<TypeMeta> fSet) {
        supers = fSet;
        // Each new super also records this type as a sub, so the sub and super links stay paired.
        for(TypeMeta aSuper : fSet)
            aSuper.addSub(this);
    }

    @Override
    public SourceInfo getSourceLocation() {
        return sourceLocation;
    }

    /**
     * The type's own location is used when its file name ends in "aspx", compared
     * case-insensitively. Otherwise line 1 of the first local function whose file ends in ".aspx"
     * is used.
     */
    public SourceInfo getAspxSourceLocation() {
        if (sourceLocation != null &&
            sourceLocation.getFile() != null &&
           !sourceLocation.getFile().getLastComponent().toLowerCase().equals("<unknown>") &&
           sourceLocation.getFile().getLastComponent().toLowerCase().endsWith("aspx"))
            return sourceLocation;
        Collection<FunMeta> c = getLocalFunctions();
        for (FunMeta fm : c){
            if (fm.getSourceLocation() != null &&
                fm.getSourceLocation().getFile().getLastComponent().toLowerCase().endsWith(".aspx"))
                return new SourceInfo(1, fm.getSourceLocation().getFile());
        }
              
        return null;
    }

    @Override
    public Namespace getNamespace() {
        return namespace;
    }
    
    @Override
    public SymbolKind getSymbolKind() {
        return SymbolKind.TYPE;
    }
    
    private Set<? extends Annotation> annotations = FHashSet.emptySet();
    public synchronized void setAnnotations(Set<? extends Annotation> annotations) {
        // A null or empty set is ignored, so existing annotations are never cleared here.
        if(annotations != null && !annotations.isEmpty())
            this.annotations = annotations;
    }
    public synchronized Set<? extends Annotation> getAnnotations() {
        return this.annotations;
    }
    
    /** Returns true iff this type is one of the special CodeSecurity-internal types
     * that holds global variables from other languages */
    public boolean isMagicGlobalType() {
        String name = getCanonicalName();
        return  "~PHPGlobalType".equals(name) ||
                "~JS_Global".equals(name) ||
                "~VBSGlobalsType".equals(name) ||
                "~PythonGlobalsVar".equals(name);
    }
    
    /** Called from rules to force a base type to be global. Finds the
     * ancestor matched by the rule and forces the hierarchy up to it to be
     * global. */
    public void forceGlobal(GlobalClassRule rule) {
        Pair<GlobalClassRule, TypeMeta> matchesPair = rule.matchedAncestor(this);
        if (matchesPair != null)
            forceGlobal(rule, matchesPair.getRight());
    }
    
    /** Recursively forces this type or a supertype to be identified as a global type,
     * implemented by creating a new SingletonMeta storage unit. */
    protected void forceGlobal(GlobalClassRule rule, TypeMeta upTo) {
        // Runs at most once per type, since any existing storage ends it.
        if (singletonStorage != null)
            return;
        
        SingletonMeta sm = null;
        
        if (upTo != this) {
            // Every direct super that reaches upTo is forced. This type shares the storage of the
            // last such super visited.
            for (TypeMeta s : getSupers()) {
                if (s.isA(upTo)) {
                    s.forceGlobal(rule);
                    sm = s.singletonStorage;
                }
            }
        }
        else {
            // Only the matched ancestor creates the storage. All its subtypes on the path reuse
            // it.
            sm = (SingletonMeta)NameTable.getBACKEND().addStorage(new SingletonMeta(this, rule));
        }
        
        MessageManager.log("Type " + this + " marked as forced global");
        singletonStorage = sm;
        
        // Forcing java.lang.String global is reported as a warning, but it is still applied.
        if ("java.lang.String".equals(canonicalName))
            MessageManager.warning(13511, rule.getRuleID(), "java.lang.String");            
    }
    
    public SingletonMeta getSingletonStorage() {
        return singletonStorage;
    }
    
    public GlobalClassRule forcedGlobalRule() {
        if (singletonStorage == null) {
            return null;
        }
        return singletonStorage.getRule();
    }
    
    @Override
    public void writeObjectPass2(ObjectOutputStream oos) throws IOException {
        // The write order must match readObjectPass2 exactly. The closure caches are not written
        // and are rebuilt on demand.
        oos.writeObject(nst);
        oos.writeObject(funMap);
        oos.writeObject(supers);
        oos.writeObject(subs);
    }

    @Override
    public void readObjectPass2(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        nst = (IRRef<IRClassDecl>)ois.readObject();
        funMap = (FMap<String, FList<FunMeta>>)ois.readObject();
        supers = (FSet<TypeMeta>)ois.readObject();
        subs = (FSet<TypeMeta>)ois.readObject();
    }

    public Handle<NameTableData> getHandle(BackEnd backEnd) {
        return new NameTableDataHandle(this, backEnd);
    }

    @Override
    public int compareTo(@NotNull Object o) {
        if (this == o)
            return 0;
        
        int cmp;
        // The cast below is reached only when both objects have the same class name, so o is a
        // TypeMeta there. The same class and canonical name compare equal.
        if ((cmp = Util.compare(getClass().getName(), o.getClass().getName(), 1)) != 0)
            return cmp;
        if ((cmp = Util.compare(getCanonicalName(), ((TypeMeta)o).getCanonicalName(), 1)) != 0)
            return cmp;
        
        return 0;
    }
    
    /** Returns <code>true</code> if this type is known to be a delegate
     * function in .NET 
     */
    public boolean isDelegate() {
        if (!getSourceLanguage().isDotnet())
            return false;
        
        // Only direct supertypes are checked.
        for (TypeMeta superType : getSupers()) {
            if (superType.getUniqueName().equals("System.Delegate") ||
                    superType.getUniqueName().equals("System.MulticastDelegate"))
                return true;
        }
        return false;
    }

    public boolean isLambdaType() {
        if (getSourceLanguage().isDotnet() && getSimpleName().startsWith("~lambda~type~"))
            return true;
        
        return false;
    }
}
