/*
 * Describes each supported source language through a fixed set of flags and lookups that other
 * code queries by enum constant. Each constant owns one private Impl instance. Every public method
 * forwards to that instance. Impl holds the defaults, and a subclass tree overrides them, so a
 * language picks up its parent's answers unless it says otherwise; for example Cpp and ObjC extend
 * C, and ASP extends VBScript, which extends VB6. The type lookups ask the NameTable backend when
 * called, not when the enum is loaded. convertFromNstString maps external language text back to a
 * constant.
 */
package cn.com.solbevel.scan.meta;

import cn.com.solbevel.parse.ir.PrimitiveType;
import cn.com.solbevel.scan.metadata.DynamicTypeMeta;
import cn.com.solbevel.scan.metadata.NameTable;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.util.fset.FSet;
import cn.com.solbevel.util.fset.FTreeSet;

import java.util.NoSuchElementException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An enum of supported languages.
 *
 */
public enum Language {

    /**
     * Declaration order matters: convertFromNstString scans values() in this order and returns the
     * first match. Each constant builds its own Impl when the enum is loaded.
     */
    ACTIONSCRIPT(new Actionscript()),
    C(new C()),
    CPP(new Cpp()),
    JAVA(new Java()),
    SCALA(new Scala()),
    APEX(new Apex()),
    JSP(new Jsp()),
    PLSQL(new PLSql()),
    TSQL(new TSql()),
    ANY_SQL(new AnySql()),
    CSHARP(new CSharp()),
    ASPX(new Aspx()),
    VB(new VB()),
    CFML(new CFML()),
    HTML(new HTML()),
    JAVASCRIPT(new JavaScript()),
    PHP(new Php()),
    ASP(new ASP()),
    VBSCRIPT(new VBScript()),
    VB6(new VB6()),
    COBOL(new Cobol()),
    PYTHON(new Python()),
    ABAP(new Abap()),
    OBJC(new ObjC()),
    OBJCPP(new ObjCpp()),
    SWIFT(new Swift()),
    RUBY(new Ruby()),
    TYPESCRIPT(new TypeScript()),
    XAMARIN_ANDROID(new Xamarin_Android()),
    XAMARIN_IOS(new Xamarin_iOS());


    /**
     * Every answer below comes from this object. Enum serialization stores only the constant name,
     * so marking it transient loses nothing.
     */
    private final transient Impl impl;

    private Language(Impl impl) {
        this.impl = impl;
    }

    // Basic language predicates

    public boolean isC() { return impl.isC(); }
    public boolean isCpp() { return impl.isCpp(); }
    public boolean isObjC() { return impl.isObjC(); }
    public boolean isObjCpp() { return impl.isObjCpp(); }
    public boolean isJava() { return impl.isJava(); }
    public boolean isApex() { return impl.isApex(); }
    public boolean isJsp() { return impl.isJsp(); }
    public boolean isScala() { return impl.isScala(); }
    public boolean isJavaScript() { return impl.isJavaScript(); }
    public boolean isRuby() { return impl.isRuby(); }
    public boolean isSwift() { return impl.isSwift(); }
    public boolean isPhp() { return impl.isPhp(); }
    public boolean isPython() { return impl.isPython(); }
    public boolean isDotnet() { return impl.isDotnet(); }
    public boolean isAspx() { return impl.isAspx(); }
    public boolean isVB() { return impl.isVB(); }
    public boolean isVBScript() { return impl.isVBScript(); }
    public boolean isSql() { return impl.isSql(); }
    public boolean isCFML() { return impl.isCFML(); }
    public boolean isCobol() { return impl.isCobol(); }
    public boolean isAbap() { return impl.isAbap(); }
    public boolean isTypeScript() { return impl.isTypeScript(); }
    public boolean isXamarinAndroid() { return impl.isXamarinAndroid(); }
    public boolean isXamarinIOS() { return impl.isXamarinIOS(); }


    /**
     * True for exactly the two Xamarin constants, since each of their Impl classes overrides one
     * of the two predicates it combines.
     */
    public boolean isXamarin() {
        return isXamarinAndroid() || isXamarinIOS();
    }

    /**
     * True for VB6, VBSCRIPT and ASP, through VB6's override, and for CFML. Every other language
     * keeps the default false.
     */
    public boolean hasCaseInsensitiveIdentifiers() { return impl.hasCaseInsensitiveIdentifiers(); }

    public boolean zeroIsNull() {
        return impl.zeroIsNull();
    }

    public boolean zeroIsFalse() { return impl.zeroIsFalse(); }

    public boolean isDynamicallyTyped() { return impl.isDynamicallyTyped(); }

    public boolean isScriptingLanguage() { return impl.isScriptingLanguage(); }

    public boolean hasNestedClasses() { return impl.hasNestedClasses(); }

    /**
     * Same-namespace test, grouped by the override in each family. C, CPP, OBJC and OBJCPP share
     * through isC. JAVA, JSP and SCALA share through isJava. The dotnet constants share through
     * isDotnet, VBSCRIPT and ASP through isVBScript, and any other language shares with itself.
     * The family overrides read l.impl at once, so they need a non-null argument; only the default
     * copes with null.
     */
    public boolean sharesNamespace(Language l) {
        return impl.sharesNamespace(l);
    }

    /**
     * Answers whether this language may apply rules written for l. It is not symmetric: C answers
     * true only for CPP, yet OBJC answers true for OBJC and CPP. By default it equals
     * sharesNamespace.
     */
    public boolean usesRulesFrom(Language l) {
        return impl.usesRulesFrom(l);
    }

    /**
     * The separator is "." by default, "::" for the C family and "/" for JSP. Scala extends Java
     * rather than Jsp, so it keeps ".".
     */
    public String getNamespaceSeparator() {
        return impl.getNamespaceSeparator();
    }

