/*
 * Keeps per-language registries of types, user-defined functions, builtin functions and storage
 * entries, and hands out serializable handles that find those entries again later. Every lookup
 * and insert first maps the given language to a canonical language through getCanonicalLanguage,
 * so languages that share a namespace read and write the same inner maps. Type inserts run under
 * TYPE_LOCK and function reads and writes run under FUNCTION_LOCK; storage uses a concurrent map
 * without either lock. A handle keeps only lookup keys such as a name, a language or a list
 * position, and resolves them again on each get against whatever table it is given. One static
 * instance, BACKEND, is created lazily by initBackend and read by dumpTypeInfo.
 */
package cn.com.solbevel.scan.metadata;

import cn.com.solbevel.messaging.MessageManager;
import cn.com.solbevel.parse.ir.IRModifierSet;
import cn.com.solbevel.parse.ir.IRModifiers;
import cn.com.solbevel.parse.ir.PrimitiveType;
import cn.com.solbevel.scan.analyzer.taint.model.BuiltinPassthroughAttribute;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.scan.util.Parallelizer;
import cn.com.solbevel.scan.util.collections.GMultiMap;
import cn.com.solbevel.util.SystemUtil;
import cn.com.solbevel.util.fset.FList;
import cn.com.solbevel.util.fset.FTreeList;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Instances are built only through the protected constructor, which fills a map for every Language
 * constant and registers builtins before any caller can add entries. All mutable state lives in
 * the instance fields declared near the end of the class, and the two lock objects are static.
 */
public class NameTable implements Serializable {

    /**
     * A Handle is a lazy reference to an object in the NameTable
     */
    public interface Handle<T extends NameTableData> extends Serializable {
        /**
         * Resolves the stored keys against nt each time it is called, so the result depends on
         * what nt holds at that moment, not on when the handle was made. Passing a different table
         * can return a different object, or none.
         */
        public T get(NameTable nt);
    }
    
    /**
     * Resolves through getType, so a name that is missing from the table comes back as the shared
     * unknown type instead of null.
     */
    public static final class TypeMetaHandle implements Handle<TypeMeta> {
        
        private String name;
        private Language lang;
        
        /**
         * The public no-argument constructor and the setters let a handle be built empty and
         * filled in field by field. get needs lang to be set, because getCanonicalLanguage calls a
         * method on it and would fail on null.
         */
        public TypeMetaHandle() {}
        
        /**
         * Reached only from getHandle and from FieldMetaHandle. The assert checks that the table
         * returns this exact instance for the name and language. With assertions off, a type that
         * was never registered still produces a handle, and that handle resolves to the unknown
         * type or to whichever type owns the name.
         */
        private TypeMetaHandle(TypeMeta type, NameTable nt) {
            name = type.getUniqueName();
            lang = type.getSourceLanguage();
            assert get(nt) == type : "type " + type + " doesn't match canonical instance in nametable for " + 
                    name + " in " + lang;
        }

        @Override
        public TypeMeta get(NameTable nt) {
            // getType canonicalises lang before the lookup, so a handle made from a type of one
            // language still resolves when that language shares a namespace with the canonical
            // one.
            return nt.getType(name, lang);
        }

        public String getName() {
            return name;
        }

        public Language getLang() {
            return lang;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setLang(Language lang) {
            this.lang = lang;
        }
    }

    /**
     * Identifies one overload by canonical language, unique name and position in the overload
     * list. In the code shown, addFunction only appends with withLast or edits entries in place
     * and never removes or reorders them, so a stored index keeps pointing at the same FunMeta.
     */
    public final static class FunMetaHandle implements Handle<FunMeta> {
        private Language language;
        private String name;
        private int idx;
        
        public FunMetaHandle() {}
        
        /**
         * Builtin and unknown functions are not stored in the functions map, so they cannot have a
         * list index; getHandle sends them to their own handle types before reaching this
         * constructor. Both failure checks throw even when assertions are off: first when no list
         * exists for the name, then when the FunMeta is not found in that list.
         */
        private FunMetaHandle(FunMeta fm, NameTable nt) {
            assert !(fm instanceof BuiltinFunMeta);
            assert !(fm instanceof UnknownFunMeta);
            language = fm.getSourceLanguage();
            name = fm.getUniqueName();
            // getFunmapForLanguage canonicalises the language just as addFunction does, so the
            // list found here is the one the FunMeta was added to.
            FList<FunMeta> list = nt.getFunmapForLanguage(language).get(name);
            if (list == null)
                throw new IllegalStateException("FunMeta " + name + " / " + language + " doesn't exist");
            // If an equal but different object sits earlier in the list, indexOf gives that
            // earlier position. The identity assert below is what catches this case.
            idx = list.indexOf(fm);
            if (idx == -1)
                throw new IllegalStateException("FunMeta " + name + " / " + language + " doesn't exist");
            assert get(nt) == fm;
        }

        @Override
        public FunMeta get(NameTable nt) {
            // There is no null check here. A name that is not present makes the list lookup return
            // null, and the call to get on it then throws a NullPointerException; TypeMetaHandle
            // falls back to the unknown type instead.
            return nt.getFunmapForLanguage(language).get(name).get(idx);
        }

        public Language getLanguage() {
            return language;
        }

        public String getName() {
            return name;
        }

        public int getIdx() {
            return idx;
        }

        public void setLanguage(Language language) {
            this.language = language;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setIdx(int idx) {
            this.idx = idx;
        }
    }

    /**
     * Keyed by language and unique name only, because each canonical language holds at most one
     * builtin per unique name in builtinFunctions.
     */
    public final static class BuiltinFunMetaHandle implements Handle<BuiltinFunMeta> {
        private Language language;
        private String name;
        public BuiltinFunMetaHandle() {}
        private BuiltinFunMetaHandle(BuiltinFunMeta fm, NameTable nt) {
            language = fm.getSourceLanguage();
            name = fm.getUniqueName();
            // The message claims the builtin is missing, but the assert fires whenever the
            // resolved object is not this instance, including when a later registration replaced
            // it under the same name.
            assert get(nt) == fm : "BuiltinFunMeta " + name + " / " + language + " doesn't exist";
        }

        @Override
        public BuiltinFunMeta get(NameTable nt) {
            // getBuiltinFunmapForLanguage creates an empty map for the language if none exists
            // yet, so a missing builtin yields null here rather than an exception.
            return nt.getBuiltinFunmapForLanguage(language).get(name);
        }

        public Language getLanguage() {
            return language;
        }

        public String getName() {
            return name;
        }

