/*
 * Defines a type whose only content is its names, namespace and language. Every member, super and
 * sub query gives an empty result or null, and every mutator and NST loader does nothing. Equality
 * is by identity, and the static state hooks read and write nothing.
 */
package cn.com.solbevel.scan.metadata;

import cn.com.solbevel.parse.ir.IRModifierSet;
import cn.com.solbevel.scan.ir.nodes.IRClassDecl;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.util.fset.FHashMap;
import cn.com.solbevel.util.fset.FHashSet;
import cn.com.solbevel.util.fset.FList;
import cn.com.solbevel.util.fset.FMap;
import cn.com.solbevel.util.fset.FSet;
import cn.com.solbevel.util.fset.FTreeList;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A type defined by rules; it has no members, supers or subs.
 */
public class RuleDefinedReturnType extends TypeMeta {

    public RuleDefinedReturnType(Namespace ns, String localname, String fullname, Language lang) {
        // fullname is passed in both the first and fourth positions, where Quasi.TypeMeta passes
        // its "~~" form and its dotted form.
        super(fullname, ns, localname, fullname, IRModifierSet.EMPTY, lang);
    }

    @Override
    @NotNull
    public FSet<TypeMeta> getSubs() {
        return FHashSet.emptySet();
    }

    @Override
    @NotNull
    public FSet<TypeMeta> getSupers() {
        return FHashSet.emptySet();
    }

    /**
     * Subtypes are dropped, so getSubs stays empty even after addSub is called.
     */
    @Override
    public void addSub(TypeMeta sub) {
    }

    @Override
    @Nullable
    public FieldMeta getField(String name) {
        return null;
    }

    @Override
    @Nullable
    public FieldMeta getField(String fieldName, boolean topLevel) {
        return null;
    }

    @Override
    @NotNull
    public FSet<FunMeta> getFunctions(String simpleName) {
        return FHashSet.emptySet();
    }

    @Override
    @NotNull
    public FList<FunMeta> getLocalFunctions(String simpleName) {
        return FTreeList.emptyList();
    }

    @Override
    @NotNull
    public Collection<FieldMeta> getLocalFields() {
        return Collections.emptyList();
    }

    @Override
    @NotNull
    public FList<FunMeta> getLocalFunctions() {
        return FTreeList.emptyList();
    }

    @Override
    public boolean isA(TypeMeta type) {
        // Defers to TypeMeta unchanged; this override adds no behaviour.
        return super.isA(type);
    }

    @Override
    public boolean isA(String simpleName) {
        return super.isA(simpleName);
    }

    @Override
    @Nullable
    public FieldMeta getLocalFieldNoLoad(String simpleName) {
        return null;
    }

    @Override
    @NotNull
    public FunMeta getLocalFunction(String simpleName, Type[] argumentTypes, boolean isVarArg) {
        // Never null: every lookup returns a new UnknownFunMeta with the requested name, tagged as
        // C whatever this type's language is.
        return new UnknownFunMeta(simpleName, Language.C);
    }

    /**
     * Left empty so that this type never loads supers or members from the NST.
     */
    @Override
    protected void loadSupersFromNst(@Nullable IRClassDecl ignored) {
    }

    @Override
    protected void loadMembersFromNst(@Nullable IRClassDecl ignored) {
    }

    @Override
    @NotNull
    public FMap<String, FieldMeta> getFieldMap() {
        return FHashMap.emptyMap();
    }

    @Override
    @NotNull
    public FMap<String, FList<FunMeta>> getFunctions() {
        return FHashMap.emptyMap();
    }

    /**
     * The function and field mutators ignore their argument, which keeps the member maps empty.
     */
    @Override
    public void removeFun(FunMeta fnm) {
    }

    @Override
    public void addFun(FunMeta fnm) {
    }

    @Override
    public void addField(FieldMeta fm) {
    }

    @Override
    @Nullable
    public IRClassDecl getDecl() {
        return null;
    }

    /**
     * Identity only: two instances with the same names are never equal, while hashCode is still
     * taken from TypeMeta.
     */
    public boolean equals(Object obj) {
        if (this == obj) { return true; }
        return false;
    }

    public int hashCode() {
        return super.hashCode();
    }

    /**
     * Writes and reads nothing, because this class has no static state to persist.
     */
    public static void writeState(ObjectOutputStream oos) throws IOException {
    }

    public static void readState(ObjectInputStream ois) throws IOException, ClassNotFoundException {
    }
}