    /**
     * This constant is passed as id, so the Impl classes that look up by id resolve the type in
     * the caller's own table; for example PLSQL searches PLSQL, not ANY_SQL.
     */
    @NotNull
    public Type canonicalStringType() { return impl.canonicalStringType(this); }

    /**
     * When true, a field or array access through a reference reads through it without an explicit
     * dereference. Both default to true and are turned off per language below; JavaScript and
     * TypeScript set the array flag to true explicitly.
     */
    public boolean fieldAccessDoesImplicitDereference() { return impl.fieldAccessDoesImplicitDereference(); }
    public boolean arrayAccessDoesImplicitDereference() { return impl.arrayAccessDoesImplicitDereference(); }
    /**
     * True for the C family alone, through C and its subclasses Cpp, ObjC and ObjCpp.
     */
    public boolean isMultipleIndirectionAllowed() { return impl.isMultipleIndirectionAllowed(); }
    /**
     * Swift and Ruby are the two languages that set capturesByPointer and hoaOnly; all others
     * return false.
     */
    public boolean capturesByPointer() { return impl.capturesByPointer(); }
    public boolean hoaOnly() { return impl.hoaOnly(); }

    /**
     * Null for languages with no declared root class. Where one exists, it is looked up by name in
     * the backend on each call.
     */
    @Nullable
    public TypeMeta getRootClass() { return impl.getRootClass(); }

    /**
     * The closure field names are null unless a language overrides them. ObjC and ObjCpp use
     * "~lambda", Swift uses "~function", Ruby uses "call", and JavaScript, TypeScript and Python
     * use "~method".
     */
    @Nullable
    public String closureMethodFieldName() {
        return impl.closureMethodFieldName();
    }

    @Nullable
    public String closureEnvironmentFieldName() {
        return impl.closureEnvironmentFieldName();
    }

    /**
     * Never null: the default is an empty set. JavaScript and TypeScript each return one shared
     * static set.
     */
    public FSet<String> internalFieldNames() { return impl.internalFieldNames(); }

    /**
     * Final in Impl, so every language runs the same null and pointer checks before its own
     * TypeMeta test.
     */
    public final boolean isEnvironmentType(@Nullable Type type) { return impl.isEnvironmentType(type); }


    /**
     * The recognised initializer names differ per language. The default accepts "clinit^", but the
     * Java family replaces that set instead of extending it, so JAVA, JSP and SCALA accept only
     * "<static>".
     */
    public boolean isStaticInitializer(@NotNull String name) {
        return impl.isStaticInitializer(name);
    }

    // Common predicates re the nature of call state

    public boolean allCallsPassGlobals() {
        // JavaScript, TypeScript, PHP and Python pass globals on every call. Swift passes them
        // only on calls through function pointers.
        return impl.allCallsPassGlobals();
    }

    public boolean functionPointerCallPassesGlobals() {
        return impl.functionPointerCallPassesGlobals();
    }

    /**
     * Only JavaScript and TypeScript pass this on every call. PHP and Ruby instead pass the
     * closure as this, and Python has an explicit this parameter.
     */
    public boolean allCallsPassThis() {
        return impl.allCallsPassThis();
    }

    public boolean passClosureAsThis() { return impl.passClosureAsThis(); }

    public boolean hasExplicitThisParam() { return impl.hasExplicitThisParam(); }

    @Override
    public String toString() {
        // Returns the lower-case short name, which the default isLangForNst also matches against.
        return impl.toString();
    }

    public String toPrettyString() { return impl.toPrettyString(); }

    /**
     * Does a linear scan in declaration order, so when two Impl classes accept the same text the
     * earlier constant wins. For example "SQL" skips TSQL and ANY_SQL and returns PLSQL, whose
     * override accepts "sql". ANY_SQL, HTML and VB refuse all text, so they are never returned.
     * Unmatched text gives null.
     */
    @Nullable
    public static Language convertFromNstString(@NotNull String nstText) {
        for (Language lang : Language.values()) {
            if (lang.impl.isLangForNst(nstText)) {
                return lang;
            }
        }
        return null;
    }

    /**
     * Throws NoSuchElementException unless the language defines a global object name. JavaScript
     * and TypeScript use "~global" and PHP uses "~PHPGlobalObject", so callers should check the
     * language first.
     */
    @NotNull
    public String getUnnamedGlobalName() { return impl.getUnnamedGlobalName(); }


    /**
     * False for every language except JavaScript and TypeScript, which apply a name-based test.
     */
    public boolean isReachingType(@Nullable Type type) {
        return impl.isReachingType(type);
    }

    /**
     * Holds the answer every language gets unless its class overrides it. Mostly these are false
     * or null, while hasNestedClasses and both implicit-dereference flags default to true. Each
     * subclass instance is created once, by its enum constant.
     */
    private static abstract class Impl {
        public boolean isC() {
            return false;
        }
        public boolean isCpp() {
            return false;
        }
        public boolean isObjC() {
            return false;
        }
        public boolean isObjCpp() {
            return false;
        }
        public boolean isJava() {
            return false;
        }
        public boolean isApex() {
            return false;
        }
        public boolean isJsp() { return false; }
        public boolean isScala() { return false; }
        public boolean isJavaScript() { return false; }
        public boolean isRuby() { return false; }
        public boolean isSwift() {
            return false;
        }

