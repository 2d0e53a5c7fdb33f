/*
 * Interns namespaces so that equal namespaces share one canonical instance; each is identified by
 * a source language, a name and an optional scope. Both getNamespace methods build a candidate and
 * pass it to getCanonicalNamespace, which stores it in a shared concurrent map through
 * Parallelizer.competitiveCacheStore, and deserialized instances go through the same map via
 * readResolve. Scopes narrow a namespace: the singleton C_ENUM_SCOPE, FileScope keyed by a
 * compilation unit, and LocalScope, which adds a function name to a file. An empty name marks a
 * language's default namespace.
 */
package cn.com.solbevel.scan.metadata;

import cn.com.solbevel.java.cache.HandleSerializerJSONType;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.scan.util.HashCodeBuilder;
import cn.com.solbevel.scan.util.Parallelizer;
import cn.com.solbevel.scan.util.collections.ThreadSafe;
import cn.com.solbevel.util.SKYFile;
import cn.com.solbevel.util.StringUtil;
import cn.com.solbevel.util.Util;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.jetbrains.annotations.NotNull;

@HandleSerializerJSONType
public class Namespace implements Serializable, Comparable<Namespace>
{
    /** A namespace scope. */
    public interface Scope extends Serializable, Comparable<Scope> {}

    /** Returns a namespace for the given namespaceName and language without a scope (creating it if necessary). */
    @ThreadSafe
    public static Namespace getNamespace(String namespaceName, Language sourceLanguage) {
        // A null scope means unscoped; equals treats two null scopes as equal, and a null scope
        // never equals a non-null one.
        return getNamespace(namespaceName, sourceLanguage, null);
    }

    /** Returns a namespace for the given namespaceName, language, and scope (creating it if necessary). */
    @ThreadSafe
    public static Namespace getNamespace(String namespaceName, Language sourceLanguage, Scope scope) {
        // A candidate is built first so that the cache can be looked up by value, through equals
        // and hashCode below.
        final Namespace ns = new Namespace(namespaceName, sourceLanguage, scope);
        return getCanonicalNamespace(ns);
    }



    /* returns the canonical copy of ns */
    @ThreadSafe
    public static Namespace getCanonicalNamespace(Namespace ns) {
        // Key and value are the same object, so the map holds each canonical namespace under
        // itself.
        return Parallelizer.competitiveCacheStore(NAMESPACES, ns, ns);
    }


    /** Returns the default namespace for the given language. */
    public static Namespace getDefaultNamespace(Language sourceLanguage) {
        // The default namespace is the one with an empty name, which is exactly what isDefault
        // tests.
        return getNamespace("", sourceLanguage);
    }



    /** A map of Namespaces to allow their reuse. */
    private static final ConcurrentMap<Namespace, Namespace> NAMESPACES = new ConcurrentHashMap<Namespace, Namespace>();




    protected Namespace(String namespaceName, Language sourceLanguage, Scope scope) {
        this.sourceLanguage = sourceLanguage;
        this.namespaceName = namespaceName;
        this.scope = scope;
    }




    @Override
    public String toString() {
        // Prints the language, then the name after StringUtil.toJavaAsciiLiteral, then the scope
        // only when one is set.
        return new StringBuilder("{ ").append(sourceLanguage).append(", ")
                                      .append(StringUtil.toJavaAsciiLiteral(namespaceName))
                                      .append(scope != null ? new StringBuilder(", ").append(scope.toString()).toString()
                                                            : "")
                                      .append(" }")
                                      .toString();
    }

    public Language getSourceLanguage() {
        return sourceLanguage;
    }

    public String getNamespaceSeparator() {
        return sourceLanguage.getNamespaceSeparator();
    }

    public String getNamespaceName() {
        return namespaceName;
    }

    public  Scope getScope() {
        return scope;
    }

    public boolean isDefault() {
        return namespaceName.isEmpty();
    }



