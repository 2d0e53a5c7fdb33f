/*
 * Describes a named, integer-typed storage symbol that reports itself as a variable and has a
 * namespace but no enclosing type. It holds no constant values, function pointers, accessors or
 * modifiers. Every method that would add such data, and setHadAddressTaken, throws
 * UnsupportedOperationException. Ordering compares class names first, then canonical names.
 */
package cn.com.solbevel.scan.metadata;

import cn.com.solbevel.java.cache.HandleSerializerJSONType;
import cn.com.solbevel.parse.ir.SourceInfo;
import cn.com.solbevel.parse.meta.SymbolKind;
import cn.com.solbevel.scan.analyzer.constants.ConstantValue;
import cn.com.solbevel.scan.backend.BackEnd;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.scan.util.serialization.Handle;
import cn.com.solbevel.scan.util.serialization.NameTableDataHandle;
import cn.com.solbevel.util.Util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

@HandleSerializerJSONType
public class EnumMeta implements StorageMeta {
    private final String name;
    private final Namespace namespace;
    private final SourceInfo sourceLocation;

    public EnumMeta(String name, Namespace namespace, SourceInfo sourceLocation) {
        this.name = name;
        this.namespace = namespace;
        this.sourceLocation = sourceLocation;
    }

    public SymbolKind getSymbolKind() {
        return SymbolKind.VARIABLE;
    }

    public String getSimpleName() {
        return name;
    }

    public String getAltSimpleName() {
        return null;
    }

    public String getTrueSimpleName() {
        return getSimpleName();
    }

    /**
     * @deprecated use {@link #getSimpleName()}
     */
    @Deprecated
    public String getName()
    {
        return getSimpleName();
    }

    /**
     * The canonical name is the bare name with no namespace prefix, so two instances of the same
     * name in different namespaces compare as equal.
     */
    public String getCanonicalName() {
        return name;
    }

    public String getAltCanonicalName() { return null; }

    public SourceInfo getSourceLocation() {
        return sourceLocation;
    }

    public Type getType() {
        return Type.INT;
    }

    public TypeMeta getEnclosingType() {
        return null;
    }

    public Namespace getNamespace() {
        return namespace;
    }

    public ConstantValue getConstantValue() {
        return null;
    }

    public Set<ConstantValue> getConstantValues() {
        return Collections.emptySet();
    }

    public void addConstantValue(ConstantValue constantValue) {
        throw new UnsupportedOperationException();
    }

    public void addFunPtr(FunMeta fm) {
        throw new UnsupportedOperationException();
    }

    public Set<FunMeta> getPossibleFunPtrs() {
        return Collections.emptySet();
    }

    public Collection<FunMeta> getAccessorFunctions() {
        return Collections.emptySet();
    }

    public Collection<FunMeta> getModifierFunctions() {
        return Collections.emptySet();
    }

    public boolean addAccessor(FunMeta accessor) {
        throw new UnsupportedOperationException();
    }

    public void addModifier(FunMeta modifier) {
        throw new UnsupportedOperationException();
    }

    public Language getSourceLanguage() {
        return namespace.getSourceLanguage();
    }

    /**
     * No field is transient, so the second serialization pass has nothing to write or read.
     */
    public void writeObjectPass2(ObjectOutputStream oos) throws IOException {
    }

    public void readObjectPass2(ObjectInputStream ois) throws IOException, ClassNotFoundException {
    }

    /**
     * Always false, because setHadAddressTaken throws and the flag can never change.
     */
    public boolean getHadAddressTaken() {
        return false;
    }

    public void setHadAddressTaken(boolean b) {
        throw new UnsupportedOperationException();
    }

    public Handle getHandle(BackEnd backEnd)
    {
        return new NameTableDataHandle(this, backEnd);
    }

    public int compareTo(@NotNull Object o) {
        if (this == o) return 0;
        int cmp;
        // Different classes are ordered by class name, so the cast below runs only when o has the
        // same class name.
        if ((cmp = Util.compare(getClass().getName(), o.getClass().getName(), 1)) != 0) return cmp;
        if ((cmp = Util.compare(getCanonicalName(), ((EnumMeta)o).getCanonicalName(), 1)) != 0) return cmp;
        return 0;
    }
}