        public boolean isPhp() { return false; }
        public boolean isPython() { return false; }
        public boolean isDotnet() { return false; }
        public boolean isAspx() { return false; }
        public boolean isVB() { return false; }
        public boolean isVBScript() { return false; }
        public boolean isSql() { return false; }
        public boolean isCFML() { return false; }
        public boolean isCobol() {
            return false;
        }
        public boolean isAbap() {
            return false;
        }
        public boolean isTypeScript() {
            return false;
        }
        public boolean isXamarinAndroid() {
            return false;
        }
        public boolean isXamarinIOS() {
            return false;
        }




        // Other common predicates

        public boolean hasCaseInsensitiveIdentifiers() { return false; }

        public boolean zeroIsNull() { return false; }

        public boolean zeroIsFalse() { return false; }

        public boolean isDynamicallyTyped() { return false; }

        public boolean isScriptingLanguage() { return false; }

        public boolean hasNestedClasses() { return true; }

        // sharesNamespace must be symmetric!
        public boolean sharesNamespace(Language l) {
            // Compares Impl identity, so a language shares its namespace with itself and with
            // nothing else. A null argument gives false.
            if (l != null && this == l.impl) {
                return true;
            }
            return false;
        }

        /**
         * Follows whatever sharesNamespace the subclass defines, so a family that overrides only
         * the namespace test gets matching rule reuse.
         */
        public boolean usesRulesFrom(Language l) {
            return sharesNamespace(l);
        }

        public String getNamespaceSeparator() {
            return ".";
        }

        /**
         * Abstract, so each language must say how a string value is typed. Most resolve a named
         * type and wrap it in a pointer.
         */
        @NotNull
        public abstract Type canonicalStringType(Language id);

        public boolean fieldAccessDoesImplicitDereference() { return true; }

        public boolean arrayAccessDoesImplicitDereference() { return true; }

        // Does this language allow **int or more levels of indirection
        public boolean isMultipleIndirectionAllowed() { return false; }



        public boolean capturesByPointer() {
            return false;
        }

        /**
         * Null here means no root class is declared.
         */
        public TypeMeta getRootClass() {
            return null;
        }

        @Nullable
        public String closureMethodFieldName() { return null; }

        @Nullable
        public String closureEnvironmentFieldName() { return null; }

        @NotNull
        public FSet<String> internalFieldNames() {
            return FTreeSet.emptySet();
        }

        /**
         * Rejects null, then strips pointers and requires the remainder to be Type.Defined. The
         * protected overload then tests the TypeMeta of the type as passed, not of the stripped
         * type.
         */
        public final boolean isEnvironmentType(@Nullable Type type) {
            if (type == null) {
                return false;
            }
            if (!(type.removePointers() instanceof Type.Defined)) {
                return false;
            }
            if (isEnvironmentType(type.getTypeMeta())) {
                return true;
            }
            return false;
        }

        public boolean isStaticInitializer(@NotNull String name) {
            return name.equals("clinit^");
        }

        /**
         * Languages without closure environments keep this false. JavaScript, TypeScript, Python
         * and Ruby match environment TypeMetas by name or by isA.
         */
        protected boolean isEnvironmentType(@NotNull TypeMeta tm) {
            return false;
        }

        // Common predicates about the nature of call state. The key focus will
        // be on control flow: do a callee procedures receive context about the
        // caller from which a call is made?

        public boolean allCallsPassGlobals() {
            return false;
        }

        public boolean functionPointerCallPassesGlobals() {
            return false;
        }

        public boolean allCallsPassThis() { return false; }

        public boolean passClosureAsThis() {
            return false;
        }

        public boolean hasExplicitThisParam() {
            return false;
        }

        public boolean hoaOnly() {
            return false;
        }

        /**
         * Languages that have no named global object fall through to this exception instead of
         * returning null.
         */
        @NotNull
        public String getUnnamedGlobalName() {
            throw new NoSuchElementException();
        }

        public abstract String toString();
        public abstract String toPrettyString();

        /**
         * Case-insensitive match against toString. A subclass overrides it to accept other text or
         * to return false so it is never chosen.
         */
        public boolean isLangForNst(String nstLang) {
            return toString().equalsIgnoreCase(nstLang);
        }

        public boolean isReachingType(@Nullable Type type) {
            return false;
        }
    }

    private static class Actionscript extends Impl {
        private Actionscript() {}

        @Override
        public boolean hasNestedClasses() {
            return false;
        }

        @Override
        public String toString() {
            return "actionscript";
        }

        @Override
        public String toPrettyString() {
            return "ActionScript";
        }

        /**
         * Resolves the backend type named "String" in ACTIONSCRIPT's table and returns a pointer
         * to it.
         */
        @Override
        public Type canonicalStringType(Language id)
        { return Type.get(NameTable.getBACKEND().getType("String", ACTIONSCRIPT)).getPointer(); }
    }

    private static class C extends Impl {
        private C() {}

        @Override
        public boolean isC() { return true; }

        @Override
        public boolean zeroIsNull() {
            return true;
        }

        @Override
        public boolean zeroIsFalse() {
            return true;
        }

        /**
         * Any C-family Impl answers isC true through inheritance, so C, CPP, OBJC and OBJCPP all
         * share one namespace.
         */
        @Override
        public boolean sharesNamespace(Language l) {
            return l.impl.isC();
        }

        @Override
        public boolean usesRulesFrom(Language l) {
            // CPP inherits this method, so both C and CPP reuse rules only from CPP. C does not
            // reuse rules from C itself.
            if (l == Language.CPP) {
                return true;
            }
            return false;
        }

        @Override
        public String getNamespaceSeparator() {
            return "::";
        }

        @Override
        public String toString() {
            return "c";
        }

        @Override
        public String toPrettyString() {
            return "C";
        }

        /**
         * A C string is typed as a pointer to the primitive CHAR; no table lookup is needed.
         */
        @Override
        public Type canonicalStringType(Language id)
        { return Type.get(PrimitiveType.CHAR).getPointer(); }