    // ----------------- Object and Comparable methods -----------------

    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Namespace)) return false;

        Namespace namespace = (Namespace) o;

        // The languages need only share a namespace and need not be identical, so two languages
        // that sharesNamespace accepts can yield equal namespaces.
        if (!sourceLanguage.sharesNamespace(namespace.sourceLanguage)) return false;
        if (namespaceName != null ? !namespaceName.equals(namespace.namespaceName) : namespace.namespaceName != null)
            return false;
        if (scope != null ? !scope.equals(namespace.scope) : namespace.scope != null) return false;

        return true;
    }

    public int hashCode() {
        // The language is left out of the hash to keep it consistent with equals, so namespaces
        // that are equal across sharing languages still get the same hash.
        HashCodeBuilder hcb = new HashCodeBuilder(41, 29);
        hcb.add(namespaceName);
        hcb.add(scope);
        return hcb.build();
    }


    public int compareTo(@NotNull final Namespace o) {
        if (this == o) { return 0; }
        int cmp;
        if ((cmp = Util.compare(this.sourceLanguage , o.sourceLanguage  , 1)) != 0) { return cmp; }
        if ((cmp = Util.compare(this.namespaceName  , o.namespaceName   , 1)) != 0) { return cmp; }
        if ((cmp = Util.compare(this.scope          , o.scope           , 1)) != 0) { return cmp; }
        return 0;
    }




    // ----------------- Serializing -----------------

    /* returns the persistent copy of this namespace */
    private Object readResolve() {
        // Sends each deserialized namespace through the same canonical cache that getNamespace
        // uses, and returns whatever instance that yields in place of the one just read.
        return getCanonicalNamespace(this);
    }



    // -----------------      Implementing Scopes         -----------------

    public static final Scope C_ENUM_SCOPE = new Scope() {
        // no equals or hashcode methods, as this namespace's scope is just this final C_ENUM_SCOPE instance.
        @Override
        public String toString() { return "EnumScope"; }

        // Resolves a deserialized copy back to the singleton, so the identity-based equals
        // inherited from Object still holds after serialization.
        private Object readResolve() { return Namespace.C_ENUM_SCOPE; }

        @Override
        public int compareTo(@NotNull Scope o) {
            if (this == o) { return 0; }
            // Only class names are compared, so C_ENUM_SCOPE is ordered against FileScope and
            // LocalScope by name alone.
            return Util.compare(getClass().getName(), o.getClass().getName(), 1);
        }
    };



    /**
     * A scope tied to one compilation unit, which may be null and can be replaced through
     * setCompilationUnit.
     */
    public static class FileScope implements Scope {
        public FileScope() {}

        public void setCompilationUnit(SKYFile compilationUnit) {
            this.compilationUnit = compilationUnit;
        }

        public FileScope(SKYFile compilationUnit) {
            this.compilationUnit = compilationUnit;
        }

        public SKYFile getCompilationUnit() { return compilationUnit; }

		@Override
		public String toString() {
			return new StringBuilder("File: ")
                    .append(compilationUnit != null ? compilationUnit.toString()
                                                    : "null")
                    .toString();
		}

        @Override
        public boolean equals(final Object o) {
            if (this == o) { return true; }
            if (!(o instanceof FileScope)) { return false; }

            final FileScope scope = (FileScope) o;

            // Two file scopes are equal when their units are equal or both null; because the check
            // is instanceof FileScope, a LocalScope argument can also match here.
            if (compilationUnit != null) {
                if (compilationUnit.equals(scope.compilationUnit)) { return true; }
            } else {
                if (scope.compilationUnit == null) { return true; }
            }
            return false;
        }

        @Override
        public int hashCode() {
            // A null unit hashes to 0, which matches the both-null case in equals.
            return compilationUnit != null ? compilationUnit.hashCode() : 0;
        }


        @Override
        public int compareTo(@NotNull Scope o) {
            if (this == o) { return 0; }
            int cmp;
            // Scopes of different classes are ordered by class name, so the cast below is reached
            // only when the class names match.
            if ((cmp = Util.compare(getClass().getName(), o.getClass().getName(), 1)) != 0) { return cmp; }
            final FileScope fso = (FileScope) o;
            if ((cmp = Util.compare(compilationUnit, fso.compilationUnit, 1)) != 0) { return cmp; }
            return 0;
        }

        protected SKYFile compilationUnit;
    }



    /**
     * A scope for one function inside a compilation unit, adding a function name to FileScope's
     * unit.
     */
    public static class LocalScope extends FileScope {
        public LocalScope() {}

        public String getInFunction() {
            return inFunction;
        }

        public void setInFunction(String inFunction) {
            this.inFunction = inFunction;
        }

        public LocalScope(SKYFile compilationUnit, String func) {
            super(compilationUnit);
            this.inFunction = func;
        }



        public String toString() {
            return new StringBuilder("Func: ").append(inFunction).toString();
        }

        public boolean equals(Object o) {
            if (!super.equals(o)) return false;
            // Against a plain FileScope this scope counts as equal only when it has no function
            // name, so LocalScope(f, null) equals FileScope(f).
            if (!(o instanceof LocalScope)) { return inFunction == null; }
            final LocalScope lo = (LocalScope) o;
            if (inFunction == null) { return lo.inFunction == null; }
            return lo.inFunction != null && inFunction.equals(lo.inFunction);
        }

        @Override
        public int hashCode() {
            int hash = super.hashCode();
            if (inFunction != null) {
                // A null function name leaves the FileScope hash unchanged, which fits that
                // equality; otherwise the hash is the unit hash * 23 plus the name's hash.
                hash = hash * 23 + inFunction.hashCode();
            }
            return hash;
        }



        @Override
        public int compareTo(@NotNull Scope o) {
            if (this == o) { return 0; }
            int cmp;
            // FileScope's comparison checks class names and units first, so when it returns 0 the
            // argument is a LocalScope and the cast succeeds.
            if ((cmp = super.compareTo(o)) != 0) { return cmp; }
            final LocalScope lso = (LocalScope) o;
            if ((cmp = Util.compare(inFunction, lso.inFunction, 1)) != 0) { return cmp; }
            return 0;
        }

        protected String inFunction;
    }

    /* -----------------      Data members             ----------------- */

    protected final Language sourceLanguage;
    /**
     * All three fields are final, so a namespace's identity cannot be reassigned while it sits in
     * the cache.
     */
    protected final String namespaceName;
    protected final Scope scope;
}