        public void setLanguage(Language language) {
            this.language = language;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * Holds only the name and language. The table argument is ignored both when the handle is
     * built and when it is resolved.
     */
    private final static class UnknownFunMetaHandle implements Handle<UnknownFunMeta> {
        private Language language;
        private String name;
        public UnknownFunMetaHandle() {}
        private UnknownFunMetaHandle(UnknownFunMeta fm, NameTable nt) {
            language = fm.getSourceLanguage();
            name = fm.getUniqueName();
        }

        @Override
        public UnknownFunMeta get(NameTable nt) {
            // Builds a fresh UnknownFunMeta on every call, so the returned object is never the one
            // the handle was made from, and two calls never return the same instance.
            return new UnknownFunMeta(name, language);
        }

        public Language getLanguage() {
            return language;
        }

        public String getName() {
            return name;
        }

        public void setLanguage(Language language) {
            this.language = language;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
    
    /**
     * The key is either a Namespace or an enclosing type's unique name string, chosen by
     * getStorageKey, and it is paired with the simple name. This is the same pair addStorage uses
     * as the map key.
     */
    private final static class StorageMetaHandle implements Handle<StorageMeta> {
        
        /**
         * Typed as Object because it holds one of two kinds of value, a Namespace or a String,
         * depending on whether the storage has an enclosing type.
         */
        private Object key;
        private String name;
        
        public StorageMetaHandle() {}
        
        private StorageMetaHandle(StorageMeta st, NameTable nt) {
            key = getStorageKey(st);
            name = getStorageName(st);
            assert get(nt) == st;
        }

        @Override
        public StorageMeta get(NameTable nt) {
            // Returns null when nothing is stored under the pair, for example after the handle is
            // deserialized against a table that never received this storage entry.
            return nt.getStorageByKey(key, name);
        }

        public Object getKey() {
            return key;
        }

        public String getName() {
            return name;
        }

        public void setKey(Object key) {
            this.key = key;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * Resolves in two steps, first the enclosing type through its own handle and then the field by
     * simple name on that type. Field identity therefore depends on the enclosing type being the
     * canonical instance in the table.
     */
    public final static class FieldMetaHandle implements Handle<FieldMeta> {
        
        private TypeMetaHandle enclosingTypeHandle;
        private String name;
        
        public FieldMetaHandle() {}
        
        private FieldMetaHandle(FieldMeta field, NameTable nt) {
            // Building the nested TypeMetaHandle runs its constructor assert, so with assertions
            // on, a field whose enclosing type is not the registered instance fails here.
            enclosingTypeHandle = new TypeMetaHandle(field.getEnclosingType(), nt);
            name = field.getSimpleName();
            assert get(nt) == field;
        }

        @Override
        public FieldMeta get(NameTable nt) {
            TypeMeta enclosingType = enclosingTypeHandle.get(nt);
            // If the enclosing type has gone from the table, getType returns the unknown type and
            // the field lookup runs on that type instead of failing.
            return enclosingType.getLocalFieldNoLoad(name);
        }

        public TypeMetaHandle getEnclosingTypeHandle() {
            return enclosingTypeHandle;
        }

        public String getName() {
            return name;
        }

        public void setEnclosingTypeHandle(TypeMetaHandle enclosingTypeHandle) {
            this.enclosingTypeHandle = enclosingTypeHandle;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
        
    /**
     * The flag starts false in the constructor and changes only through setComplete; nothing else
     * in this class reads it.
     */
    public boolean isComplete() {
        return complete;
    }
    
    public void setComplete(boolean complete ) {
        this.complete = complete;
    }

    /**
     * Don't modify this map externally.
     */
    public Map<Language, Map<String, TypeMeta>> getTypes() {
        // Returns the live synchronized outer map. Its inner maps are ConcurrentHashMaps keyed by
        // unique name, and only canonical-language keys ever receive entries from addType.
        return types;
    }

    /**
     * The only two reasons for accessing the types map directly are:
     *
     * 1. You need to iterate over all types.
     * 2. You're a creator of a type. Anyone looking up a type in your
     *    language wants to find yours; the others languages don't have
     *    your types.
     */
    public TypeMeta getType(String name, Language lang) {
        // Never returns null. For example, if lang shares a namespace with canonical language L
        // and "Foo" was never added, the lookup of "Foo" in types.get(L) gives null and the shared
        // unknown type is returned instead. Use typeExists to tell a missing type apart from a
        // registered one.
        TypeMeta result = types.get(getCanonicalLanguage(lang)).get(name);
        return result == null ? UnknownTypeMeta.getUnknownType() : result;
    }

    /**
     * WARNS: does not consider functions from JS cross-language types
     */
    public @NotNull Map<String, TypeMeta> getTypesForLanguage(Language lang) {
        // Returns a read-only view of the canonical map, which is still backed by live data, so
        // later addType calls show through it. The empty-map branch only covers a language with no
        // inner map.
        Map<String, TypeMeta> innerMap = types.get(getCanonicalLanguage(lang));
        return innerMap == null ? Collections.<String, TypeMeta>emptyMap() : 
                Collections.unmodifiableMap(innerMap);
    }

    public @NotNull FList<TypeMeta> getTypesByLocalName(String name) {
        // The list comes from all languages together, in the order addType met them. addType
        // stores a new list from withLast back into the map and does not edit the list a caller
        // already holds.
        FList<TypeMeta> result = typesByLocalName.get(name);
        return result == null ? FTreeList.<TypeMeta>emptyList() : result;
    }

    /**
     * WARNS: does not consider types from JS cross-language types
     */
    public @NotNull FList<TypeMeta> getTypesByCanonicalName(String name, Language lang) {
        // Merges two sources because addType only indexes a type under its canonical name when
        // that name differs from its unique name. For example, if types A and B both have
        // canonical name "x.Y" with other unique names, and type C has unique name "x.Y", then
        // cnTypes is [A, B], unType is C, and the result is [A, B, C]. If only C exists, the
        // result is a one-element list.
        Language canonLang = getCanonicalLanguage(lang);
        FList<TypeMeta> cnTypes = typesByCanonicalName.get(canonLang).get(name);
        TypeMeta unType = types.get(canonLang).get(name);
        if (cnTypes == null) {
            return unType == null ? FTreeList.<TypeMeta>emptyList() : new FTreeList<TypeMeta>(unType);
        }
        return unType == null ? cnTypes : cnTypes.withLast(unType);
    }

    public Collection<FunMeta> getFunctionsByLocalName(String name) {
        // Builds the local-name index on the first call, from getAllFunctions and under
        // FUNCTION_LOCK. After that, addFunction adds to it, because the field is no longer null.
        // The lock is reentrant, so the nested call to getAllFunctions does not block.
        synchronized (FUNCTION_LOCK) {
            if (functionsByLocalName == null) {
                functionsByLocalName = new GMultiMap<String, FunMeta>();
                // getAllFunctions reads only the functions map, so builtins are never part of this
                // index.
                for (FunMeta f : getAllFunctions()) {
                    functionsByLocalName.putIntoList(f.getSimpleName(), f);
                }
            }
            Collection<FunMeta> result = functionsByLocalName.getCollection(name);
            // Returns the multimap's own collection when the name exists, and a fresh empty list
            // otherwise.
            return result == null ? Collections.<FunMeta>emptyList() : result;
        }
    }

    public boolean typeExists(String name, Language language) {
        // Checks for the key itself, unlike getType, which hides a miss behind the unknown type.
        return types.get(getCanonicalLanguage(language)).containsKey(name);
    }

    /**
     * Copies every type of every language into a new list, so callers can change the result
     * without touching the table. No lock is taken while copying.
     */
    public Collection<TypeMeta> getAllTypes() {
        Collection<TypeMeta> result = new ArrayList<TypeMeta>();
        for (Map<String, TypeMeta> map : types.values()) {
            result.addAll(map.values());
        }
        return result;
    }

    /**
     * The first type registered under a unique name wins. A later type with the same canonical
     * language and unique name is dropped from every index, without any signal, so callers that
     * need the stored instance must fetch it again through getType.
     */
    public void addType(TypeMeta type) {
        synchronized (TYPE_LOCK) {
            Language canonLang = getCanonicalLanguage(type.getSourceLanguage());
            // putIfAbsent returns the previous mapping, so old is null only when this type was
            // actually stored. Every index update below depends on that.
            TypeMeta old = types.get(canonLang).putIfAbsent(type.getUniqueName(), type);
            if (old == null) {
                ++typeCount;
            }
            if (old == null) {
                FList<TypeMeta> lnTypes = typesByLocalName.get(type.getSimpleName());
                if (lnTypes == null) {
                    lnTypes = new FTreeList<TypeMeta>(type);
                } else {
                    lnTypes = lnTypes.withLast(type);
                }
                // Incremented under the same condition as typeCount, so in this class the two
                // counters stay equal.
                ++typeByNameCount;
                // The local-name index ignores language, so types of different languages with the
                // same simple name share one list.
                typesByLocalName.put(type.getSimpleName(), lnTypes);
            }
            String canonicalName = type.getCanonicalName();
            // Types whose canonical name equals their unique name are skipped here;
            // getTypesByCanonicalName finds them through the types map instead.
            if (old == null && !canonicalName.equals(type.getUniqueName())) {
                FList<TypeMeta> cnTypes = typesByCanonicalName.get(canonLang).get(canonicalName);
                if (cnTypes == null) {
                    cnTypes = new FTreeList<TypeMeta>(type);
                } else {
                    cnTypes = cnTypes.withLast(type);
                }
                typesByCanonicalName.get(canonLang).put(canonicalName, cnTypes);
            }
        }
    }

    /**
     * Returns the live map for the canonical language. addFunction changes it under FUNCTION_LOCK
     * and stores whole new lists rather than changing lists in place.
     */
    protected Map<String, FList<FunMeta>> getFunmapForLanguage(Language l) {
        return functions.get(getCanonicalLanguage(l));
    }

    /**
     * Creates the map for the language on first use, so the result is never null. A plain read for
     * a language with no builtins leaves an empty map behind.
     */
    protected HashMap<String,BuiltinFunMeta> getBuiltinFunmapForLanguage(Language l) {
        Language tl = getCanonicalLanguage(l);
        synchronized (FUNCTION_LOCK) {
            HashMap<String,BuiltinFunMeta> result = builtinFunctions.get(tl);
            if (result == null) {
                builtinFunctions.put(tl, result = new HashMap<String, BuiltinFunMeta>());
            }
            return result;
        }
    }

    /**
     * Returns the first Language constant, in declaration order, that shares a namespace with
     * param. For example, if X and Y share a namespace and X is declared first, both X and Y map
     * to X. A null param throws at the sharesNamespace call. When nothing matches and assertions
     * are off, param itself is returned.
     */
    public static Language getCanonicalLanguage(final Language param) {
        for (final Language l : Language.values()) {
            if (param.sharesNamespace(l)) {
                return l;
            }
        }
        assert false: "No language shares namespace with " + param;
        return param;
    }

    /**
     * Returns all the functions with a given name, but the functions may or
     * may not belong to the given language. All functions in a language share a
     * namespace, so in practice they should all belong to the same language.
     */
    public FList<FunMeta> getFunctions(Language lang, String name) {
        // Returns the user overloads with the builtin of the same name appended last. For example,
        // two stored "foo" overloads plus a builtin "foo" give [foo1, foo2, builtin]. The result
        // is null, not an empty list, when neither exists. The combined list is never written
        // back, so the stored map stays the same.
        synchronized (FUNCTION_LOCK) {
            FList<FunMeta> result = getFunmapForLanguage(lang).get(name);
            FunMeta builtin = getBuiltinFunmapForLanguage(lang).get(name);
            if (builtin != null) {
                if (result == null) {
                    result = new FTreeList<FunMeta>();
                }
                result = result.withLast(builtin);
            }
            return result;
        }
    }

    /**
     * Walks every Language constant, but addFunction only writes to canonical-language maps, so
     * maps for the other languages stay empty here. Builtins are not included.
     */
    public Collection<FunMeta> getAllFunctions() {
        synchronized (FUNCTION_LOCK) {
            ArrayList<FunMeta> result = new ArrayList<FunMeta>();

            for (final Language l : Language.values()) {
                for (FList<FunMeta> funs : functions.get(l).values()) {
                    result.addAll(funs);
                }
            }
            return result;
}
}
    
    /**
     * Counts distinct unique names, not overloads: values().size() counts one list per name. For
     * example, three "foo" overloads add 1.
     */
    public int getFunDeclCount() {
        int count = 0;
        synchronized (FUNCTION_LOCK) {
            for (final Map<String, FList<FunMeta>> funmap : functions.values()) {
                count += funmap.values().size();
            }
            return count;
        }
    }

    /**
     * Counts each overload whose definition is available. For example, a "foo" list of three
     * entries with two of them defined adds 2.
     */
    public int getFunDefnCount() {
        int count = 0;
        synchronized (FUNCTION_LOCK) {
            for (final Map<String, FList<FunMeta>> funmap : functions.values()) {
                for (FList<FunMeta> funlist : funmap.values()) {
                    for (FunMeta fun : funlist) {
                        if (fun.definitionAvailable()) {
                            count++;
                        }
                    }
                }
            }
            return count;
        }
    }

    /**
     * Warning: this method is slow.
     */
    public FunMeta getFunction(String uniqueName) {
        synchronized (FUNCTION_LOCK) {
            for (final Map.Entry<Language, ConcurrentHashMap<String, FList<FunMeta>>> entry : functions.entrySet()) {
                FList<FunMeta> fns = entry.getValue().get(uniqueName);
                if (fns != null) {
                    if (fns.size() > 1) {
                        StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append("Multiple FunMetas for ");
                        stringBuilder.append(uniqueName);
                        for (FunMeta fn : fns) {
                            stringBuilder.append("\n   ");
                            stringBuilder.append(fn.getBodyLocation());
                        }
                        MessageManager.log(stringBuilder.toString());
                    }
                    return fns.get(0);
                }
            }
            assert false : "Couldn't find FunMeta named " + uniqueName;
            return null;
        }
    }

    /**
     * Returns the FunMeta callers should keep, which can be an already stored entry rather than
     * fun. A new name gets a new one-element list and is counted. A name that exists already never
     * creates a new list.
     */
    public FunMeta addFunction(FunMeta fun) {
        synchronized (FUNCTION_LOCK) {
            Map<String, FList<FunMeta>> map = getFunmapForLanguage(fun.getSourceLanguage());
            FList<FunMeta> existing = map.get(fun.getUniqueName());
            if (existing == null) {
                map.put(fun.getUniqueName(), new FTreeList<FunMeta>(fun));
                if (functionsByLocalName != null) {
                    functionsByLocalName.putIntoList(fun.getSimpleName(), fun);
                }
                ++funCount;
                return fun;
            } else if (!fun.definitionAvailable()) {
                FunMeta first = existing.get(0);
                first.copyDefinitionFrom(fun);
                return first;
            } else {
                // The scan stops at the first candidate that is either equal to fun or still lacks
                // a definition, so an undefined entry placed before an equal one is the one
                // chosen. For example, with [a undefined, b equal to fun], a takes fun's
                // definition and is returned, and b is never reached.
                for (FunMeta candidate : existing) {
                    if (candidate.equals(fun)) {
                        return candidate;
                    } else if (!candidate.definitionAvailable()) {
                        candidate.copyDefinitionFrom(fun);
                        return candidate;
                    }
                }
                // Reached only when no candidate matched. For example, with [a defined] and a
                // defined fun not equal to a, the list becomes [a, fun] and funCount goes up by 1.
                // FunMetaHandle indexes stay valid because the new entry goes at the end.
                map.put(fun.getUniqueName(), existing.withLast(fun));
                if (functionsByLocalName != null) {
                    functionsByLocalName.putIntoList(fun.getSimpleName(), fun);
                }
                ++funCount;
                return fun;
            }
}
}

    /**
     * Writes four labelled lines. The first three come from counters that only go up; the storage
     * line uses the map's current size.
     */
    public void appendNameTableCounters(StringBuilder buf,
                                        NumberFormat nf) {
      buf.append("NameTable.types: ").append(nf.format(typeCount)).append(SystemUtil.LINE_SEP);
      buf.append("NameTable.typesByName: ").append(nf.format(typeByNameCount)).append(SystemUtil.LINE_SEP);
      buf.append("NameTable.funs: ").append(nf.format(funCount)).append(SystemUtil.LINE_SEP);
      buf.append("NameTable.storage: ").append(nf.format(storage.size())).append(SystemUtil.LINE_SEP);
    }

    /**
     * Returns the live map itself; its keys are pairs of a Namespace or type unique name with a
     * simple name.
     */
    public ConcurrentMap<Pair<Object, String>, StorageMeta> getStorage() {
        return storage;
    }

    /**
     * Uses the Namespace object itself as the key, matching storage that getStorageKey files under
     * its namespace because it has no enclosing type.
     */
    public @Nullable StorageMeta getStorage(@NotNull Namespace namespace, @NotNull String name) {
        return getStorageByKey(namespace, name);
    }

    /**
     * Uses the type's unique name string, not the TypeMeta, as the key, matching how getStorageKey
     * files storage that has an enclosing type.
     */
    public @Nullable StorageMeta getStorage(@NotNull TypeMeta type, @NotNull String name) {
        return getStorageByKey(type.getUniqueName(), name);
    }

    private @Nullable StorageMeta getStorageByKey(@NotNull Object key, @NotNull String name) {
        return storage.get(Pair.of(key, name));
    }

    public @NotNull StorageMeta addStorage(@NotNull StorageMeta sm) {
        // The key is built by the same two helpers that StorageMetaHandle uses, so a handle's
        // saved key and name always match a key produced here.
        return Parallelizer.competitiveCacheStore(storage, Pair.of(getStorageKey(sm), getStorageName(sm)), sm);
    }

    private static String getStorageName(StorageMeta sm) {
        return sm.getSimpleName();
    }

    private static Object getStorageKey(StorageMeta sm) {
        // A storage entry with an enclosing type is filed under that type's unique name, and one
        // without is filed under its namespace. This split decides which getStorage overload can
        // find it.
        return (sm.getEnclosingType() == null) ? sm.getNamespace() : sm.getEnclosingType().getUniqueName();
    }

	/**
	 * Gives true only when decl is not null and its source info is real; a null decl gives false
	 * rather than an exception.
	 */
	public static boolean isDefinition(final IRNode decl) {
		if (decl != null && decl.isSourceInfoReal())
			return true;
		else
			return false;
	}

	/**
	 * Field initializers have already run, so the maps filled here and builtinFunctions exist
	 * before the loop starts. Every Language constant gets empty type, canonical-name and function
	 * maps, so later get calls on them never return null. The "__discard" builtin is added for
	 * each language, and because builtins are stored under the canonical language, for languages
	 * that share a namespace the last one in enum order keeps its entry.
	 */
	protected NameTable() {
        for (final Language l : Language.values()) {
            types.put(l, new ConcurrentHashMap<String, TypeMeta>());
            typesByCanonicalName.put(l, new HashMap<String, FList<TypeMeta>>());
            functions.put(l, new ConcurrentHashMap<String, FList<FunMeta>>());
            // Insert the dummy function "__discard" for each language
            this.addBuiltinFunction(new InternalFunMeta(l, "__discard", "__discard", Type.VOID, new Type[] {Type.VOID}, IRModifierSet.EMPTY, false));
        }

        // storage has no initializer at its declaration, so it must be assigned here before any
        // addStorage or counter call.
        storage = new ConcurrentHashMap<Pair<Object, String>, StorageMeta>();
        typeCount = 0;
        typeByNameCount = 0;
        funCount = 0;
        complete = false;
        // Runs last, after the per-language maps and __discard are in place.
        initSpecialTypes();
    }

    private void addBuiltinFunction(final BuiltinFunMeta builtin) {
        // put replaces any builtin already stored under the same unique name in the canonical
        // language, so the order of registration decides which entry wins.
        getBuiltinFunmapForLanguage(builtin.getSourceLanguage()).put(builtin.getUniqueName(), builtin);
    }

    /** Registers the builtin functions of the NST, C, JSP and .NET tables. */
    private void initSpecialTypes() {
        // The arrays are loaded in this order, NST, then C, then JSP, then DOTNET. Because of that
        // order, an entry in a later array replaces one in an earlier array with the same unique
        // name and canonical language.
        for (BuiltinFunMeta builtin : NST_BUILTIN) {
            addBuiltinFunction(builtin);
        }
        for (BuiltinFunMeta builtin : C_BUILTIN) {
            addBuiltinFunction(builtin);
        }
        for (BuiltinFunMeta builtin : JSP_BUILTIN) {
            addBuiltinFunction(builtin);
        }
        for (BuiltinFunMeta builtin : DOTNET_BUILTIN) {
            addBuiltinFunction(builtin);
        }
    }

    /**
     * Creates the table only when none exists, so repeated calls keep the same instance. The null
     * check and the assignment are not guarded by any lock.
     */
    public static void initBackend() {
        if (BACKEND == null) {
            BACKEND = new BackEndNameTable();
        }
    }

    /**
     * Reads BACKEND without a null check, so initBackend or setBACKEND must run first.
     * getTypesForLanguage canonicalises l, so a type stored under canonical language L is reported
     * once for each Language that maps to L.
     */
    public static void dumpTypeInfo() {
        for (Language l : BACKEND.getTypes().keySet()) {
            if (BACKEND.getTypesForLanguage(l).isEmpty()) {
                continue;
            }
            for (String tyname : BACKEND.getTypesForLanguage(l).keySet()) {
                // Each warning gets the language, the type's map key, the type itself and its
                // unique name, under message code 20504.
                MessageManager.warnInternal(20504,
                        new Object[]{l.toString(), tyname, BACKEND.getTypesForLanguage(l).get(tyname),
                        BACKEND.getTypesForLanguage(l).get(tyname).getUniqueName()});
            }
        }
    }

    /**
     * The order of the checks matters. Unknown and builtin functions are tested before FunMeta, so
     * they never reach FunMetaHandle, whose constructor asserts against both. Any other data kind
     * gets null. The cast through Handle<?> is only there to satisfy the generic return type.
     */
    @SuppressWarnings("unchecked")
    public <T extends NameTableData> Handle<T> getHandle(T ntData) {
        if (ntData instanceof UnknownFunMeta) {
            return (Handle<T>) (Handle<?>) new UnknownFunMetaHandle((UnknownFunMeta) ntData, this);
        }
        if (ntData instanceof BuiltinFunMeta) {
            return (Handle<T>) (Handle<?>) new BuiltinFunMetaHandle((BuiltinFunMeta) ntData, this);
        }
        if (ntData instanceof FunMeta) {
            return (Handle<T>) (Handle<?>) new FunMetaHandle((FunMeta) ntData, this);
        }
        if (ntData instanceof StorageMeta) {
            return (Handle<T>) (Handle<?>) new StorageMetaHandle((StorageMeta) ntData, this);
        }
        if (ntData instanceof TypeMeta) {
            return (Handle<T>) (Handle<?>) new TypeMetaHandle((TypeMeta) ntData, this);
        }
        if (ntData instanceof FieldMeta) {
            return (Handle<T>) (Handle<?>) new FieldMetaHandle((FieldMeta) ntData, this);
        }
        return null;
    }

    /**
     * Returns the shared static table, which is null until initBackend or setBACKEND runs.
     */
    public static BackEndNameTable getBACKEND() {
        return BACKEND;
    }

    /**
     * Replaces the shared table outright, without any lock. Code that already holds a reference to
     * the old table keeps using it.
     */
    public static void setBACKEND(BackEndNameTable backend) {
        BACKEND = backend;
    }

    /**
     * Holds a second static table next to BACKEND. This class only stores and returns it.
     */
    public static BackEndNameTable getOldNameTable() {
        return oldNameTable;
    }

    public static void setOldNameTable(BackEndNameTable oldNameTable) {
        NameTable.oldNameTable = oldNameTable;
    }

    /**
     * Set only through setJsObjectType; this class does not read it anywhere else.
     */
    public Type getJsObjectType() {
        return jsObjectType;
    }

    public void setJsObjectType(Type jsObjectType) {
        this.jsObjectType = jsObjectType;
    }

    /**
     * Set only through setJsEnvType, and like jsObjectType it is never read inside this class.
     */
    public Type getJsEnvType() {
        return jsEnvType;
    }

    public void setJsEnvType(Type jsEnvType) {
        this.jsEnvType = jsEnvType;
    }

    /**
     * Static, so every caller in the process shares one table through getBACKEND.
     */
    private static BackEndNameTable BACKEND = null;
    private static BackEndNameTable oldNameTable = null;
    /**
     * The outer map is synchronized and has one ConcurrentHashMap per Language, keyed by unique
     * name. Writes happen under TYPE_LOCK and only under canonical-language keys.
     */
    protected Map<Language, Map<String, TypeMeta>> types =
            Collections.synchronizedMap(new EnumMap<Language, Map<String, TypeMeta>>(Language.class));
    /**
     * Maps a simple name to the types of every language that have it, in the order they were
     * registered. It is written only under TYPE_LOCK.
     */
    protected HashMap<String, FList<TypeMeta>> typesByLocalName = new HashMap<String, FList<TypeMeta>>();
    /**
     * Holds an entry per canonical language only for types whose canonical name differs from their
     * unique name. The inner maps are plain HashMaps written under TYPE_LOCK.
     */
    protected Map<Language, Map<String, FList<TypeMeta>>> typesByCanonicalName =
            new EnumMap<Language, Map<String, FList<TypeMeta>>>(Language.class);
    /**
     * Stays null until the first getFunctionsByLocalName call. addFunction adds to it only after
     * it has been built.
     */
    protected GMultiMap<String, FunMeta> functionsByLocalName = null;
    /**
     * Maps a language to unique names and their overload lists. Lists are replaced with longer
     * ones and never shortened.
     */
    protected EnumMap<Language, ConcurrentHashMap<String, FList<FunMeta>>> functions =
            new EnumMap<Language, ConcurrentHashMap<String, FList<FunMeta>>>(Language.class);
    /**
     * Filled lazily for each canonical language with one builtin per unique name, both by the
     * constructor and by getBuiltinFunmapForLanguage.
     */
    private final EnumMap<Language, HashMap<String, BuiltinFunMeta>> builtinFunctions =
            new EnumMap<Language, HashMap<String, BuiltinFunMeta>>(Language.class);
    protected ConcurrentMap<Pair<Object, String>, StorageMeta> storage;
    /**
     * These counters only go up, when a new type or a new function entry is stored, and are
     * reported by appendNameTableCounters.
     */
    protected int typeCount;
    protected int typeByNameCount;
    protected int funCount;
    private boolean complete;
    /**
     * The locks are static, so type and function operations are serialized across every NameTable
     * instance, not just within one table.
     */
    public static final Object TYPE_LOCK = new Object();
    public static final Object FUNCTION_LOCK = new Object();
    private Type jsObjectType;
    private Type jsEnvType;

    /**
     * Each entry is filed by addBuiltinFunction under its own unique name in its canonical
     * language. Two entries with the same unique name whose languages share a namespace therefore
     * leave only the later one in the map.
     */
    private final static BuiltinFunMeta[] NST_BUILTIN = {
        new InternalFunMeta(Language.CPP,  "__skysyst_asm", "Assembly Code", Type.VOID, new Type[0],
        		IRModifierSet.EMPTY, false),
        new InternalFunMeta(Language.CPP,  "__skysyst_asm_use", "__skysyst_asm_use", Type.UNKNOWN, new Type[] {Type.UNKNOWN},
        		IRModifierSet.EMPTY, false),
        new InternalFunMeta(Language.CPP,  "__skysyst_asm_def", "__skysyst_asm_def", Type.UNKNOWN, new Type[] {},
        		IRModifierSet.EMPTY, false),
        new InternalFunMeta(Language.CPP,  "__expr_unknown", "__expr_unknown", Type.VOID, new Type[] {Type.VOID},
        		IRModifierSet.EMPTY, false),
        new InternalFunMeta(Language.CSHARP,  "__array_init", "__array_init", Type.VOID, new Type[] {Type.VOID, Type.VOID},
                IRModifierSet.EMPTY, true, BuiltinPassthroughAttribute.ARRAY_INIT),
        new InternalFunMeta(Language.JAVA, "__instanceof", "instanceof", 
              Type.BOOLEAN, new Type[]{Type.VOID, Type.VOID},
              IRModifierSet.EMPTY, false),
        new InternalFunMeta(Language.JAVA, "__synchronize", "__synchronize", Type.VOID, new Type[] {Type.VOID},
        		IRModifierSet.EMPTY, false),
        new InternalFunMeta(Language.JAVA, "~annotation", "~annotation", Type.VOID, new Type[] {Type.VOID},
        		IRModifierSet.EMPTY, true),
        new InternalFunMeta(Language.JAVA, "~instance~for~static~field~", "~instance~for~static~field~", Type.VOID, new Type[] {Type.VOID},
        		IRModifierSet.EMPTY, false),
        new InternalFunMeta(Language.APEX, 
                "__instanceof",
                "instanceof", 
                Type.BOOLEAN, new Type[]{Type.VOID, Type.VOID},
                IRModifierSet.EMPTY, false),
        new InternalFunMeta(Language.CSHARP, 
                "__instanceof",
                "is", 
                Type.BOOLEAN, new Type[]{Type.VOID, Type.VOID},
                IRModifierSet.EMPTY, false),
        new InternalFunMeta(Language.CSHARP, 
                "__sizeof",
                "sizeof", 
                Type.INT, new Type[]{Type.VOID},
                IRModifierSet.EMPTY, false),
       new InternalFunMeta(Language.CSHARP, 
                "__stackalloc",
                "stackalloc", 
                Type.get(PrimitiveType.VOID).getPointer(), 
                new Type[]{Type.INT},
                IRModifierSet.EMPTY, false),
        new InternalFunMeta(Language.CSHARP,  "__expr_unknown", "__expr_unknown",  
                Type.UNKNOWN, new Type[]{Type.VOID},
                IRModifierSet.EMPTY, false),
        new InternalFunMeta(Language.CSHARP, 
                "__cast", "cast",
                Type.VOID, new Type[]{Type.VOID, Type.VOID},
                IRModifierSet.EMPTY, true, BuiltinPassthroughAttribute.PAIR),
        new InternalFunMeta(Language.CSHARP,
                "~ftfy~box~enum", "box",
                Type.UNKNOWN, new Type[]{Type.UNKNOWN},
                IRModifierSet.EMPTY, true,
                BuiltinPassthroughAttribute.PAIR ),
        new InternalFunMeta(Language.CSHARP,  "~annotation", "~annotation", Type.VOID, new Type[] {Type.VOID},
        		IRModifierSet.EMPTY, true),
        new InternalFunMeta(Language.ASPX,
                "__instanceof",
                "is",
                Type.BOOLEAN, new Type[]{Type.VOID, Type.VOID},
                IRModifierSet.EMPTY, false),
        new InternalFunMeta(Language.ASPX,
                "__sizeof",
                "sizeof",
                Type.INT, new Type[]{Type.VOID},
                IRModifierSet.EMPTY, false),
        new InternalFunMeta(Language.ASPX,
                "__stackalloc",
                "stackalloc",
                Type.get(PrimitiveType.VOID).getPointer(),
                new Type[]{Type.INT},
                IRModifierSet.EMPTY, false),
        new InternalFunMeta(Language.ASPX,  "__expr_unknown", "__expr_unknown",
                Type.UNKNOWN, new Type[]{Type.VOID},
                IRModifierSet.EMPTY, false),
        new InternalFunMeta(Language.ASPX,
                "__cast", "cast",
                Type.VOID, new Type[]{Type.VOID, Type.VOID},
                IRModifierSet.EMPTY, true, BuiltinPassthroughAttribute.PAIR),
        new InternalFunMeta(Language.ASPX,
                "~ftfy~box~enum", "box",
                Type.UNKNOWN, new Type[]{Type.UNKNOWN},
                IRModifierSet.EMPTY, true,
                BuiltinPassthroughAttribute.PAIR),
        new InternalFunMeta(Language.ASPX,  "~annotation", "~annotation", Type.VOID, new Type[] {Type.VOID},
                IRModifierSet.EMPTY, true),
        new InternalFunMeta(Language.CPP, "__builtin_va_arg_incr", "__builtin_va_arg_incr", 
                // We really shouldn't hard code "void*", but it doesn't really matter at this point.
                Type.get(PrimitiveType.VOID).getPointer(), new Type[] {Type.get(PrimitiveType.VOID).getPointer()},
                IRModifierSet.EMPTY, false, BuiltinPassthroughAttribute.PAIR),
        new InternalFunMeta(Language.SWIFT, 
                "__instanceof",
                "is", 
                Type.get(PrimitiveType.BOOLEAN), new Type[]{Type.VOID, Type.VOID},
                IRModifierSet.EMPTY, false),
};

    /**
     * All entries target CPP and mix InternalFunMeta and BuiltinFunMeta objects, which the array's
     * element type accepts. They are loaded after NST_BUILTIN, so a clash on the same unique name
     * keeps the entry from here.
     */
    private final static BuiltinFunMeta[] C_BUILTIN = {
        new InternalFunMeta(Language.CPP,  "__va_start", "__va_start",  
                Type.VOID, new Type[]{Type.INT, Type.INT},
                IRModifierSet.EMPTY, true),
        new InternalFunMeta(Language.CPP,  "__va_copy", "__va_copy",  
                Type.VOID, new Type[]{Type.INT, Type.INT},
                IRModifierSet.EMPTY, true),
        new InternalFunMeta(Language.CPP,  "__va_arg", "__va_arg",  
                Type.INT, new Type[]{Type.INT},
                IRModifierSet.EMPTY, true),
        new InternalFunMeta(Language.CPP,  "__va_end", "__va_end",  
                Type.INT, new Type[]{Type.INT},
                IRModifierSet.EMPTY, true),
        new InternalFunMeta(Language.CPP,  "~ssy~type_info", "typeid",  
                Type.INT, new Type[]{Type.INT},
                IRModifierSet.EMPTY, true),
        new InternalFunMeta(Language.CPP,  "~ssy~runtime~sizeof", "runtime_sizeof",  
                Type.UINT, new Type[]{Type.UINT},
                IRModifierSet.EMPTY, true),
        new InternalFunMeta(Language.CPP,  "~ssy~dynamic~cast", "dynamic_cast",  
                Type.INT, new Type[]{Type.INT},
                IRModifierSet.EMPTY, true, BuiltinPassthroughAttribute.PAIR),
        new InternalFunMeta(Language.CPP,  "~ssy~cpp~some_int", "~ssy~cpp~some_int",  
                Type.INT, new Type[0],
                IRModifierSet.EMPTY, false),
                
        new BuiltinFunMeta(Language.CPP, 
                           "~ssy~atomic_init", "__atomic_init",
                            Type.VOID, new Type[]{new Type.PlainPointer(Type.ANY)}, 
                            IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.CPP, 
                "~ssy~atomic", "__atomic",
                Type.UNKNOWN, new Type[]{new Type.PlainPointer(Type.ANY)}, 
                IRModifierSet.EMPTY, true),
    };

    /**
     * All entries target JAVA; the first two carry the PUBLIC and STATIC modifiers, and the last
     * one has empty modifiers. They are loaded after the C table and before the DOTNET table.
     */
    private final static BuiltinFunMeta[] JSP_BUILTIN = {
    	new BuiltinFunMeta(Language.JAVA, 
                "__eval_el", "__eval_el",
                Type.VOID, new Type[]{Type.VOID, Type.VOID},
                new IRModifierSet(IRModifiers.PUBLIC,IRModifiers.STATIC), false),
        new BuiltinFunMeta(Language.JAVA, 
                "_jspGetProperty", "_jspGetProperty",
                Type.VOID, new Type[]{Type.VOID, Type.VOID, Type.VOID},
                new IRModifierSet(IRModifiers.PUBLIC,IRModifiers.STATIC), false),
        new BuiltinFunMeta(Language.JAVA, 
                           "c_out_escapexml_true", "c_out_escapexml_true",
                           Type.CHAR, new Type[]{Type.CHAR},
                           IRModifierSet.EMPTY, true),
    };

    /**
     * Both entries target CSHARP with empty parameter arrays. They are the last builtins loaded by
     * initSpecialTypes, so they win any clash on the same unique name in that canonical language.
     */
    private final static BuiltinFunMeta[] DOTNET_BUILTIN = {
        new InternalFunMeta(Language.CSHARP,
                           "__SSY__ValidateRequestFalse", "Validate Request set to false",
                           Type.VOID, new Type[0], 
                           IRModifierSet.EMPTY, true),
        new InternalFunMeta(Language.CSHARP,
                "__SSY__ValidateRequestOmitted", "Validate Request Omitted",
                Type.VOID, new Type[0], 
                IRModifierSet.EMPTY, true),
    };

    /**
     * Holds the same two CSHARP entries as DOTNET_BUILTIN, but as separate objects, so identity
     * checks tell the two apart.
     */
    private final static BuiltinFunMeta[] ASPX_BUILTIN = {
        new InternalFunMeta(Language.CSHARP,
                           "__SSY__ValidateRequestFalse", "Validate Request set to false",
                           Type.VOID, new Type[0], 
                           IRModifierSet.EMPTY, true),
        new InternalFunMeta(Language.CSHARP,
                "__SSY__ValidateRequestOmitted", "Validate Request Omitted",
                Type.VOID, new Type[0], 
                IRModifierSet.EMPTY, true),
    };
	 
	  /**
	   * Almost every entry targets PLSQL with an empty parameter array and a flag of true. The
	   * only differences are the return types, and the three InternalFunMeta entries near the end
	   * that take two VOID parameters and carry the PAIR passthrough attribute.
	   */
	  private final static BuiltinFunMeta[] PLSQL_BUILTIN = {
	      new BuiltinFunMeta(Language.PLSQL,
	          "abs", "abs", Type.NUMBER, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "acos", "acos", Type.NUMBER, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "add_months", "add_months", Type.DATE, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "ascii", "ascii", Type.NUMBER, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "asciistr", "asciistr", Type.CHAR, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "asin", "asin", Type.NUMBER, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "atan", "atan", Type.NUMBER, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "atan2", "atan2", Type.NUMBER, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "avg", "avg", Type.NUMBER, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "bfilename", "bfilename", Type.BFILE, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "bin_to_num", "bin_to_num", Type.NUMBER, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "bitand", "bitand", Type.NUMBER, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "cardinality", "cardinality", Type.NUMBER, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "cast", "cast", Type.CHAR, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "ceil", "ceil", Type.NUMBER, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "chartorowid", "chartorowid", Type.ROWID, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "chr", "chr", Type.CHAR, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "coalesce", "coalesce", Type.CHAR, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "collect", "collect", Type.CHAR, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "compose", "compose", Type.CHAR, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "concat", "concat", Type.CHAR, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "convert", "convert", Type.CHAR, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "corr", "corr", Type.NUMBER, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "corr_s", "corr_s", Type.NUMBER, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "corr_k", "corr_k", Type.NUMBER, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "cos", "cos", Type.NUMBER, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "cosh", "cosh", Type.NUMBER, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "count", "count", Type.NUMBER, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "covar_pop", "covar_pop", Type.NUMBER, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "covar_samp", "covar_samp", Type.NUMBER, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "cume_dist", "cume_dist", Type.NUMBER, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "current_date", "current_date", Type.DATE, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "current_timestamp", "current_timestamp", Type.TIMESTAMP, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "cv", "cv", Type.CHAR, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "dbtimezone", "dbtimezone", Type.CHAR, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "decode", "decode", Type.CHAR, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "decompose", "decompose", Type.CHAR, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "dense_rank", "dense_rank", Type.NUMBER, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "depth", "depth", Type.NUMBER, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "deref", "deref", Type.CHAR, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "dump", "dump", Type.CHAR, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "empty_blob", "empty_blob", Type.BLOB, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "empty_clob", "empty_clob", Type.CLOB, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
             "existsnode", "existsnode", Type.NUMBER, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
             "exp", "exp", Type.NUMBER, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
             "extract", "extract", Type.NUMBER, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
             "extractvalue", "extractvalue", Type.CHAR, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
             "floor", "floor", Type.NUMBER, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
             "from_tz", "from_tz", Type.TIMESTAMP, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
             "greatest", "greatest", Type.CHAR, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
             "group_id", "group_id", Type.NUMBER, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
             "grouping", "grouping", Type.NUMBER, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
             "grouping_id", "grouping_id", Type.NUMBER, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
             "hextoraw", "hextoraw", Type.RAW, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
             "initcap", "initcap", Type.CHAR, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
             "instr", "instr", Type.NUMBER, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
             "last_day", "last_day", Type.DATE, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
             "least", "least", Type.CHAR, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
             "length", "length", Type.NUMBER, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
             "lengthb", "lengthb", Type.NUMBER, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "lengthc", "lengthc", Type.NUMBER, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "length2", "length2", Type.NUMBER, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "length4", "length4", Type.NUMBER, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "ln", "ln", Type.NUMBER, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "lnnvl", "lnnvl", Type.BOOLEAN, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "localtimestamp", "localtimestamp", Type.TIMESTAMP, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "log", "log", Type.NUMBER, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "lower", "lower", Type.CHAR, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "lpad", "lpad", Type.CHAR, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "ltrim", "ltrim", Type.CHAR, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "make_ref", "make_ref", Type.CHAR, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "max", "max", Type.CHAR, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "median", "median", Type.CHAR, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "min", "min", Type.CHAR, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "mod", "mod", Type.NUMBER, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "months_between", "months_between", Type.NUMBER, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "nanvl", "nanvl", Type.NUMBER, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "nchar", "nchar", Type.CHAR, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "new_time", "new_time", Type.DATE, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "next_date", "next_date", Type.DATE, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "nls_charset_decl_len", "nls_charset_decl_len", Type.NUMBER, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "nls_charset_id", "nls_charset_id", Type.NUMBER, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "nls_charset_name", "nls_charset_name", Type.CHAR, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "nls_initcap", "nls_initcap", Type.CHAR, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "nls_lower", "nls_lower", Type.CHAR, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "nlssort", "nlssort", Type.CHAR, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "nls_upper", "nls_upper", Type.CHAR, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "nullif", "nullif", Type.CHAR, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "numtodsinterval", "numtodsinterval", Type.INTERVAL, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "numtoyminterval", "numtoyminterval", Type.INTERVAL, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "nvl", "nvl", Type.CHAR, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "nvl2", "nvl2", Type.CHAR, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "ora_hash", "ora_hash", Type.NUMBER, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "power", "power", Type.NUMBER, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "powermultiset", "powermultiset", Type.CHAR, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "powermultiset_by_cardnlty", "powermultiset_by_cardnlty", Type.CHAR, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "rawtohex", "rawtohex", Type.RAW, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "rawtonhex", "rawtonhex", Type.RAW, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "ref", "ref", Type.CHAR, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "reftohex", "reftohex", Type.RAW, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "regexp_instr", "regexp_instr", Type.NUMBER, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "regexp_replace", "regexp_replace", Type.CHAR, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "regexp_substr", "regexp_substr", Type.CHAR, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "regr_slope", "regr_slope", Type.NUMBER, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "regr_intercept", "regr_intercept", Type.NUMBER, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "regr_count", "regr_count", Type.NUMBER, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "regr_r2", "regr_r2", Type.NUMBER, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "regr_avgx", "regr_avgx", Type.NUMBER, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "regr_avgy", "regr_avgy", Type.NUMBER, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "regr_sxx", "regr_sxx", Type.NUMBER, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "regr_syy", "regr_syy", Type.NUMBER, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "regr_sxy", "regr_sxy", Type.NUMBER, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "remainder", "remainder", Type.NUMBER, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "replace", "replace", Type.CHAR, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "round_number", "round_number", Type.NUMBER, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "round_date", "round_date", Type.DATE, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "rowidtochar", "rowidtochar", Type.CHAR, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "rowidtonchar", "rowidtonchar", Type.CHAR, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "rpad", "rpad", Type.CHAR, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "rtrim", "rtrim", Type.CHAR, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "scn_to_timestamp", "scn_to_timestamp", Type.TIMESTAMP, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "sessiontimezone", "sessiontimezone", Type.NUMBER, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "set", "set", Type.CHAR, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "sign", "sign", Type.NUMBER, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "sin", "sin", Type.NUMBER, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "sinh", "sinh", Type.NUMBER, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "soundex", "soundex", Type.CHAR, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "sqrt", "sqrt", Type.NUMBER, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "stats_binomial_test", "stats_binomial_test", Type.CHAR, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "stats_crosstab", "stats_crosstab", Type.NUMBER, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "stats_f_test", "stats_f_test", Type.NUMBER, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "stats_ks_test", "stats_ks_test", Type.NUMBER, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "stats_mode", "stats_mode", Type.NUMBER, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "stats_mw_test", "stats_mw_test", Type.NUMBER, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "stats_one_way_anova", "stats_one_way_anova", Type.NUMBER, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "stats_t_test_one", "stats_t_test_one", Type.CHAR, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "stats_t_test_paired", "stats_t_test_paired", Type.CHAR, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "stats_t_test_indep", "stats_t_test_indep", Type.CHAR, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "stats_t_test_indepu", "stats_t_test_indepu", Type.CHAR, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "stats_wsr_test", "stats_wsr_test", Type.CHAR, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "stddev", "stddev", Type.NUMBER, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "stddev_pop", "stddev_pop", Type.NUMBER, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "stddev_samp", "stddev_samp", Type.NUMBER, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "sum", "sum", Type.CHAR, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "sys_connect_by_path", "sys_connect_by_path", Type.CHAR, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "sys_context", "sys_context", Type.CHAR, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "sys_dburigen", "sys_dburigen", Type.CHAR, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "sys_extract_utc", "sys_extract_utc", Type.TIMESTAMP, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "sys_guid", "sys_guid", Type.RAW, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "sys_typeid", "sys_typeid", Type.CHAR, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "sys_xmlagg", "sys_xmlagg", Type.CHAR, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "sys_xmlgen", "sys_xmlgen", Type.CHAR, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "sysdate", "sysdate", Type.DATE, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "systimestamp", "systimestamp", Type.TIMESTAMP, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "tan", "tan", Type.NUMBER, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "tanh", "tanh", Type.NUMBER, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "timestamp_to_scn", "timestamp_to_scn", Type.NUMBER, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "to_binary_double", "to_binary_double", Type.DOUBLE, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "to_binary_float", "to_binary_float", Type.FLOAT, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "to_char", "to_char", Type.CHAR, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "to_clob", "to_clob", Type.CLOB, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "to_date", "to_date", Type.DATE, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "to_dsinterval", "to_dsinterval", Type.INTERVAL, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "to_lob", "to_lob", Type.BLOB, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "to_multi_byte", "to_multi_byte", Type.CHAR, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "to_nchar", "to_nchar", Type.CHAR, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "to_nclob", "to_nclob", Type.NCLOB, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "to_number", "to_number", Type.NUMBER, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "to_single_byte", "to_single_byte", Type.CHAR, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "to_timestamp", "to_timestamp", Type.TIMESTAMP, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "to_timestamp_tz", "to_timestamp_tz", Type.TIMESTAMP, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "to_yminterval", "to_yminterval", Type.INTERVAL, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "translate", "translate", Type.CHAR, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "treat", "treat", Type.CHAR, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "trim", "trim", Type.CHAR, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "trunc", "trunc", Type.CHAR, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "tz_offset", "tz_offset", Type.NUMBER, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "uid", "uid", Type.NUMBER, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "unistr", "unistr", Type.CHAR, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "updatexml", "updatexml", Type.CHAR, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "upper", "upper", Type.CHAR, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "user", "user", Type.CHAR, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "userenv", "userenv", Type.CHAR, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "value", "value", Type.CHAR, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "var_pop", "var_pop", Type.NUMBER, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "var_samp", "var_samp", Type.NUMBER, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "variance", "variance", Type.NUMBER, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "vsize", "vsize", Type.NUMBER, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "width_bucket", "width_bucket", Type.NUMBER, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "xmlagg", "xmlagg", Type.CHAR, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "xmlcolattval", "xmlcolattval", Type.CHAR, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "xmlconcat", "xmlconcat", Type.CHAR, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "xmlelement", "xmlelement", Type.CHAR, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "xmlforest", "xmlforest", Type.CHAR, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "xmlsequence", "xmlsequence", Type.CHAR, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "xmltransform", "xmltransform", Type.CHAR, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "_sql_select", "_sql_select", Type.VOID, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "_sql_insert", "_sql_insert", Type.VOID, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "_sql_update", "_sql_update", Type.VOID, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "_sql_delete", "_sql_delete", Type.VOID, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "_sql_execute", "_sql_execute", Type.VOID, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "_sql_createcursor", "_sql_createcursor", Type.CURSOR, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "_sql_opencursor", "_sql_opencursor", Type.VOID, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "_sql_closecursor", "_sql_closecursor", Type.VOID, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "_sql_fetch", "_sql_fetch", Type.VOID, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "_sql_raise", "_sql_raise", Type.VOID, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "_sqlcursor_rowcount", "_sqlcursor_rowcount", Type.NUMBER, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "_sqlcursor_found", "_sqlcursor_found", Type.BOOLEAN, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "_sqlcursor_notfound", "_sqlcursor_notfound", Type.BOOLEAN, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "_sqlcursor_isopen", "_sqlcursor_isopen", Type.BOOLEAN, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "_sqlcursor_bulkrowcount", "_sqlcursor_bulkrowcount", Type.NUMBER, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "_sqlcursor_bulkexceptions", "_sqlcursor_bulkexceptions", Type.VOID, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "_cursor_rowcount", "_cursor_rowcount", Type.NUMBER, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "_cursor_found", "_cursor_found", Type.BOOLEAN, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "_cursor_notfound", "_cursor_notfound", Type.BOOLEAN, new Type[0], IRModifierSet.EMPTY, true),
        new BuiltinFunMeta(Language.PLSQL,
            "_cursor_isopen", "_cursor_isopen", Type.BOOLEAN, new Type[0], IRModifierSet.EMPTY, true),
	      new InternalFunMeta(Language.PLSQL,
            "__null_if", "NULLIF", Type.VOID, new Type[] {Type.VOID, Type.VOID}, IRModifierSet.EMPTY, true, 
            BuiltinPassthroughAttribute.PAIR),
	      new InternalFunMeta(Language.PLSQL,
	          "__coalesce", "COALESCE", Type.VOID, new Type[] {Type.VOID, Type.VOID}, IRModifierSet.EMPTY, true,
	          BuiltinPassthroughAttribute.PAIR),
	      new InternalFunMeta(Language.PLSQL,
            "__case", "CASE", Type.VOID, new Type[] {Type.VOID, Type.VOID}, IRModifierSet.EMPTY, true,
            BuiltinPassthroughAttribute.PAIR),
          // Represents all the case_expression_1 (conditions) of a CASE WHEN expression
          new BuiltinFunMeta(Language.PLSQL,
              "__case_preds", "__case_preds", Type.NUMBER, new Type[] {}, IRModifierSet.EMPTY, true),
          // like expr1 IN (sub_query | expr_list)
          new BuiltinFunMeta(Language.PLSQL,
              "__in_preds", "__in_preds", Type.BOOLEAN, new Type[] {}, IRModifierSet.EMPTY, true),
	      };
}