        /**
         * C-family field and array accesses need an explicit dereference, unlike the default.
         */
        @Override
        public boolean fieldAccessDoesImplicitDereference() {
            return false;
        }

        @Override
        public boolean arrayAccessDoesImplicitDereference() {
            return false;
        }

        @Override
        public boolean isMultipleIndirectionAllowed() {
            return true;
        }

        /**
         * Adds "__file_scope_init" to the default "clinit^" for C and its subclasses.
         */
        @Override
        public boolean isStaticInitializer(@NotNull String name) {
            return super.isStaticInitializer(name) || name.equals("__file_scope_init");
        }
    }

    /**
     * Inherits everything from C, including the "::" separator, C's namespace and rule tests, and
     * the char-pointer string type. It changes only its flags and names.
     */
    private static class Cpp extends C {
        private Cpp() {}

        @Override
        public boolean isCpp() { return true; }

        @Override
        public String toString() {
            return "cpp";
        }

        @Override
        public String toPrettyString() {
            return "C++";
        }
    }

    private static class ObjC extends C {
        private ObjC() {}

        @Override
        public boolean isObjC() {
            return true;
        }

        /**
         * OBJC reuses rules from itself as well as, through C, from CPP. OBJCPP inherits this, so
         * it too answers true for OBJC and CPP and false for OBJCPP.
         */
        @Override
        public boolean usesRulesFrom(Language l) {
            if (l == Language.OBJC || super.usesRulesFrom(l)) {
                return true;
            }
            return false;
        }

        @Override
        public String toString() {
            return "objc";
        }

        @Override
        public String toPrettyString() {
            return "Objective-C";
        }


        /**
         * Also gives ObjCpp the "~lambda" field name, since ObjCpp extends ObjC.
         */
        @NotNull
        @Override
        public String closureMethodFieldName() { return "~lambda"; }
    }

    /**
     * Answers true to isC, isCpp, isObjC and isObjCpp together, through its own overrides and what
     * it inherits.
     */
    private static class ObjCpp extends ObjC {
        private ObjCpp() {}

        @Override
        public boolean isCpp() {
            return true;
        }

        @Override
        public boolean isObjCpp() { return true; }

        @Override
        public String toString() {
            return "objcpp";
        }

        @Override
        public String toPrettyString() {
            return "Objective-C++";
        }

    }

    private static class Java extends Impl {
        private Java() {}

        @Override
        public boolean isJava() { return true; }

        /**
         * JSP and SCALA extend Java, so isJava is true for both and all three share a namespace.
         */
        @Override
        public boolean sharesNamespace(Language l) {
            return l.impl.isJava();
        }

        /**
         * JSP inherits this, so JSP reuses rules only from JAVA, not from JSP.
         */
        @Override
        public boolean usesRulesFrom(Language l) {
            if (l == Language.JAVA) {
                return true;
            }
            return false;
        }

        @Override
        public String toString() { return "java"; }

        @Override
        public String toPrettyString() { return "Java"; }

        /**
         * Replaces the default name rather than adding to it, so "clinit^" is not treated as a
         * static initializer in the Java family.
         */
        @Override
        public boolean isStaticInitializer(@NotNull String name) {
            return name.equals("<static>");
        }

        /**
         * Always looks up in JAVA's table, even when called for JSP or SCALA.
         */
        @Override
        public Type canonicalStringType(Language id)
        { return Type.get(NameTable.getBACKEND().getType("java.lang.String", JAVA)).getPointer(); }

        @Override
        public boolean arrayAccessDoesImplicitDereference() {
            return false;
        }

        /**
         * JSP and SCALA inherit this JAVA-table lookup.
         */
        @Override
        public TypeMeta getRootClass() {
            return NameTable.getBACKEND().getType("java.lang.Object", Language.JAVA);
        }
    }

    private static class Apex extends Impl {
        private Apex() {}

        @Override
        public boolean isApex() { return true; }

        /**
         * Apex shares a namespace only with itself, as isApex is true for APEX alone.
         */
        @Override
        public boolean sharesNamespace(Language l) {
            return l.impl.isApex();
        }

        @Override
        public String toString() { return "apex"; }

        @Override
        public String toPrettyString() { return "Apex"; }

        @Override
        public boolean fieldAccessDoesImplicitDereference() { return false; }

        @Override
        public boolean arrayAccessDoesImplicitDereference() { return false; }

        @Override
        public Type canonicalStringType(Language id)
        { return Type.get(NameTable.getBACKEND().getType("System.String", APEX)).getPointer(); }

        @Override
        public TypeMeta getRootClass() {
            return NameTable.getBACKEND().getType("System.Object", Language.APEX);
        }

    }

    /**
     * Keeps the Java rules and types and changes only the predicate, the names and the "/"
     * separator.
     */
    private static class Jsp extends Java {
        private Jsp() {}

        @Override
        public boolean isJsp() { return true; }

        @Override
        public String getNamespaceSeparator() {
            return "/";
        }

        @Override
        public String toString() {
            return "jsp";
        }

        @Override
        public String toPrettyString() {
            return "JSP";
        }

    }

    /**
     * Differs from Java in field-access dereference and in rule reuse: SCALA answers true for
     * SCALA and, through Java, for JAVA.
     */
    private static class Scala extends Java {
        private Scala() {}

        @Override
        public boolean isScala() { return true; }

        @Override
        public String toString() {
            return "scala";
        }

        @Override
        public String toPrettyString() {
            return "Scala";
        }

        @Override
        public boolean fieldAccessDoesImplicitDereference()
        { return false; }

        @Override
        public boolean usesRulesFrom(Language l) {
            if (l==Language.SCALA || super.usesRulesFrom(l)) {
                return true;
            }
            return false;
        }
    }

    /**
     * Acts as a generic SQL entry. isLangForNst is false, so text never maps to ANY_SQL, while
     * PLSQL and TSQL inherit its SQL flag, its rule test and its flat class model.
     */
    private static class AnySql extends Impl {
        private AnySql() {}

        @Override
        public boolean isSql() { return true; }

        /**
         * The super call covers the language itself by identity, and the second test adds ANY_SQL.
         * So PLSQL reuses rules from PLSQL and ANY_SQL, and likewise TSQL.
         */
        @Override
        public boolean usesRulesFrom(Language l) {
            if (super.usesRulesFrom(l) || l==ANY_SQL) {
                return true;
            }
            return false;
        }

        @Override
        public boolean hasNestedClasses() {
            return false;
        }

        @Override
        public String toString() {
            return "any_sql";
        }

        @Override
        public String toPrettyString() {
            return "SQL";
        }

        @Override
        public boolean isLangForNst(String nstText) {
            return false;
        }

        /**
         * Uses the calling constant's table, so each SQL dialect resolves "String" in its own
         * scope.
         */
        @Override
        public Type canonicalStringType(Language id)
        { return Type.get(NameTable.getBACKEND().getType("String", id)).getPointer(); }

    }

    private static class PLSql extends AnySql {
        private PLSql() {}

        @Override
        public String toString()
        { return "plsql"; }

        @Override
        public String toPrettyString()
        { return "PL/SQL"; }

        /**
         * Takes both "plsql" and the bare "sql", case-insensitively. Since PLSQL comes before TSQL
         * and ANY_SQL in the enum, generic SQL text resolves to PLSQL.
         */
        @Override
        public boolean isLangForNst(String nstTxt) {
            return "plsql".equalsIgnoreCase(nstTxt) ||
                   "sql".equalsIgnoreCase(nstTxt);
        }
    }

    private static class TSql extends AnySql {
        private TSql() {}

        @Override
        public String toString()
        { return "tsql"; }

        @Override
        public String toPrettyString()
        { return "T-SQL"; }

        @Override
        public boolean isLangForNst(String nstText) {
            return "tsql".equalsIgnoreCase(nstText);
        }
    }

    /**
     * Shared base for C#, ASPX, VB and both Xamarin targets. It sets the zero semantics, the
     * namespace, the string type and the root class once for all of them.
     */
    private static abstract class Dotnet extends Impl {
        private Dotnet() {}

        @Override
        public boolean isDotnet() { return true; }

        @Override
        public boolean zeroIsNull() {
            return true;
        }

        @Override
        public boolean zeroIsFalse() {
            return true;
        }

        /**
         * Because every subclass answers isDotnet, all five dotnet constants share one namespace
         * and, through the default usesRulesFrom, reuse each other's rules.
         */
        @Override
        public boolean sharesNamespace(Language l) {
            return l.impl.isDotnet();
        }

        @Override
        public boolean arrayAccessDoesImplicitDereference() {
            return false;
        }

        /**
         * Looks up in CSHARP's table whichever dotnet constant asks, so ASPX, VB and the Xamarin
         * targets all get C#'s string type.
         */
        @Override
        public Type canonicalStringType(Language id)
        { return Type.get(NameTable.getBACKEND().getType("System.String", CSHARP)).getPointer(); }

        @Override
        public boolean fieldAccessDoesImplicitDereference() { return true; }

        /**
         * Every dotnet language gets its root class from CSHARP's table.
         */
        @Override
        public TypeMeta getRootClass() {
            return NameTable.getBACKEND().getType("System.Object", Language.CSHARP);
        }
    }

    private static class CSharp extends Dotnet {
        private CSharp() {}

        @Override
        public boolean isDotnet() { return true; }

        @Override
        public String toString() {
            return "csharp";
        }

        @Override
        public String toPrettyString() {
            return "C#";
        }

        /**
         * Matches ".net", not its own toString "csharp", so the text "csharp" yields null from
         * convertFromNstString.
         */
        @Override
        public boolean isLangForNst(String txt) {
            return ".net".equalsIgnoreCase(txt);
        }
    }

    private static class Aspx extends Dotnet {
        private Aspx() {}

        @Override
        public boolean isAspx() { return true; }

        @Override
        public String toString() {
            return "aspx";
        }

        @Override
        public String toPrettyString() {
            return "ASPX";
        }

        /**
         * Matches "asp.net" and not "aspx".
         */
        @Override
        public boolean isLangForNst(String txt) {
            return "asp.net".equalsIgnoreCase(txt);
        }
    }
    private static class Xamarin_Android extends Dotnet {
        private Xamarin_Android() {}


        @Override
        public String toString() {
            return "xamarin.android";
        }

        @Override
        public String toPrettyString() {
            return "Xamarin.Android";
        }

        @Override
        public boolean isLangForNst(String txt) {
            return "xamarin.android".equalsIgnoreCase(txt);
        }

        /**
         * Widens the dotnet rules to the Java family: any dotnet constant, or JAVA, JSP or SCALA,
         * answers true.
         */
        @Override
        public boolean usesRulesFrom(Language l) {
            if (l.isDotnet() || l.isJava()) {
                return true;
            }
            return false;
        }

        @Override
        public boolean isXamarinAndroid() {
            return true;
        }
    }
    private static class Xamarin_iOS extends Dotnet {
        private Xamarin_iOS() {}


        @Override
        public String toString() {
            return "xamarin.ios";
        }

        @Override
        public String toPrettyString() {
            return "Xamarin.iOS";
        }

        @Override
        public boolean isLangForNst(String txt) {
            return "xamarin.ios".equalsIgnoreCase(txt);
        }

        /**
         * Widens the dotnet rules to OBJC and OBJCPP, since isObjC is true for both.
         */
        @Override
        public boolean usesRulesFrom(Language l) {
            if (l.isDotnet() || l.isObjC()) {
                return true;
            }
            return false;
        }

        @Override
        public boolean isXamarinIOS() {
            return true;
        }
    }


    private static class VB extends Dotnet {
        private VB() {}

        @Override
        public String toString() {
            return "vb";
        }

        @Override
        public String toPrettyString() {
            return "Visual Basic";
        }

        /**
         * Refuses all text, so VB is never picked by convertFromNstString.
         */
        @Override
        public boolean isLangForNst(String ignored) {
            return false;
        }
    }

    private static class HTML extends Impl {
        private HTML() {}

        @Override
        public String toString() {
            return "html";
        }

        @Override
        public String toPrettyString() { return "HTML"; }

        /**
         * HTML gives strings the ANY type instead of looking up a named type.
         */
        @Override
        public Type canonicalStringType(Language id) { return Type.ANY; }

        @Override
        public boolean isLangForNst(String ignored) {
            return false;
        }
    }

    /**
     * Marks its subclasses as scripting languages. DynamicallyTypedLanguage builds on it and adds
     * dynamic typing.
     */
    private static abstract class ScriptingLanguage extends Impl {
        private ScriptingLanguage(){}

        @Override
        public boolean isScriptingLanguage() { return true; }
    }

    private static class VB6 extends ScriptingLanguage {
        private VB6() {}

        @Override
        public boolean isVB() { return true; }

        @Override
        public boolean hasCaseInsensitiveIdentifiers() { return true; }

        /**
         * The super call covers VB6 itself, and isVB adds every class in the VB6 tree. Traced for
         * VBSCRIPT: its sharesNamespace accepts VBSCRIPT and ASP, and the isVB test adds VB6, so
         * VBSCRIPT reuses rules from VB6, VBSCRIPT and ASP. The dotnet VB constant does not
         * override isVB.
         */
        @Override
        public boolean usesRulesFrom(Language l) {
            if (super.usesRulesFrom(l) || l.impl.isVB()) {
                return true;
            }
            return false;
        }

        @Override
        public String toString() {
            return "vb6";
        }

        @Override
        public String toPrettyString() {
            return "Visual Basic 6";
        }

        @Override
        public Type canonicalStringType(Language id)
        { return Type.get(NameTable.getBACKEND().getType("String", VB6)).getPointer(); }

    }

    private static class VBScript extends VB6 {
        private VBScript() {}

        @Override
        public boolean isVBScript() { return true; }

        /**
         * ASP inherits this, so VBSCRIPT and ASP share a namespace, while VB6 keeps identity
         * sharing.
         */
        @Override
        public boolean sharesNamespace(Language l) {
            return l.impl.isVBScript();
        }

        @Override
        public String toString() {
            return "vbscript";
        }

        @Override
        public String toPrettyString() {
            return "VBScript";
        }
    }

    /**
     * Shares everything with VBScript, including rule reuse and the string lookup in VB6's table;
     * only its names differ.
     */
    private static class ASP extends VBScript {
        private ASP() {}

        @Override
        public String toString() {
            return "asp";
        }

        @Override
        public String toPrettyString() {
            return "ASP";
        }
    }

    private static class Swift extends Impl {
        private Swift() {}

        @Override
        public String toString() { return "swift"; }

        @Override
        public String toPrettyString() { return "Swift"; }

        /**
         * Swift does not pass globals on ordinary calls but does on calls through function
         * pointers; it is the only language with that split.
         */
        @Override
        public boolean allCallsPassGlobals() {
            return false;
        }

        @Override
        public boolean functionPointerCallPassesGlobals() {
            return true;
        }

        @Override
        public boolean passClosureAsThis() {
            return false;
        }

        @Override
        public boolean isDynamicallyTyped() { return false; }

        @Override
        public boolean fieldAccessDoesImplicitDereference() { return false; }

        @Override
        public boolean arrayAccessDoesImplicitDereference() { return false; }

        /**
         * Swift and Ruby are the two languages where capturesByPointer is true.
         */
        @Override
        public boolean capturesByPointer() { return true; }

        @Override
        public boolean hoaOnly() {
            return true;
        }

        /**
         * Swift names the closure method field but leaves closureEnvironmentFieldName null.
         */
        @Override
        public String closureMethodFieldName() {
            return "~function";
        }

        @Override
        public boolean isSwift() { return true; }

        @Override
        public Type canonicalStringType(Language id)
        { return Type.get(NameTable.getBACKEND().getType("String", SWIFT)).getPointer(); }


    }

    private static class Cobol extends Impl {
        private Cobol() {}

        @Override
        public String toString() {
            return "cobol";
        }

        @Override
        public boolean isCobol() {
            return true;
        }

        @Override
        public String toPrettyString() {
            return "COBOL";
        }

        /**
         * COBOL turns off both implicit dereferences and resolves "String" in its own table.
         */
        @Override
        public Type canonicalStringType(Language id)
        { return Type.get(NameTable.getBACKEND().getType("String", COBOL)).getPointer(); }

        @Override
        public boolean fieldAccessDoesImplicitDereference() {
            return false;
        }

        @Override
        public boolean arrayAccessDoesImplicitDereference() {
            return false;
        }
    }

    private static class Abap extends Impl {
        private Abap() {}

        @Override
        public String toString() {
            return "abap";
        }

        @Override
        public boolean isAbap() {
            return true;
        }

        @Override
        public String toPrettyString() {
            return "ABAP";
        }

        /**
         * ABAP's string type is the backend type "ABAP_STRING" in the ABAP table, wrapped in a
         * pointer.
         */
        @Override
        public Type canonicalStringType(Language id) {
            return Type.get(NameTable.getBACKEND().getType("ABAP_STRING", ABAP)).getPointer();
        }

        @Override
        public boolean fieldAccessDoesImplicitDereference() { return false; }

        @Override
        public boolean arrayAccessDoesImplicitDereference() { return false; }
    }

    /**
     * Its subclasses CFML, JavaScript, PHP, Python and Ruby answer true to both
     * isScriptingLanguage and isDynamicallyTyped. VB6 and its subclasses are scripting languages
     * only.
     */
    private static abstract class DynamicallyTypedLanguage extends ScriptingLanguage {
        private DynamicallyTypedLanguage(){}

        @Override
        public boolean isDynamicallyTyped() { return true; }
    }

    private static class CFML extends DynamicallyTypedLanguage {
        private CFML() {}

        @Override
        public boolean isCFML() { return true; }

        @Override
        public boolean hasCaseInsensitiveIdentifiers() { return true; }

        @Override
        public String toString() {
            return "cfml";
        }

        @Override
        public String toPrettyString() {
            return "CFML";
        }

        @Override
        public Type canonicalStringType(Language id)
        { return Type.get(NameTable.getBACKEND().getType("String", CFML)).getPointer(); }

    }

    /**
     * Models closures as objects with method and environment fields, passes globals and this on
     * every call, and has a named global object. TypeScript repeats most of these overrides
     * without extending this class.
     */
    private static class JavaScript extends DynamicallyTypedLanguage {
        private JavaScript() {}

        @Override
        public boolean isJavaScript() { return true; }

        @Override
        public boolean hasNestedClasses() {
            return false;
        }

        @Override
        public String toString() {
            return "javascript";
        }

        @Override
        public String toPrettyString() {
            return "JavaScript";
        }

        @Override
        public Type canonicalStringType(Language id)
        { return Type.get(NameTable.getBACKEND().getType("String", JAVASCRIPT)).getPointer(); }

        @Override
        public boolean arrayAccessDoesImplicitDereference() { return true; }

        @NotNull
        @Override
        public String closureMethodFieldName() {
            return "~method";
        }

        @NotNull
        @Override
        public String closureEnvironmentFieldName() {
            return "~environment";
        }

        /**
         * Built once when the class loads and returned by every call, so all JavaScript queries
         * see the same set.
         */
        @NotNull
        static FSet<String> internalFieldNames =
            new FTreeSet<String>("__proto__").with(
            "~t~parent").with(
            "~environment").with(
            "$scope");

        @NotNull
        @Override
        public FSet<String> internalFieldNames() {
            return internalFieldNames;
        }

        /**
         * Recognises environment classes by the unique-name suffix "~~envClass".
         */
        @Override
        protected boolean isEnvironmentType(@NotNull TypeMeta tm) {
            return tm.getUniqueName().endsWith("~~envClass");
        }

        /**
         * Adds "~file_function" to the default "clinit^".
         */
        @Override
        public boolean isStaticInitializer(@NotNull String name) {
            return super.isStaticInitializer(name) ||
                   name.equals("~file_function");
        }

        @Override
        public boolean allCallsPassGlobals() {
            return true;
        }

        @Override
        public boolean allCallsPassThis() { return true; }

        /**
         * True only for a named, user-visible type. Null types, types with no TypeMeta or unique
         * name, any name containing "~" and the dynamic type name all give false. For example, an
         * environment class named with "~~envClass" is rejected.
         */
        @Override
        public boolean isReachingType(@Nullable Type type) {
            if(type == null) return false;
            TypeMeta typeMeta = type.getTypeMeta();
            if(typeMeta == null) return false;
            String typeName = typeMeta.getUniqueName();
            if(typeName == null || typeName.contains("~") || typeName.equals(DynamicTypeMeta.getDynamicTypeName())){
                return false;
            }
            return true;
        }

        @NotNull
        @Override
        public String getUnnamedGlobalName() {
            return "~global";
        }
    }

    /**
     * PHP reuses Impl's static initializer test unchanged. It passes globals on every call and
     * passes the closure as this, but leaves closure field names null.
     */
    private static class Php extends DynamicallyTypedLanguage {
        private Php() {}

        @Override
        public boolean isPhp() { return true; }

        @Override
        public boolean hasNestedClasses() {
            return false;
        }

        @Override
        public String toString() {
            return "php";
        }

        @Override
        public String toPrettyString() {
            return "PHP";
        }

        /**
         * Resolves the lower-case "string" in PHP's table, unlike the "String" used by most
         * others.
         */
        @Override
        public Type canonicalStringType(Language id)
        { return Type.get(NameTable.getBACKEND().getType("string", PHP)).getPointer(); }

        @Override
        public TypeMeta getRootClass() {
            return NameTable.getBACKEND().getType("object", Language.PHP);
        }

        @Override
        public boolean isStaticInitializer(@NotNull String name) {
            return super.isStaticInitializer(name);
        }

        @Override
        public boolean fieldAccessDoesImplicitDereference() { return false; }

        @Override
        public boolean arrayAccessDoesImplicitDereference() { return false; }

        @Override
        public boolean allCallsPassGlobals() {
            return true;
        }

        @Override
        public boolean passClosureAsThis() { return true; }

        /**
         * The PHP global object has its own name instead of "~global".
         */
        @NotNull
        @Override
        public String getUnnamedGlobalName() {
            return "~PHPGlobalObject";
        }
    }

    /**
     * Python uses "~method" and "~environment" closure fields, passes globals on every call, and
     * is the only language with an explicit this parameter.
     */
    private static class Python extends DynamicallyTypedLanguage {
        private Python() {}

        @Override
        public boolean isPython() { return true; }

        @Override
        public String toString() {
            return "python";
        }

        @Override
        public String toPrettyString() {
            return "Python";
        }

        @Override
        public Type canonicalStringType(Language id)
        { return Type.get(NameTable.getBACKEND().getType("string", PYTHON)).getPointer(); }

        @Override
        public TypeMeta getRootClass() {
            return NameTable.getBACKEND().getType("object", Language.PYTHON);
        }

        @NotNull
        @Override
        public String closureMethodFieldName() {
            return "~method";
        }

        @NotNull
        @Override
        public String closureEnvironmentFieldName() {
            return "~environment";
        }

        /**
         * Recognises an environment type through isA rather than by name, so a TypeMeta that isA
         * "~PythonEnvironmentType", including subtypes where isA reports them, counts as an
         * environment.
         */
        @Override
        public boolean isEnvironmentType(@NotNull TypeMeta tm) {
            return tm.isA("~PythonEnvironmentType");
        }

        /**
         * Uses contains, not equals, so any name containing "~file~function" counts as an
         * initializer, as does "clinit^".
         */
        @Override
        public boolean isStaticInitializer(@NotNull String name) {
            return super.isStaticInitializer(name) ||
                   name.contains("~file~function");
        }

        @Override
        public boolean allCallsPassGlobals() {
            return true;
        }

        @Override
        public boolean hasExplicitThisParam() {
            return true;
        }
    }

    /**
     * Ruby captures by pointer, is higher-order-only and passes the closure as this. It names the
     * closure method "call" and the environment field "~env".
     */
    private static class Ruby extends DynamicallyTypedLanguage {
        private Ruby() {}

        @Override
        public boolean isRuby() { return true; }

        @Override
        public String toString() {
            return "ruby";
        }

        @Override
        public String toPrettyString() {
            return "Ruby";
        }

        @Override
        public Type canonicalStringType(Language id)
        { return Type.get(NameTable.getBACKEND().getType("String", RUBY)).getPointer(); }

        @Override
        public boolean arrayAccessDoesImplicitDereference() { return false; }

        @Override
        public boolean fieldAccessDoesImplicitDereference() { return false; }

        @Override
        public boolean capturesByPointer() { return true; }

        @Override
        public TypeMeta getRootClass() {
            return NameTable.getBACKEND().getType("Object", Language.RUBY);
        }

        @NotNull
        @Override
        public String closureMethodFieldName() {
            return "call";
        }

        @Override
        public boolean hoaOnly() {
            return true;
        }

        @NotNull
        @Override
        public String closureEnvironmentFieldName() {
            return "~env";
        }

        /**
         * Recognises environments by the "~Env" prefix of the unique name.
         */
        @Override
        public boolean isEnvironmentType(@NotNull TypeMeta tm) {
            return tm.getUniqueName().startsWith("~Env");
        }

        /**
         * Adds "~ffy~toplevel~method" to the default "clinit^".
         */
        @Override
        public boolean isStaticInitializer(@NotNull String name) {
            return super.isStaticInitializer(name) ||
                   name.equals("~ffy~toplevel~method");
        }

        @Override
        public boolean passClosureAsThis() {
            return true;
        }
    }

    /**
     * Mirrors JavaScript's closure, call and reachability rules, but extends Impl directly, so
     * isScriptingLanguage and isDynamicallyTyped stay false.
     */
    private static class TypeScript extends Impl {
        private TypeScript() {}

        @Override
        public boolean isTypeScript() { return true; }

        @Override
        public boolean hasNestedClasses() {
            return false;
        }

        @Override
        public String toString() {
            return "typescript";
        }

        @Override
        public String toPrettyString() {
            return "TypeScript";
        }

        /**
         * Like the SQL family, it resolves "String" in the calling constant's table.
         */
        @Override
        public Type canonicalStringType(Language id)
        { return Type.get(NameTable.getBACKEND().getType("String", id)).getPointer(); }

        @Override
        public boolean arrayAccessDoesImplicitDereference() { return true; }

        @NotNull
        @Override
        public String closureMethodFieldName() {
            return "~method";
        }

        @NotNull
        @Override
        public String closureEnvironmentFieldName() {
            return "~environment";
        }

        /**
         * Same as JavaScript's set minus "$scope". It is built once and shared by all calls.
         */
        @NotNull
        static FSet<String> internalFieldNames =
                new FTreeSet<String>("__proto__").with(
                "~t~parent").with(
                "~environment");

        @NotNull
        @Override
        public FSet<String> internalFieldNames() {
            return internalFieldNames;
        }

        @Override
        protected boolean isEnvironmentType(@NotNull TypeMeta tm) {
            return tm.getUniqueName().endsWith("~~envClass");
        }

        @Override
        public boolean isStaticInitializer(@NotNull String name) {
            return super.isStaticInitializer(name) ||
                    name.equals("~file_function");
        }

        @Override
        public boolean allCallsPassGlobals() {
            return true;
        }

        @Override
        public boolean allCallsPassThis() { return true; }

        /**
         * Uses the same test as JavaScript: a non-null TypeMeta whose unique name is non-null, has
         * no "~" and is not the dynamic type name.
         */
        @Override
        public boolean isReachingType(@Nullable Type type) {
            if(type == null) return false;
            TypeMeta typeMeta = type.getTypeMeta();
            if(typeMeta == null) return false;
            String typeName = typeMeta.getUniqueName();
            if(typeName == null || typeName.contains("~") || typeName.equals(DynamicTypeMeta.getDynamicTypeName())){
                return false;
            }
            return true;
        }

        @NotNull
        @Override
        public String getUnnamedGlobalName() {
            return "~global";
        }
    }
}
